/*
 * Hosts a WebView on the mall site and logs the user in there by calling the page's loginMall
 * JavaScript function with the mall username and password saved through UserUtil. Credentials are
 * injected at most once automatically per activity instance, after a mall page finishes loading,
 * as tracked by loginflag. They are injected again whenever page script calls openAppLogin through
 * the LoginFromClient bridge. If no app user is logged in at that point, LoginActivity is started
 * for request code 1 and the injection happens in onActivityResult instead. Every injection first
 * checks with isMallPage that the WebView is on the mall host over https.
 */
package com.belberix.inpar.user.view.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.login.LoginActivity;

import org.json.JSONObject;

public class ShopActivity extends ActivityBase {
    public static final String TAG = ShopActivity.class.getSimpleName();
    private static final String MALL_URL = "https://mall.example/m-wap";
    WebView webview;

    ImageView iv_back;
    ImageView iv_cancel;

    boolean loginflag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        webview = findViewById(R.id.webview);

        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the WebView history first and only closes the activity when
                // no earlier page remains, the same as onBackPressed does for the hardware key.
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
            }
        });
        iv_cancel = findViewById(R.id.iv_cancel);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen at once, whatever history the WebView holds.
                finish();
            }
        });

        WebSettings webSettings = webview.getSettings();
        //支持js
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every page load come from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Makes the @JavascriptInterface methods of this activity callable from page script as
        // LoginFromClient.
        webview.addJavascriptInterface(this, "LoginFromClient");
        webview.loadUrl(MALL_URL);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // 商城账号已保存时，页面加载完成后自动登录一次
                if (isMallPage(url) && !TextUtils.isEmpty(UserUtil.getMallUsername(ShopActivity.this)) && !loginflag) {

                    final String username = UserUtil.getMallUsername(ShopActivity.this);
                    final String pwd = UserUtil.getMallPwd(ShopActivity.this);
                    Log.i(TAG, "openAppLogin: " + username);

                    // Set before posting so that later page loads, such as redirects or navigation
                    // inside the mall, do not inject the credentials a second time.
                    loginflag = true;
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            // JSONObject.quote wraps each value in double quotes and escapes
                            // characters such as quotes and backslashes, so a password like pa"ss
                            // becomes the JavaScript string literal "pa\"ss".
                            webview.loadUrl("javascript:loginMall(" + JSONObject.quote(username) + "," + JSONObject.quote(pwd) + ")");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by page script on a WebView background thread, not the main thread, which is why the
     * WebView is only touched inside webview.post.
     */
    @JavascriptInterface
    public void openAppLogin(String msg) {
        Log.i(TAG, "openAppLogin: ");
        // An empty user id counts as not logged in to the app.
        if ("".equals(UserUtil.getUserId(this))) {
            // 未登录时先打开登录页，结果在 onActivityResult 中处理
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 1);
        } else {
            final String username = UserUtil.getMallUsername(this);
            final String pwd = UserUtil.getMallPwd(this);
            Log.i(TAG, "openAppLogin: " + username);

            webview.post(new Runnable() {
                @Override
                public void run() {
                    // The URL is checked again when the runnable runs, because the page may have
                    // navigated away between the script call and this point.
                    if (!isMallPage(webview.getUrl())) {
                        return;
                    }
                    webview.loadUrl("javascript:loginMall(" + JSONObject.quote(username) + "," + JSONObject.quote(pwd) + ")");
                }
            });
        }
    }

    private static boolean isMallPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri mall = Uri.parse(MALL_URL);
        return "https".equalsIgnoreCase(page.getScheme()) && mall.getHost().equalsIgnoreCase(page.getHost());
    }

    @JavascriptInterface
    public void loginSuccess(String msg) {
        // The msg argument is ignored, and the callback only logs.
        Log.i(TAG, "loginSuccess: ");
    }

    @JavascriptInterface
    public void loginFailed(String msg) {
        Log.i(TAG, "loginFailed: ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Injects the credentials for request code 1 whatever resultCode LoginActivity returned,
        // including a cancel.
        if (requestCode == 1) {
            final String username = UserUtil.getMallUsername(this);
            final String pwd = UserUtil.getMallPwd(this);
            Log.i(TAG, "openAppLogin: " + username);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    if (!isMallPage(webview.getUrl())) {
                        return;
                    }
                    webview.loadUrl("javascript:loginMall(" + JSONObject.quote(username) + "," + JSONObject.quote(pwd) + ")");
                }
            });
        }
    }
}
