/*
 * Android environment helpers: external storage state and free space, per-type and overall
 * connectivity checks, recursive directory size, file count and deletion, and dp/px conversion by
 * the application's display density. The two per-type network checks catch a SecurityException
 * from the connectivity service and show a toast. The size and count helpers recurse through
 * File.listFiles on their own, while delAllFile and delFolder call each other to empty and then
 * remove nested folders.
 */
package com.oblelix.go.engine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.oblelix.go.KesoGoApp;

import java.io.File;
import java.text.DecimalFormat;

import org.holoeverywhere.widget.Toast;

public class SystemUtil {

  /**
   * 检测Sdcard是否存在
   * 
   * @return
   */
  public static boolean isSDCardMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  // 判断是否有可用的GPRS网络
  public static boolean isGPRSAvailable(Context context) {
    boolean isConnected = false;
    ConnectivityManager mConnectivityManager = null;
    try {
      mConnectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // getNetworkInfo returns null for a network type the device does not support, so the
      // NullPointerException caught below leaves the result false.
      NetworkInfo.State sMobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
      // CONNECTING also counts, so a link that is still being set up already makes this return
      // true.
      if (sMobile == NetworkInfo.State.CONNECTED || sMobile == NetworkInfo.State.CONNECTING) {
        LogUtils.i("Network State", "GPRS");
        isConnected = true;
      }
    } catch (SecurityException se) {
      se.printStackTrace();
      Toast
          .makeText(context, "      o(>﹏<)o      \n网络状态权限获取受阻", Toast.LENGTH_LONG)
          .show();
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }
    return isConnected;
  }

  // 判断是否有可用的WiFi网络
  public static boolean isWifiAvailable(Context context) {
    boolean isConnected = false;
    ConnectivityManager mConnectivityManager = null;
    try {
      mConnectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo.State sWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
      if (sWifi == NetworkInfo.State.CONNECTED || sWifi == NetworkInfo.State.CONNECTING) {
        LogUtils.i("Network State", "WIFI");
        isConnected = true;
      }
    } catch (SecurityException se) {
      se.printStackTrace();
      Toast
          .makeText(context, "      o(>﹏<)o      \n网络状态权限获取受阻", Toast.LENGTH_LONG)
          .show();
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }
    return isConnected;
  }

  /**
   * 判断网络是否可用
   * 
   * @param context
   * @return
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      // Unlike the two checks above, any network type counts here, but only a fully CONNECTED
      // state does. The first match returns at once.
      NetworkInfo[] info = cm.getAllNetworkInfo();
      if (info != null) {
        for (int i = 0; i < info.length; i++) {
          if (info[i].getState() == NetworkInfo.State.CONNECTED) {
            LogUtils.i("Network State", "网络不可用");
            return true;
          }
        }
      }
    }
    LogUtils.w("Network State", "没有网络连接");
    return false;
  }

  /**
   * 获取指定文件夹内所有文件大小的和
   * 
   * @param file
   * @return
   */
  public static long getDirSize(File file) {
    // 为空或不是文件夹时返回0
    if (file == null || !file.isDirectory()) {
      return 0;
    }
    // 获取文件夹下所有文件
    File[] tempList = file.listFiles();
    long size = 0;
    // 循环所有文件
    for (File temp : tempList) {
      if (temp.isFile()) {
        size = size + temp.length();
      } else if (temp.isDirectory()) {
        // 当前项为子文件夹，进行递归读取
        size = size + temp.length();
        size = size + getDirSize(temp);
      }
    }
    return size;
  }

  /**
   * 读取SD卡剩余空间
   * 
   * @return
   */
  public static double readSDCardFreeSpace() {
    long count = 0;
    long size = 0;
    if (android.os.Environment.getExternalStorageState().equals(
        android.os.Environment.MEDIA_MOUNTED)) {
      File sdcardDir = android.os.Environment.getExternalStorageDirectory();
      StatFs sf = new android.os.StatFs(sdcardDir.getPath());
      size = sf.getBlockSize();
      long blockCount = sf.getBlockCount();
      // Free bytes are available blocks times block size. For example, 262144 blocks of 4096 bytes
      // give 262144*4096/1024/1024 = 1024 MB.
      count = sf.getAvailableBlocks();

      LogUtils.d("", "block大小:" + size + ",block数目:" + blockCount + ",总大小:" + (blockCount * size / 1024)
          + "KB");
      LogUtils.d("", "可用的block数目：:" + count + ",剩余空间:"
          + (count * size / 1024 / 1024) + "MB");
    }
    // The arithmetic is in long, so the result is whole megabytes before it widens to double. When
    // storage is not mounted, count and size stay 0 and the result is 0.
    return (count * size / 1024 / 1024);
  }

  public static String getDirSizeMD(File dir) {
    long filesize = getDirSize(dir);
    double file = filesize + 0.0;
    // For example, 1572864 bytes / 1048576 = 1.5, which formats as "1.50 mb".
    double file_md = file / ((double) 1024 * 1024);
    DecimalFormat df = new DecimalFormat("0.00");
    String filesize_md = df.format(file_md);
    return filesize_md + " mb";
  }

  /**
   * 
   * 递归求取目录文件个数
   * 
   * @param f
   * @return
   */
  public static long getFileCount(File f) {
    long size = 0;
    if (f.exists()) {
      File flist[] = f.listFiles();
      // Every entry is counted. For each subdirectory, its own count is added and one is
      // subtracted so the folder entry itself drops out. For example, 2 files plus a subfolder
      // holding 3 files give 3 + 3 - 1 = 5.
      size = flist.length;
      for (int i = 0; i < flist.length; i++) {
        if (flist[i].isDirectory()) {
          size = size + getFileCount(flist[i]);
          size--;
        }
      }
    }
    return size;
  }

  /**
   * 删除指定文件夹下所有文件
   * 
   * @param file
   *          文件夹
   */
  public static boolean delAllFile(File file) {
    boolean flag = false;

    String path = file.getAbsolutePath();
    if (!file.exists()) {
      return flag;
    }
    if (file.isDirectory()) {
      String[] tempList = file.list();
      File temp = null;
      // Children are listed by name, so each full path is rebuilt, and a separator is added only
      // when the parent path lacks one.
      for (int i = 0; i < tempList.length; i++) {
        if (path.endsWith(File.separator)) {
          temp = new File(path + tempList[i]);
        } else {
          temp = new File(path + File.separator + tempList[i]);
        }
        if (temp.isFile()) {
          temp.delete();
        }
        if (temp.isDirectory()) {
          // delFolder calls back into delAllFile to empty the subfolder and then deletes it, which
          // makes the two methods mutually recursive.
          delFolder(temp);// 先删除文件夹里面的文件
          flag = true;
        }
      }
    }
    // The result reports whether any subdirectory was met, not whether the deletions succeeded.
    return flag;
  }

  /**
   * 删除指定文件夹
   * 
   * @param f
   */
  public static void delFolder(File f) {
    try {
      delAllFile(f); // 删除完里面所有内容
      f.delete(); // 删除空文件夹
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
   */
  public static float dp2px(float dpValue) {
    // density is pixels per dp, for example 2.0 on a 320 dpi screen, which turns 16 dp into 32 px;
    // px2dp divides by the same value. The KesoGoApp instance must already exist.
    float scale = KesoGoApp.getInstance().getResources().getDisplayMetrics().density;
    return (dpValue * scale);
  }

  /**
   * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
   */
  public static float px2dp(float pxValue) {
    float scale = KesoGoApp.getInstance().getResources().getDisplayMetrics().density;
    return (pxValue / scale);
  }

}
