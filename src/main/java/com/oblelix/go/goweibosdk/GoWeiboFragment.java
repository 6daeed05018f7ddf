/*
 * Runs the Weibo OAuth2 authorization page in a WebView and turns its outcome into calls on the
 * WeiboAuthListener supplied by the host GoLogin activity. The URL arrives through newInstance's
 * arguments, survives recreation through the saved state, and is loaded once the view exists. When
 * a page load starts on the redirect URL, handleRedirectUrl reads its query values: a code is
 * exchanged for a token, which AccessTokenListener hands to onComplete, while errors and denial go
 * straight to the listener. After a redirect or a load error, the host is asked to go back.
 */
package com.oblelix.go.goweibosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.R;
import com.oblelix.go.activities.GoLogin;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.utils.Utility;
import com.oblelix.go.widgets.ProgressDialogIndeterminate;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

@SuppressLint("ValidFragment")
public class GoWeiboFragment extends Fragment {

    public static final String TAG = GoWeiboFragment.class.getName();
    
    
    /**
     * Makes the WebView fill its parent in both directions.
     */
    private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Stays null until the first token answer arrives; onComplete then reuses the same object for
     * later answers.
     */
    public Oauth2AccessToken accessToken = null;
    private WebView webView;
    private String url = "";

    private WeiboAuthListener authListener;
    private Context context;

    private ProgressDialogIndeterminate progressDialog;

	public static GoWeiboFragment newInstance(String url) {
		Bundle args = new Bundle();
		args.putString("Kesogo.Intent.Key.URL", url);
		
		GoWeiboFragment fragment = new GoWeiboFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;

        // The host must be a GoLogin, or this cast throws; the listener it returns receives every
        // outcome of the authorization.
        GoLogin weiboLogin = (GoLogin) activity;
        authListener = weiboLogin.getAuthListener();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		getSupportActionBar().show(); // 显示Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // ActionBar添加向左返回图标
	
		
    	// A fresh start reads the URL from the arguments set by newInstance; after recreation the
    	// saved copy is used instead.
    	if(savedInstanceState == null) {
		    url = getArguments().getString("Kesogo.Intent.Key.URL");

    	} else {
    		url = savedInstanceState.getString("Kesogo.Intent.Key.URL");
    	}
    	
    	LogUtils.d("AUTH URL", url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putString("Kesogo.Intent.Key.URL", url);
        super.onSaveInstanceState(outState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The WebView built in code is the fragment's whole view.
    	setupWebView();
		return webView;
	}
    
	@Override
	public void onViewCreated(View view) {
		// Loading waits until here because the WebView is only created in onCreateView.
		webView.loadUrl(url);
	    super.onViewCreated(view);
	}
    
    private void setupWebView() {
        webView = new WebView(context);
        webView.setBackgroundColor(getResources().getColor(android.R.color.white));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript is on for the authorization page, and the custom client intercepts the
        // redirect.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WeiboWebViewClient());
        webView.setLayoutParams(FILL);
    }
    
    
    
    private class WeiboWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL: " + url);
            // sms: links go to the messaging app instead of the WebView: "sms:12345" sends address
            // "12345", and returning true keeps the WebView from loading it.
            if (url.startsWith("sms:")) {
                // 执行发送短信
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("address", url.replace("sms:", ""));
                sendIntent.setType("vnd.android-dir/mms-sms");
                context.startActivity(sendIntent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A failed load reaches the auth listener as a WeiboDialogError carrying the code and
            // failing URL, and then the host leaves this screen.
            GoWeiboFragment.this.onError(new WeiboDialogError(description, errorCode, failingUrl));
            ((GoLogin)getSupportActivity()).back();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            // 首先判断是否为回调地址，如果是则进行处理
            if (url.startsWith(GoWeibo.redirecturl)) {
                // Once the query is handled, loading is stopped and the host goes back, so the
                // redirect target is not left loading in the WebView.
                handleRedirectUrl(view, url);
                view.stopLoading();
                ((GoLogin)getSupportActivity()).back();
            } else {
                super.onPageStarted(view, url, favicon);
                // Other pages show the action bar's spinner until onPageFinished hides it.
                getSupportActivity().setSupportProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            
            getSupportActivity().setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages whose certificate cannot be verified
            handler.cancel();
        }
    }
    
    private void handleRedirectUrl(WebView view, String url) {
        LogUtils.d("HandleRedirectUrl", url);
        // A successful redirect carries code; a failed one carries error and error_code.
        Bundle values = Utility.parseUrl(url);

        String code = values.getString("code");
        String error = values.getString("error");
        String error_code = values.getString("error_code");

        // With neither error key present, the code is exchanged for a token behind a dialog that
        // cannot be cancelled: a redirect with only code=abc takes this branch.
        if (error == null && error_code == null) {
            progressDialog = ProgressDialogIndeterminate.newInstance(R.string.dialog_message_authorizationing);
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportActivity().getSupportFragmentManager());
            
            WeiboAPIHelper.getInstance(context).getAccessToken(code, new AccessTokenListener(context));
            
        } else if (error.equals("access_denied")) {
            // 用户或授权服务器拒绝授予数据访问权限
            onCancel();
        } else {// 其他的如error=21330&error_code=21330&error_description=passwd%20is%20error&error_uri=/oauth2/authorize
            // A missing error_code becomes code 0; otherwise it is parsed as an int, e.g. 21330.
            if (error_code == null) {
                onWeiboException(new WeiboException(error, 0));
            } else {
                onWeiboException(new WeiboException(error, Integer.parseInt(error_code)));
            }
        }
    }
    
    private class AccessTokenListener extends GoRequestListener {

        public AccessTokenListener(Context context) {
            super(context);
        }
        
        @Override
        public void onComplete(String response) {
            LogUtils.i("Login Get AccessToken", "response received");
            
            // Copies access_token, expires_in and uid from the JSON answer into a Bundle of the
            // shape the auth listener receives.
            JSONObject jObject = JSON.parseObject(response);

            String access_token = jObject.getString("access_token");
            String expires_in = jObject.getString("expires_in");
            String uid = jObject.getString("uid");
            
            Bundle values = new Bundle();
            values.putString("access_token", access_token);
            values.putString("expires_in", expires_in);
            values.putString("uid", uid);
            
            GoWeiboFragment.this.onComplete(values);
            
            // The dialog exists only after the success branch of handleRedirectUrl, hence the null
            // check; dismissAllowingStateLoss avoids failing if the activity's state was already
            // saved.
            getSupportActivity().runOnUiThread(new Runnable(){
                @Override
                public void run () {
                    if (progressDialog != null) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                }
            });
            
        }
    }
    
    
    private void onComplete(Bundle values) {
        // Flushes the WebView's cookies to storage before the result is reported.
        CookieSyncManager.getInstance().sync();

        if (accessToken == null) {
            accessToken = new Oauth2AccessToken();
        }
        accessToken.setToken(values.getString("access_token"));
        accessToken.setExpiresIn(values.getString("expires_in"));
        accessToken.setRefreshToken(values.getString("refresh_token"));
        // Validity is judged on the token just set; only a valid session reaches the listener's
        // onComplete, and any other gets a WeiboException.
        if (accessToken.isSessionValid()) {
            Log.d("Weibo-authorize",
                    "Login Success! expires=" + accessToken.getExpiresTime());
            authListener.onComplete(values);
        } else {
            Log.d("Weibo-authorize", "Failed to receive access token");
            authListener.onWeiboException(new WeiboException("Failed to receive access token."));
        }
    }

    /**
     * These handlers log the outcome and forward it unchanged to the auth listener.
     */
    private void onError(WeiboDialogError error) {
        Log.d("Weibo-authorize", "Login failed: " + error);
        authListener.onError(error);
    }

    private void onWeiboException(WeiboException error) {
        Log.d("Weibo-authorize", "Login failed: " + error);
        authListener.onWeiboException(error);
    }

    private void onCancel() {
        Log.d("Weibo-authorize", "Login canceled");
        authListener.onCancel();
    }

}
