/*
 * Lets the user pick up to 20 images and type a title and phone number, then submits an entry to
 * the activity described by the "voteinfo" extra. The list backs the image grid and ends with an
 * "add" placeholder while fewer than 20 images are chosen; num counts the real images. On submit,
 * each image is uploaded on its own. Images of 2 MB or more are first downsampled on a worker
 * thread and passed back through mHandler. Each successful reply stores its URL in urllist at the
 * image's index and counts uploadnum. Once all uploads succeed, join reads the first image's size
 * and posts the entry. The progress dialog opened at submit is closed on each failure and on the
 * final reply.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.donkingliang.imageselector.utils.ImageSelectorUtils;
import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.VoteInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.ImgGVAdapter;
import com.belberix.inpar.user.widget.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = JoinActivity.class.getSimpleName();

    private EditText _idText, _phoneText;
    private MyGridView _imgGridView;
    /**
     * Request code passed to the picker in add and checked in onActivityResult.
     */
    int REQUEST_CODE_IMG = 1;
    ImgGVAdapter adPic;
    /**
     * Holds image paths, possibly followed by the "add" placeholder. Indexes 0 to num-1 are real
     * images, which the submit loop relies on.
     */
    List<String> list = new ArrayList<>();
    VoteInfo voteInfo;
    /**
     * Counts successful uploads in the current submit and is reset to 0 at each submit. join runs
     * when it reaches num.
     */
    int uploadnum = 0;
    /**
     * The number of real images in the list, so list.size() is either num or num + 1.
     */
    int num = 0;
    /**
     * Holds one URL slot per image, filled by index. A new array is made at each submit, and
     * upload callbacks compare against its identity.
     */
    String[] urllist;

    /**
     * Folder on external storage where downsampled copies are written. The submit step creates it
     * if it is missing.
     */
    String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIPAI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        voteInfo = (VoteInfo) getIntent().getExtras().getSerializable("voteinfo");
        initView();
    }

    private void initView() {
        _idText = (EditText) findViewById(R.id.userid);
        _phoneText = (EditText) findViewById(R.id.phone);
        // The colour string comes from VoteInfo; Color.parseColor throws IllegalArgumentException
        // if the string cannot be parsed.
        findViewById(R.id.ly_join).setBackgroundColor(Color.parseColor(voteInfo.getBackgroudColor()));
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.join).setOnClickListener(this);
        _imgGridView = (MyGridView) findViewById(R.id.gv_pic);
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        list.add("add");
        // The cell size is the screen width minus two 12dp margins, split into three. For example,
        // a 1080px screen at density 3 gives (1080 - 72) / 3 = 336px.
        adPic = new ImgGVAdapter(this, list, (mScreenWidth - ActivityUtil.Dp2Px(this, 12) * 2) / 3, this);
        _imgGridView.setAdapter(adPic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.join:
                // Submitting with no chosen image shows a toast and stops before any upload
                // starts.
                if (num == 0) {
                    Toast.makeText(getApplicationContext(), "请至少选择一张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgress(this, "发表中");
                // A fresh array at each submit makes callbacks from an earlier submit see a
                // different array and drop out.
                urllist = new String[num];
                uploadnum = 0;
                if(!new File(SDPath).exists()){
                    new File(SDPath).mkdirs();
                }
                for (int i = 0; i < num; i++) {
                    File file = new File(list.get(i));
                    long size = 0;
                    try {
                        size = ActivityUtil.getFileSize(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("获取文件大小", "获取失败!");
                    }
                    // This is integer division. A 1.9 MB file gives 1 and is uploaded directly,
                    // while exactly 2 MB gives 2 and is downsampled. If reading the size fails,
                    // size stays 0 and the file goes up as it is.
                    if (size / (1024 * 1024) < 2) {
                        upload(list.get(i), i);
                    } else {
                        // Images of 2 MB or more are downsampled into SDPath on a worker thread, then uploaded via mHandler
                        final int finalI = i;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "onClick: " + file.getAbsolutePath());
                                Log.i(TAG, "onClick: " + SDPath);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 8 decodes at an eighth of the width and height,
                                // so a 4000x3000 photo becomes 500x375.
                                options.inSampleSize = 8;
                                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
                                // The copy keeps the original file name inside SDPath. An older
                                // copy with the same name is deleted first.
                                File f = new File(SDPath, file.getName());
                                if (f.exists()) {
                                    f.delete();
                                }
                                String path;
                                try {
                                    // A file that cannot be decoded is uploaded as it is.
                                    if (bm == null) {
                                        throw new IOException("cannot decode " + file);
                                    }
                                    FileOutputStream out = new FileOutputStream(f);
                                    // PNG is lossless, so the quality value of 90 has no effect on
                                    // the output.
                                    bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                                    out.flush();
                                    out.close();
                                    Log.i(TAG, "已经保存");
                                    path = f.getAbsolutePath();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    path = file.getAbsolutePath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    path = file.getAbsolutePath();
                                }
                                // The path and the image's index travel in the message, so the
                                // upload starts on mHandler's thread and fills the right slot.
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                b.putString("path", path);
                                b.putInt("position", finalI);
                                msg.setData(b);
                                mHandler.sendMessage(msg);
                            }
                        });
                        thread.start();
                    }
                }
                break;
        }
    }


    /**
     * Created while the activity is constructed, on the main thread, so handleMessage runs there.
     * It only forwards the path and index to upload.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            upload(b.getString("path"), b.getInt("position"));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns null data and leaves the list as it is. Otherwise the trailing
        // "add" entry is removed before the new paths are appended.
        if (requestCode == REQUEST_CODE_IMG && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT);
            list.remove(list.size() - 1);
            list.addAll(images);
            num = num + images.size();
            // After the append, list.size() equals num. For example, 18 images plus 2 picked makes
            // 20, so no "add" cell comes back.
            if (list.size() < 20) {
                list.add("add");
            }
            adPic.notifyDataSetChanged();
        }
    }

    public void add() {
        // The picker is limited to the slots left, 20 - num, so the list never holds more than 20
        // images.
        ImageSelectorUtils.openPhoto(this, REQUEST_CODE_IMG, false, 20 - num);
    }

    public void delete(int position) {
        list.remove(position);
        // Restore the "add" cell once the list drops below the 20-image limit
        if (list.size() == 19 && !"add".equals(list.get(list.size() - 1))) {
            list.add("add");
        }
        adPic.notifyDataSetChanged();
        // num drops together with the removed entry. For example, at 20 images with no "add" cell,
        // one delete leaves 19 and the placeholder is appended.
        num--;
    }

    private void upload(String path, final int position) {
        // Answers that come back after a later submit has started belong to the old one.
        final String[] slots = urllist;
        // The file is sent as the "image" part, alongside the user id. The connect, read and write
        // timeouts are each 1,800,000 ms, which is 30 minutes.
        OkHttpUtils.post().url(FinalData.UPLOADIMG + "?method=qr.image.upload&acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addFile("image", new File(path).getName(), new File(path))
                .headers(ActivityUtil.getHeaders(this))
                .build().connTimeOut(1800000).readTimeOut(1800000).writeTimeOut(1800000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                        if (slots != urllist) {
                            return;
                        }
                        // A network error closes the progress dialog without a toast, and
                        // uploadnum never reaches num for this submit.
                        closeProgress();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        if (slots != urllist) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                // join runs only once all num uploads of this submit have reported
                                // success. Any failed upload keeps the count below num for it.
                                uploadnum++;
                                // On code "0", the server's "msg" is taken as the image URL. It is
                                // stored at the image's own index, so the later Imgs order follows
                                // the grid order whichever upload finishes first.
                                urllist[position] = object.optString("msg", "");
                                if (uploadnum == num) {
                                    join();
                                }
                            } else {
                                // A non-"0" code closes the progress dialog and shows the server's
                                // message. The count stays short, so join does not run.
                                closeProgress();
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeProgress();
                            Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * The first uploaded URL is loaded as a bitmap only to read its width and height for
     * ImageSizes, for example "1080*720". A failed load shows a toast and stops the submit.
     */
    private void join() {
        Glide.with(this).load(urllist[0]).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                closeProgress();
                Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Map<String, String> params = new HashMap<>();
                params.put("UserId", UserUtil.getUserId(JoinActivity.this));
                params.put("Title", _idText.getText().toString());
                params.put("phone", _phoneText.getText().toString());
                params.put("ActivityId", voteInfo.getId());
                params.put("ImageSizes", width + "*" + height);
                Log.i(TAG, "Imgs: " + new Gson().toJson(urllist));
                String link = urllist[0];

                // Joins the URLs with ";" in index order, so three images give "u0;u1;u2".
                for (int i = 1; i < num; i++) {
                    link += (";" + urllist[i]);
                }
                params.put("Imgs", link);

                OkHttpUtils.post().url(FinalData.JOINACTIVITY + "?acccode=" + FinalData.Acccode)
                        .params(params)
                        .headers(ActivityUtil.getHeaders(JoinActivity.this))
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                Log.i(TAG, "Exception: " + e.getMessage());
                                closeProgress();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                Log.i(TAG, "onResponse: " + response);
                                try {
                                    JSONObject object = new JSONObject(response);
                                    String code = object.optString("code", "");
                                    // Code "0" shows the success toast and closes the screen.
                                    // After that, in every case, the progress dialog is closed and
                                    // the server's msg is shown.
                                    if ("0".equals(code)) {
                                        Toast.makeText(getApplicationContext(), "发表成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                    closeProgress();
                                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    closeProgress();
                                    Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }
}
