/*
 * Keeps the signed-in account in two places: a database row written through DBOperation, and the
 * AccountKeeper and AccessTokenKeeper stores. Logging in saves the row first and fills the keepers
 * only after that succeeds. Logging out clears the keepers first and deletes the row only after
 * both clears succeed. loadLoginAccount rebuilds the keepers from the saved row, and each method
 * opens its own DBOperation.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.oblelix.go.bean.User;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.database.DBOperation;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;

public class AccountHelper {
	
	public static boolean login(Oauth2AccessToken accessToken) {
		return AccessTokenKeeper.keepAccessToken(accessToken);
	}

	public static boolean login(Context context, User user, Oauth2AccessToken accessToken) {
		
		boolean isSucceed = false;
		
		DBOperation dbOperation = new DBOperation(context);
		isSucceed = dbOperation.saveAccount(user, accessToken);
		
		// If the row fails to save, the keepers are left untouched. The result of keepUser is not
		// checked, so the return value reflects only the row save and the token keep.
		if (isSucceed) {
			AccountKeeper.keepUser(context, user);
			isSucceed = login(accessToken);
		}
		
		return isSucceed;		
	}
	
	public static boolean logout(Context context) {
		boolean isSucceed = false;
				
		// The && short-circuits: when AccountKeeper.clear returns false, the token is not cleared,
		// the row stays, and the method returns false.
		if (AccountKeeper.clear(context) && AccessTokenKeeper.clear()) {
			DBOperation dbOperation = new DBOperation(context);
			try {
				dbOperation.clearAccount();
				isSucceed = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return isSucceed;
	}

	/**
	 * 是否已有登陆后的Account
	 */
	public static boolean hasLoginAccount(Context context) {	
		boolean isSucceed = false;
		
		DBOperation dbOperation = new DBOperation(context);
		Cursor cursor = dbOperation.readLoginAccount();
		if (cursor.getCount() > 0) {
			isSucceed = true;
		}
		
		cursor.close();		
		return isSucceed;
	}
	
	/**
	 * 更新Account 的 Access Token
	 */
	public static boolean updateLoginAccountToken(Context context, Oauth2AccessToken accessToken) {	
		
		boolean isSucceed = false;
		
		// The result of keeping the token is ignored; only the database update decides the return
		// value.
		login(accessToken);
		
		DBOperation dbOperation = new DBOperation(context);
		isSucceed = dbOperation.updateLoginAccountToken(accessToken);
		return isSucceed;
	}
	
	/**
	 * 更新Account 的 User data
	 */
	public static boolean updateLoginAccountData(Context context, User user) {	
		
		boolean isSucceed = false;
		
		AccountKeeper.keepUser(context, user);
		
		DBOperation dbService = new DBOperation(context);
		isSucceed = dbService.updateLoginAccountData(user);
		return isSucceed;
	}
	
	/**
	 * 
	 * 获取 Account user
	 */
	public static User getLoginAccount(Context context) {	
		
		User user = null;
		
		DBOperation dbService = new DBOperation(context);
		Cursor cursor = dbService.readLoginAccount();
		
		if (cursor.getCount() > 0) {			
			user = new User(cursor);
		}
		
		cursor.close();
		return user;
	}
	
	/**
	 * 
	 * 加载当前缓存中的用户
	 * 
	 */
	public static void loadLoginAccount(Context context) {
		
		// The row is queried twice: once here to count it, and again below to read it.
		if (hasLoginAccount(context)) {
			
			DBOperation dbService = new DBOperation(context);
			Cursor cursor = dbService.readLoginAccount();
			
			AccountKeeper.keepUser(context, new User(cursor));
			
			String token = cursor.getString(cursor.getColumnIndex(DBHelper.TOKEN));
			String expires_time = cursor.getString(cursor.getColumnIndex(DBHelper.EXPIRES_TIME));
			
			// The row keeps the time the token expires, not its seconds from now.
			Oauth2AccessToken accessToken = new Oauth2AccessToken();
			accessToken.setToken(token);
			// Long.parseLong throws NumberFormatException if the stored value is null or not
			// numeric.
			accessToken.setExpiresTime(Long.parseLong(expires_time));
			
			login(accessToken);
			
			cursor.close();
		}		
	}

}
