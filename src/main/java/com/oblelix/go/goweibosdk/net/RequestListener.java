package com.oblelix.go.goweibosdk.net;

import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;

/**
 * 请求结果回调，在工作线程中调用
 */
public interface RequestListener {
	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
