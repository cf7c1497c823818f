// Stand-in for the ImageSelector library (com.donkingliang.imageselector, not served by any registry):
// opens ImageSelectorActivity, which returns the chosen image paths as an ArrayList<String> under
// SELECT_RESULT.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

public class ImageSelectorUtils {
    public static final String SELECT_RESULT = "select_result";

    /** maxSelectCount <= 0 means no limit; isSingle allows one image. */
    public static void openPhoto(Activity activity, int requestCode, boolean isSingle, int maxSelectCount) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.KEY_MAX_SELECT_COUNT, isSingle ? 1 : maxSelectCount);
        activity.startActivityForResult(intent, requestCode);
    }
}
