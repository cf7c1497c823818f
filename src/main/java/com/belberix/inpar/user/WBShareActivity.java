/*
 * Gives the app a Weibo share-callback activity, keeping the inherited behavior unchanged.
 */
package com.belberix.inpar.user;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
