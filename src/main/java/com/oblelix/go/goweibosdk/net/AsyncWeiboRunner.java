package com.oblelix.go.goweibosdk.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.WeiboParameters;
import com.oblelix.go.goweibosdk.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在工作线程中发出 HTTP 请求，结果交给 RequestListener
 */
public class AsyncWeiboRunner {
	private static final String BOUNDARY = "7cd4a6d158c";

	public static void request(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					HttpURLConnection conn = openUrl(url, params, httpMethod);
					int code = conn.getResponseCode();
					InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					response = read(is);
					conn.disconnect();
					if (code != HttpURLConnection.HTTP_OK) {
						listener.onError(parseError(response, code));
						return;
					}
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	private static HttpURLConnection openUrl(String url, WeiboParameters params, String httpMethod)
			throws IOException {
		String query = Utility.encodeUrl(params);
		if (httpMethod.equals("GET")) {
			url = url + "?" + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(httpMethod);
		if (httpMethod.equals("POST")) {
			conn.setDoOutput(true);
			String pic = params.getValue("pic");
			if (pic == null) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			} else {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				writeMultipart(conn.getOutputStream(), params, pic);
			}
		}
		return conn;
	}

	/** pic 参数作为文件上传，其它参数作为文本 */
	private static void writeMultipart(OutputStream os, WeiboParameters params, String pic) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			String key = params.getKey(i);
			if (key.equals("pic") || params.getValue(i) == null)
				continue;
			os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
					+ params.getValue(i) + "\r\n").getBytes("UTF-8"));
		}
		File file = new File(pic);
		os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) > 0) {
			os.write(buffer, 0, len);
		}
		is.close();
		os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		os.close();
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			is.close();
		}
		return out.toString("UTF-8");
	}

	/** {"error":"...","error_code":20704} */
	private static WeiboException parseError(String response, int httpCode) {
		try {
			JSONObject json = JSON.parseObject(response);
			if (json != null && json.containsKey("error_code")) {
				return new WeiboException(json.getString("error"), json.getIntValue("error_code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new WeiboException(response, httpCode);
	}
}
