package com.oblelix.go.interfaces;

/**
 * 列表适配器的数据加载
 */
public interface AdapterDataLoader {
	/** 首次加载：先读缓存，没有再请求网络 */
	void getDataOnFirst();

	/** 加载下一页 */
	void getData();

	/** 从最新的开始重新加载 */
	void refreshData();

	void clearData();

	void exit();
}
