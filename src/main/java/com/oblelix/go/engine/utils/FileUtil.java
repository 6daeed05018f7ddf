/*
 * Stream copying and recursive deletion of files and directory trees, with each deletion outcome
 * written to LogUtils. delete chooses deleteFile or deleteDirectory by what the path currently is.
 * deleteDirectory walks the children depth-first, calling itself for subdirectories, and removes
 * the directory itself only after every child is gone.
 */
package com.oblelix.go.engine.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Reads into a 4096-byte buffer until read returns -1, writing only the bytes actually read.
	 * It then flushes and closes both streams, and returns true only when that whole sequence
	 * completes. An IOException is printed and yields false.
	 */
	public static boolean copy(InputStream is, OutputStream os) {
		boolean succeed = false;
		byte[] buf = new byte[4096];
		try {
			int bytesRead;
			while ((bytesRead = is.read(buf)) != -1) {
				os.write(buf, 0, bytesRead);
			}
			os.flush();
			os.close();
			is.close();
			succeed = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return succeed;
	}

	// 删除文件或者文件夹
	public static boolean delete(File file) {
		if (!file.exists()) {
			LogUtils.out("删除文件失败：" + file.getAbsolutePath() + "文件不存在");
			return false;
		} else {
			if (file.isFile()) {
				return deleteFile(file);
			} else {
				return deleteDirectory(file);
			}
		}
	}

	// 删除单个文件
	public static boolean deleteFile(File file) {
		// The checks short-circuit, so delete is attempted only on an existing regular file. A
		// directory passed here fails and is logged as a failure.
		if (file.isFile() && file.exists() && file.delete()) {
			LogUtils.out("删除单个文件" + file.getAbsolutePath() + "成功！");
			return true;
		} else {
			LogUtils.out("删除单个文件" + file.getAbsolutePath() + "失败！");
			return false;
		}
	}

	public static boolean deleteDirectory(File file) {
		String absolutePath = file.getAbsolutePath();
		// 如果file对象的路径不以文件分割符结束，则人为的添加文件分割符
		if (!absolutePath.endsWith(File.separator)) {
			absolutePath += File.separator;
		}
		File dirFile = new File(absolutePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			// 如果dir对应的文件不存在或者不是一个文件夹，则退出
			LogUtils.out("删除目录失败" + absolutePath + "目录不存在！");
			return false;
		}
		boolean flag = true;
		File[] files = dirFile.listFiles();
		// The first child that fails to delete stops the loop and leaves later siblings in place.
		// The false result then propagates up through every enclosing call.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i]);
				if (!flag) {
					break;
				}
			} else {
				flag = deleteDirectory(files[i]);
				if (!flag) {
					break;
				}
			}

		}

		if (!flag) {
			LogUtils.out("删除目录失败");
			return false;
		}
		if (dirFile.delete()) {
			LogUtils.out("删除目录" + absolutePath + "成功！");
			return true;
		} else {
			LogUtils.out("删除目录" + absolutePath + "失败！");
			return false;
		}
	}

}
