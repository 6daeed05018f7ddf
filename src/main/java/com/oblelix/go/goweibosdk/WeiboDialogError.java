package com.oblelix.go.goweibosdk;

/**
 * 授权页加载出错
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the page's error description; the code and the failing URL are only logged
	 * by the caller.
	 */
	public WeiboDialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
