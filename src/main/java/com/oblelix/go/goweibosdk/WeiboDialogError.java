package com.oblelix.go.goweibosdk;

/**
 * 授权页加载出错
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	private int errorCode;
	private String failingUrl;

	public WeiboDialogError(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFailingUrl() {
		return failingUrl;
	}
}
