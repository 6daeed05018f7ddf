/*
 * Handles the three callbacks of a network request. onComplete does nothing. The two failure
 * callbacks log the error, then post a short toast through a Handler on the main looper, so the
 * toast is shown on the UI thread whichever thread calls back.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblelix.go.KesoGoApp;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.IOException;

import org.holoeverywhere.widget.Toast;

/**
 * Request接口回调集合，出错时在界面线程上提示错误信息
 * 
 */
public class GoRequestListener implements RequestListener {
    /**
     * Any Context, an Activity or a Service: the error toasts are posted to the main thread.
     */
    private Context context;
    
    public GoRequestListener(Context context) {
        this.context = context;
    }

    @Override
    public void onIOException(final IOException e) {
        e.printStackTrace();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            
            @Override
            public void run() {
                // Uses the application instance rather than the stored context, so this path does
                // not depend on context being set.
                Toast.makeText(KesoGoApp.getInstance(),
                        "IO错误，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onError(final WeiboException e) {
        LogUtils.i("GoRequestListener","Exception StatusCode : " + e.getStatusCode());
        LogUtils.i("GoRequestListener","Exception Message : " + e.getMessage());
        e.printStackTrace();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            
            @Override
            public void run() {
                // A status code of -1 gets a fixed network message. Any other code is turned into
                // a string resource id by WeiboAPIErrorHelper and read through context, so context
                // must not be null here.
                if(e.getStatusCode() == -1){
                    Toast.makeText(context, "网络错误,请重试", Toast.LENGTH_SHORT).show();
                }else{
                	StringBuilder errMsg = new StringBuilder();
                	errMsg.append(context.getText(WeiboAPIErrorHelper.getErrorInfo(e.getStatusCode())).toString());
                    Toast.makeText(context, errMsg.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onComplete(String response) {
    }

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
