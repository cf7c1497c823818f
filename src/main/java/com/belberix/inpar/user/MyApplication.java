/*
 * Application subclass that, when the process starts, sets the WeChat, QQ and Sina Weibo share
 * credentials and registers with the WeChat SDK. It also starts Umeng analytics, sharing and push,
 * and saves the push device token through UserUtil. A static name-to-activity map lets callers
 * register activities with addActivity and later finish all of them at once with destoryActivity.
 */
package com.belberix.inpar.user;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.belberix.inpar.user.util.UserUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MyApplication extends MultiDexApplication {
    private static MyApplication myAppContext = null;
    public static IWXAPI mWxApi;
    /**
     * Static, so registered activities stay referenced for the life of the process; a repeated
     * name replaces the earlier entry, and finishing does not remove entries.
     */
    private static Map<String, Activity> destoryMap = new HashMap<>();
    public static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Platform keys are set in the constructor, so they are already in place when onCreate calls
     * UMShareAPI.get.
     */
    public MyApplication() {
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", "http://sns.whalecloud.com");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        mWxApi.registerApp("YOUR_WEIXIN_APP_ID");
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
        Config.DEBUG = true;
        UMShareAPI.get(this);
        // Set before push registration, so the success callback hands UserUtil a non-null context.
        myAppContext = this;
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i(MyApplication.TAG, "onSuccess: " + deviceToken);
                UserUtil.saveDeviceToken(MyApplication.myAppContext, deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.i(MyApplication.TAG, "onFailure: " + s + s1);
            }
        });
    }

    public static void addActivity(Activity activity, String activityName) {
        destoryMap.put(activityName, activity);
    }

    // Finishes every registered activity, regardless of the given name.
    public static void destoryActivity(String activityName) {
        Set<String> ketSet = destoryMap.keySet();
        for (String key : ketSet) {
            Activity activity = destoryMap.get(key);
            activity.finish();
        }
    }

    public static MyApplication getMyAppContext() {
        return myAppContext;
    }
}
