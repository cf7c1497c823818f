// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): an image to
// share. The share service is not rebuilt, so the image is not sent anywhere.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public UMImage(Context context, int resId) {
    }

    public UMImage(Context context, Bitmap bitmap) {
    }
}
