// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): the SDK entry
// point. The share service is not rebuilt; get() only hands out the single instance.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
