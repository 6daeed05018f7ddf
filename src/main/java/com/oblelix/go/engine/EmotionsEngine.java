/*
 * Makes sure emotion pictures are on local storage. If the database already holds emotion rows,
 * they go to EmotionsLoader; otherwise the list is requested through WeiboAPIHelper. When that
 * reply arrives, the listener replaces the stored rows with the new list and starts the same
 * loader, so both paths end in EmotionsLoader.loadEmotion.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.database.Cursor;

import com.oblelix.go.bean.Emotion;
import com.oblelix.go.database.DBOperation;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EmotionsEngine {
	private Context context;
	
	public EmotionsEngine(Context context){
		this.context = context;
	}
	
	public void checkEmotions() {
		DBOperation dbOperation = new DBOperation(context);
		Cursor cursor = dbOperation.readEmotion();
		List<Emotion> emotions = new ArrayList<Emotion>();
		
		// A table whose rows build into an empty list starts neither a load nor a download.
		if (cursor.getCount() > 0) {
			emotions = Emotion.constructEmotions(cursor);
			if (emotions.size() > 0) {
				EmotionsLoader loader = new EmotionsLoader();
				loader.loadEmotion(emotions);
			}
		} else {
			downloadEmotion();
	    }
	}
	
	/**
	 * 获取最新的表情数据
	 */
	private void downloadEmotion() {
		WeiboAPIHelper.getInstance(context).emotions(new EmotionListener(context));
	}
	
	private class EmotionListener extends GoRequestListener {
		public EmotionListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String result) {
			LogUtils.i("Emotions", result);
			List<Emotion> emotions = Emotion.constructEmotions(result);
			// Rows are cleared only after the reply parses to a list, so a bad reply keeps the old
			// ones.
			if(emotions != null){
				//清空数据库内以保存的表情，并把从服务器获取的表情添加到数据库中
				DBOperation dbOperation = new DBOperation(EmotionsEngine.this.context);
				dbOperation.clearEmotions();
				dbOperation.saveEmotions(emotions);
			
				//加载表情
				EmotionsLoader loader = new EmotionsLoader();
				loader.loadEmotion(emotions);
			}
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
		}
	}
}
