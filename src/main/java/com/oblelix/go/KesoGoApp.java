/*
 * Application subclass that keeps one process-wide instance and the data shared between screens:
 * the followed users for @ suggestions and two notification counters. The static instance is set
 * in onCreate, so getInstance and getAppVersionName need the application to have been created
 * first.
 */
package com.oblelix.go;

import android.content.pm.PackageManager.NameNotFoundException;

import com.oblelix.go.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口，保存全局共享的数据
 */
public class KesoGoApp extends org.holoeverywhere.app.Application {
	private static KesoGoApp instance;

	/** 关注的用户，供 @ 提示使用 */
	private List<User> users = new ArrayList<User>();
	/** 发送失败与成功的通知 id 各用一段，互不覆盖 */
	private int taskFailedNum = 0;
	private int taskSucceedNum = 1000;
	private boolean needRecMsgOnRunning = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static KesoGoApp getInstance() {
		return instance;
	}

	/**
	 * Returns an empty string when the package manager cannot find this package.
	 */
	public static String getAppVersionName() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * Null is replaced by an empty list, so callers such as the @ search can iterate without a
	 * null check.
	 */
	public void setUsers(List<User> users) {
		this.users = users == null ? new ArrayList<User>() : users;
	}

	public int getTaskFailedNum() {
		return taskFailedNum;
	}

	public void setTaskFailedNum(int taskFailedNum) {
		this.taskFailedNum = taskFailedNum;
	}

	public int getTaskSucceedNum() {
		return taskSucceedNum;
	}

	public void setTaskSucceedNum(int taskSucceedNum) {
		this.taskSucceedNum = taskSucceedNum;
	}

	public void setNeedRecMsgOnRunning(boolean needRecMsgOnRunning) {
		this.needRecMsgOnRunning = needRecMsgOnRunning;
	}
}
