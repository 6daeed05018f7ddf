// Stand-in for Umeng's update callback.
package com.umeng.update;

public interface UmengUpdateListener {
	/**
	 * @param updateStatus 0 when a newer release exists, 1 when none does, 3 when the check failed
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
