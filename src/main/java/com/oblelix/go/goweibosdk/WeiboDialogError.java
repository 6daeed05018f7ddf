package com.oblelix.go.goweibosdk;

/**
 * 授权页加载出错
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	public WeiboDialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
