// Stand-in for the youth banner library (com.youth.banner, not served by any registry): the indicator
// gravity constant the app uses.
package com.youth.banner;

public class BannerConfig {
    public static final int RIGHT = 7;
}
