/*
 * Receives the authorization outcome: values on success, an API exception, a page error, or a
 * cancel.
 */
package com.oblelix.go.goweibosdk;

import android.os.Bundle;

/**
 * 用户调用授权接口授权结果返回监听器。
 */
public interface WeiboAuthListener {

    public void onComplete(Bundle values);

    public void onWeiboException(WeiboException e);

    public void onError(WeiboDialogError e);

    public void onCancel();
}
