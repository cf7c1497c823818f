/*
 * Shows a server-chosen splash image, then opens MainActivity. onCreate binds img and calls
 * redictToNewPage, which posts to FinalData.GETSTARTIMG with the access code as a query parameter.
 * On a "0" code it takes the first entry of "target" and loads its "Url" into img with Glide. Once
 * the image is drawn, it waits two seconds, then starts MainActivity and finishes. A network
 * error, any other code, malformed or empty JSON, or a failed image load each start MainActivity
 * at once instead.
 */
package com.belberix.inpar.user.view.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.MainActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;


import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

public class ACSplash extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // img must be set before the request starts, because the Glide target in the response
        // callback draws into it.
        img = (ImageView)findViewById(R.id.iv_img);
        redictToNewPage();
    }


    /**
     * Shared between onCreate and the asynchronous callbacks below.
     */
    ImageView img;
    private void redictToNewPage() {


        OkHttpUtils.post().url(FinalData.GETSTARTIMG+"?acccode="+FinalData.Acccode).headers(ActivityUtil.getHeaders(ACSplash.this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request skips the splash image and opens MainActivity directly.
                startActivity(new Intent(ACSplash.this, MainActivity.class));
                finish();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing code becomes the empty string, so it takes the else branch like
                    // any code other than "0".
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        JSONArray array = object.getJSONArray("target");
                        JSONObject json;
                        // getString(0) turns the first element into text, whether it is a nested
                        // object or a string holding JSON, and that text is parsed again. An empty
                        // array throws JSONException here, which the catch below handles.
                        json = new JSONObject(array.getString(0));
                        String url = json.optString("Url");
                        Log.i(TAG, "onResponse: "+url);
                        Glide.with(ACSplash.this).load(url).into(new GlideDrawableImageViewTarget(img){
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                super.onResourceReady(resource, animation);
                                // The delay is posted on img, so the loaded image stays visible
                                // for 2000 ms before MainActivity opens.
                                img.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(ACSplash.this, MainActivity.class));
                                        finish();
                                    }
                                }, 2000);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // A missing or unloadable image goes straight to MainActivity.
                                startActivity(new Intent(ACSplash.this, MainActivity.class));
                                finish();
                            }
                        });

                    } else {
                        startActivity(new Intent(ACSplash.this, MainActivity.class));
                        finish();
                    }

                } catch (JSONException e) {
                    // Bad JSON or an empty target array ends here and still moves on to
                    // MainActivity, so the splash never stays open after a parse failure.
                    e.printStackTrace();
                    startActivity(new Intent(ACSplash.this, MainActivity.class));
                    finish();
                }
            }

        });

    }
}
