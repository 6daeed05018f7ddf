package com.oblelix.go.interfaces;

/**
 * 离线下载的进度回调
 */
public interface OnOfflineStatusListener {
	void onLoading();

	void onLoadingWeibos(int progress, int max);

	void onLoadingPhotos(int progress, int max);

	void onLoaded(String msg);

	void onCancel();

	void onError(String msg);
}
