// Stand-in for Umeng's answer to an update check.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public String version;
	public String updateLog;
	/** the apk's download URL */
	public String path;
}
