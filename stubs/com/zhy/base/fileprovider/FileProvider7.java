// Stand-in for the FileProvider7 helper (com.zhy.base.fileprovider, not served by any registry): a
// file URI another app may write to. From API 24 a content:// URI from the support FileProvider whose
// authority is <package name>.android7.fileprovider (declared in the manifest); below that a file:// URI.
package com.zhy.base.fileprovider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProvider7 {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".android7.fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
