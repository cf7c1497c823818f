// Stand-in for the OkHttpUtils library (com.zhy:okhttputils, not served by any registry): only the
// entry point the app calls. Requests are built by PostFormBuilder and run on okhttp3 by RequestCall.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {

    /** Starts an HTTP POST: a form body, or multipart once a file is added. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
