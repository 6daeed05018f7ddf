package com.oblelix.go.goweibosdk;

/**
 * 授权页加载出错
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the page's error description, which the sign-in toast shows; nothing reads
	 * the code or the failing URL.
	 */
	public WeiboDialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
