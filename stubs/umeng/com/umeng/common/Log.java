// Stand-in for Umeng's common Log switch; nothing reads it.
package com.umeng.common;

public class Log {
	public static boolean LOG = false;
}
