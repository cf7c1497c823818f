// Stand-in for the OkHttpUtils library (com.zhy:okhttputils, not served by any registry): the callback
// that receives the response body as a String. Both methods are called on the main thread; id is the
// request id, always 0 here.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
