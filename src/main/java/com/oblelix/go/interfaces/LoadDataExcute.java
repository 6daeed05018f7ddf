package com.oblelix.go.interfaces;

/**
 * 页面被选中时才加载数据
 */
public interface LoadDataExcute {
	void excute(String tag);
}
