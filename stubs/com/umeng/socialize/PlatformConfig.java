// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): the platform
// keys. The share service is not rebuilt, so the keys are accepted and not used. No Context is needed
// (the app calls these from its Application constructor).
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }
}
