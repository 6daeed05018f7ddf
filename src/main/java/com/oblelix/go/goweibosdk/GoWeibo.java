package com.oblelix.go.goweibosdk;

/**
 * 授权所需的 app key 与回调地址
 */
public class GoWeibo {
	/** 授权页地址；设置 weibo.server 可指向其它服务器 */
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = System.getProperty("weibo.server", "https://api.weibo.com/") + "oauth2/authorize";

	public static String app_key = "";
	public static String redirecturl = "";

	private static GoWeibo instance;

	public static synchronized GoWeibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new GoWeibo();
		}
		app_key = appKey;
		redirecturl = redirectUrl;
		return instance;
	}
}
