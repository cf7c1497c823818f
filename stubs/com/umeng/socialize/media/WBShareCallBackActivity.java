// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): the Weibo share
// callback screen. The share service is not rebuilt, so it is a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
