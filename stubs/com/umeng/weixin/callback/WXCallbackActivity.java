// Stand-in for the Umeng share SDK's WeChat callback screen (com.umeng.weixin, not served by any
// registry). The app's subclass routes the WeChat response itself, so this is a plain Activity.
package com.umeng.weixin.callback;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
