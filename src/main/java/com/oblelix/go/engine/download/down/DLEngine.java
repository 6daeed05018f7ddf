/*
 * Starts a download by building a DLTask from the engine's settings and running it on a shared
 * thread pool. It then serves as the task's store for per-thread progress. Positions live in an
 * in-memory map and are persisted through FileService under the MD5 of the URL, so saved progress
 * can be read back, updated and deleted per URL. download must run before update, because update
 * reads the URL from the created task.
 */
package com.oblelix.go.engine.download.down;

import android.content.Context;

import com.oblelix.go.engine.download.service.FileService;
import com.oblelix.go.engine.utils.MD5Util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 下载引擎，核心类
public class DLEngine {

    /**
     * Static, so every engine instance submits its tasks to this same cached pool.
     */
    public static ExecutorService pool = Executors.newCachedThreadPool();  //缓冲线程池
    private Context context;
    private FileService fileService; //线程数据表的封装类
    /**
     * Maps each thread id to its downloaded position; concurrent because worker threads write it
     * while getData may expose it elsewhere.
     */
    private Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>(); //缓存各线程下载的长度
    private String url;
    private File fileSaveDir;
    private int threadQut;
    private DLListener listener;

    private DLTask mDLtask;
    private String saveName; //save file name
    private boolean isEncrypt; //判断是否加密的

/*
* @isEncrypt 判断是否加密
* @saveName 保存文件名
 */

    public DLEngine(Context context, String url, File fileSaveDir, int threadQut, boolean isEncrypt) {
        this.context = context;
        fileService = new FileService(this.context);
        this.url = url;
        this.fileSaveDir = fileSaveDir;
        this.threadQut = threadQut;
        this.isEncrypt = isEncrypt;
    }
    /*
    * 非加密文件时的构造
     */
    public DLEngine(Context context, String url, File fileSaveDir, int threadQut, String saveName){
        // Plain-file path: isEncrypt is false and the given saveName is kept.
        this(context, url, fileSaveDir, threadQut, false);
        this.saveName = saveName;
    }
    /* 加密文件构造 */
    public DLEngine(Context context, String url, File fileSaveDir, int threadQut){
        // The encrypted path leaves saveName null, and createDLTask passes it on as it is.
        this(context, url, fileSaveDir, threadQut, true);
    }

    //对外暴露方法，启动下载

    /**
     *
     * @param listener 下载回调
     * @return 始终返回0
     */
    public int download(DLListener listener){
        this.listener = listener;
        // Each call builds a new task and replaces mDLtask, so update then keys on the newest
        // task's URL.
        createDLTask(this.threadQut, this.url, this.fileSaveDir, this.isEncrypt, this.saveName);  // 使用ThreadPool创建DLTask
        return 0;
    }
    // 创建下载任务
    private void createDLTask(int threadQut, String url, File fileSaveDir, boolean isEncrypt, String saveName) {
        mDLtask = new DLTask(this, threadQut, url, fileSaveDir, isEncrypt, saveName);
        pool.execute(mDLtask);
    }

    // 更新线程下载位置，并写入数据库
    protected synchronized void update(int threadId, long pos) {
        this.data.put(threadId, pos);
        // The whole map is written on each call, not just this thread's entry, keyed by the MD5 of
        // the task URL.
        this.fileService.update(MD5Util.encode(mDLtask.getUrl().toString()), this.data); //以url的MD5作为标识
    }

    /**
     * 保存下载进度
     *
     * @param url
     */
    protected synchronized void save(String url){
        this.fileService.save(MD5Util.encode(url), url, this.data);// 保存url的下载长度
    }

    /**
     * Reads persisted positions for the URL's MD5 key, leaving the in-memory map unchanged.
     */
    protected synchronized Map<Integer, Long> getCache(String url){
        return this.fileService.getData(MD5Util.encode(url)); // encode to get Threadpos Map
    }

    protected synchronized void delete(String url){
        this.fileService.delete(MD5Util.encode(url)); // 在数据库中删除数据
    }



    public Map<Integer, Long> getData() {
        return data;
    }

    /**
     * Replaces the map outright, so later update calls write into and persist whatever map is
     * passed here.
     */
    public void setData(Map<Integer, Long> data) {
        this.data = data;
    }

    public DLListener getListener() {
        return listener;
    }

    public void setListener(DLListener listener) {
        this.listener = listener;
    }

    public DLTask getDLtask() {
        return mDLtask;
    }

    public void setDLtask(DLTask mDLtask) {
        this.mDLtask = mDLtask;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSaveName() {
        return saveName;
    }

    public void setSaveName(String saveName) {
        this.saveName = saveName;
    }
}
