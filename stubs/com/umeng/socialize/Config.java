// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): the SDK settings.
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG = false;
}
