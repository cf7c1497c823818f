/*
 * Lets the user write a post with a title, a body, up to 20 images and tags, and submits it under
 * the parent id passed in the launching Intent. Picked image paths sit in list ahead of an "add"
 * placeholder. ImgGVAdapter shows that list and calls back into add() and delete(), and num counts
 * the real images. Tapping publish uploads each image, shrinking files of 2 MB or more on a worker
 * thread and handing them back through mHandler. The returned links are stored in urllist by
 * position, and publish() runs once uploadnum reaches num, posting the text fields, tags joined
 * with "|" and links joined with ";" in one request.
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.donkingliang.imageselector.utils.ImageSelectorUtils;
import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.AddTagActivity;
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

/**
 * @description: 参与踢馆
 */

public class JoinTCActivity extends ActivityBase implements View.OnClickListener {

    public static final String TAG = JoinTCActivity.class.getSimpleName();

    /**
     * Request codes that tell onActivityResult whether a result came from the image picker or from
     * the tag screen.
     */
    int REQUEST_CODE_IMG = 1;
    int REQUEST_CODE_TAG = 2;

    // 文章名称
    private EditText _titleText;
    // 文章内容
    private EditText _contentText;

    private MyGridView _imgGridView;

    ImgGVAdapter adPic;
    /**
     * Backing list for the image grid. The first num entries are picked file paths, and while
     * there are fewer than 20 entries the last one is the "add" placeholder.
     */
    List<String> list = new ArrayList<>();

    /**
     * num is the number of picked images. uploadnum counts successful uploads in the current
     * publish and is reset to 0 on each tap, after any error or after publishing.
     */
    int num = 0;
    int uploadnum = 0;

    /**
     * Folder on external storage where shrunken copies are written before upload.
     */
    String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIPAI";

    /**
     * One slot per picked image, filled by upload() at that image's position so the links keep the
     * picking order. A new array is made on every publish tap.
     */
    String[] urllist;

    /**
     * Id of the item the post is submitted under, read from the "id" extra.
     */
    String parentId;

    /**
     * Created with the activity on the main thread. Worker threads post their results here, so
     * upload() then runs on the main thread, just like the direct uploads.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            upload(b.getString("path"), b.getInt("position"));
        }
    };

    /**
     * Tags in the order they were added; publish() joins them with "|".
     */
    private List<String> taglist = new ArrayList<>();

    HorizontalScrollView gv_tagScroll;
    LinearLayout gv_tagLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentId = getIntent().getStringExtra("id");
        setContentView(R.layout.activity_jointc);
        initView();
        gv_tagScroll = (HorizontalScrollView) findViewById(R.id.gv_tagScroll);
        gv_tagLayout = (LinearLayout) findViewById(R.id.gv_tagLayout);
        gv_tagScroll.setHorizontalScrollBarEnabled(false);
    }

    private void initView() {
        _titleText = (EditText) findViewById(R.id.title);
        _contentText = (EditText) findViewById(R.id.content);

        findViewById(R.id.tv_tag).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.publish).setOnClickListener(this);

        _imgGridView = (MyGridView) findViewById(R.id.gv_pic);

        // The thumbnail side is a third of the screen width after taking off two 12 dp gaps. On a
        // 1080 px screen where Dp2Px returns 36, that is (1080 - 72) / 3 = 336 px.
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // The grid starts with only the placeholder, so the user can open the picker.
        list.add("add");
        adPic = new ImgGVAdapter(this, list, (mScreenWidth - ActivityUtil.Dp2Px(this, 12) * 2) / 3, this);
        _imgGridView.setAdapter(adPic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_tag:
                Intent intent = new Intent(this, AddTagActivity.class);
                startActivityForResult(intent, REQUEST_CODE_TAG);
                break;
            case R.id.publish:
                // The progress dialog stays open until publish() finishes or an upload or publish
                // callback reports a failure.
                showProgress(this, "发表中");
                if (num == 0) {
                    publish();
                } else {
                    // A fresh array on each tap lets upload callbacks tell results of an earlier
                    // tap apart and ignore them.
                    urllist = new String[num];
                    uploadnum = 0;
                    // The folder must exist before worker threads write copies into it.
                    if (!new File(SDPath).exists()) {
                        new File(SDPath).mkdirs();
                    }
                    for (int i = 0; i < num; i++) {
                        // Relies on the first num list entries being file paths and never the
                        // placeholder.
                        File file = new File(list.get(i));
                        double fileSize = 0;
                        try {
                            // If the size cannot be read, fileSize stays 0 and the image is
                            // uploaded without shrinking.
                            fileSize = ActivityUtil.getFileSize(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("获取文件大小", "获取失败!");
                        }
                        // Treats the size as bytes. For example, 3,145,728 bytes gives 3.0 and
                        // goes down the shrinking path, while 1,048,576 gives 1.0 and is uploaded
                        // directly.
                        double fileSizeM = fileSize / 1048576;
                        if (fileSizeM < 2) {
                            upload(list.get(i), i);
                        } else {
                            // images of 2 MB or more are downsampled into SDPath on a worker thread before upload
                            final int finalI = i;
                            // finalI is captured so each result lands in its own urllist slot,
                            // even though the threads finish in any order.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "onClick: " + file.getAbsolutePath());
                                    Log.i(TAG, "onClick: " + SDPath);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // Decodes at one eighth of each side, so a 4000x3000 photo
                                    // becomes 500x375.
                                    options.inSampleSize = 8;
                                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                    // The copy keeps the original file name inside SDPath and
                                    // replaces any earlier copy of that name.
                                    File f = new File(SDPath, file.getName());
                                    if(f.exists()){
                                        f.delete();
                                    }
                                    String path;
                                    try {
                                        // A file that cannot be decoded is uploaded as it is.
                                        if (bm == null) {
                                            throw new IOException("cannot decode " + file);
                                        }
                                        FileOutputStream out = new FileOutputStream(f);
                                        // PNG is lossless, so the quality value 90 does not change
                                        // the output.
                                        bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                                        out.flush();
                                        out.close();
                                        Log.i(TAG, "已经保存");
                                        path = f.getAbsolutePath();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        // If the copy cannot be written, the original file is
                                        // uploaded instead so the batch can still finish.
                                        path = file.getAbsolutePath();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        path = file.getAbsolutePath();
                                    }
                                    // Sends the path and position back to the main thread in a
                                    // Bundle; handleMessage reads the same two keys.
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
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent leaves the list and tags unchanged.
        if (requestCode == REQUEST_CODE_IMG && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT);
            // Drops the trailing placeholder, appends the picks, then adds the placeholder back
            // while under the 20 limit. For example, [p1, add] plus two picks becomes [p1, p2, p3,
            // add] with num at 3.
            list.remove(list.size() - 1);
            list.addAll(images);
            num += images.size();
            if (list.size() < 20) {
                list.add("add");
            }
            adPic.notifyDataSetChanged();
        }
        if (requestCode == REQUEST_CODE_TAG && data != null) {
            final String tag = data.getStringExtra("tag");
            // Duplicate tags are allowed, and each one gets its own chip.
            taglist.add(tag);
            final TextView textView;
            final View tagView = View.inflate(this, R.layout.view_tag_text, null);
            textView = (TextView) tagView.findViewById(R.id.content_tv);
            // The chip's text view carries its tag so the delete button removes that string.
            // List.remove(Object) drops the first equal entry, and for duplicates any equal entry
            // will do.
            textView.setTag(tag);
            final ImageView imageView = (ImageView) tagView.findViewById(R.id.delete_img);
            textView.setText(tag);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gv_tagLayout.removeView(tagView);
                    taglist.remove((String) textView.getTag());
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 15;
            params.rightMargin = 15;
            // Inserted at index 0, so the newest chip shows first while taglist keeps the oldest
            // first.
            gv_tagLayout.addView(tagView, 0, params);
        }
    }

    public void add() {
        // Limits the picker to the room left, e.g. 20 - 7 = 13 more images.
        ImageSelectorUtils.openPhoto(this, REQUEST_CODE_IMG, false, 20 - num);
    }

    public void delete(int position) {
        list.remove(position);
        // Adds the placeholder back when the removal frees room and the list no longer ends with
        // it, as when an image is deleted from a full list of 20.
        if (list.size() < 20 && !"add".equals(list.get(list.size() - 1))) {
            list.add("add");
        }
        adPic.notifyDataSetChanged();
        num--;
    }

    private void upload(String path, final int position) {
        // Answers that come back after a later tap has started belong to the old publish.
        final String[] slots = urllist;
        OkHttpUtils
                .post()
                .url(FinalData.UPLOADIMG + "?method=qr.image.upload&acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addFile("image", new File(path).getName(), new File(path))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .connTimeOut(1000 * 60 * 30)
                .readTimeOut(1000 * 60 * 30)
                .writeTimeOut(1000 * 60 * 30)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                        if (slots != urllist) {
                            return;
                        }
                        // A failure ends the batch for the user and resets the counter, so the
                        // next tap starts from zero.
                        closeProgress();
                        uploadnum = 0;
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
                                // Completions are counted rather than ordered, so publish() runs
                                // when the count equals num, whichever image finishes last. The
                                // "msg" text is stored as that image's link.
                                uploadnum++;
                                urllist[position] = object.optString("msg", "");
                                if (uploadnum == num) {
                                    publish();
                                }
                            } else {
                                // A non-zero code closes the dialog and shows the server message.
                                closeProgress();
                                uploadnum = 0;
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            uploadnum = 0;
                            e.printStackTrace();
                            closeProgress();
                            Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void publish() {
        hintKeyBoard();
        // Joins the tags with "|"; for example, [a, b, c] gives "a|b|c", and no tags gives an
        // empty string.
        String tags = "";
        if (taglist.size() > 0) {
            tags = taglist.get(0);
            for (int i = 1; i < taglist.size(); i++) {
                tags += "|" + taglist.get(i);
            }
        }
        Map<String, String> params = new HashMap<>();

        params.put("tc.ParentId", parentId);
        params.put("tc.UserId", UserUtil.getUserId(this));
        params.put("tc.Title", _titleText.getText().toString());
        params.put("tc.Content", _contentText.getText().toString());
        params.put("tc.Tags", tags);
        Log.i(TAG, "publish: " + new Gson().toJson(urllist));
        // Links are joined with ";" in picking order, so three links give "u0;u1;u2". With no
        // images, tc.Imgs is left out of the request.
        if (num != 0) {
            String link = urllist[0];
            for (int i = 1; i < num; i++) {
                link += ";" + urllist[i];
            }
            params.put("tc.Imgs", link);
        }
        OkHttpUtils
                .post()
                .url(FinalData.JOINTC + "?acccode=" + FinalData.Acccode).params(params)
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                        // A failed request closes the dialog and resets the counter so publish can
                        // be tapped again.
                        closeProgress();
                        uploadnum = 0;
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            // Code "0" closes the screen. In every parsed case the dialog is also
                            // closed, the counter reset and the server message shown.
                            if ("0".equals(code)) {
                                Toast.makeText(getApplicationContext(), "发表成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            closeProgress();
                            uploadnum = 0;
                            Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeProgress();
                            uploadnum = 0;
                            Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 收起软键盘
     */
    public void hintKeyBoard() {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && getCurrentFocus() != null) {
            //拿到view的token 不为空
            if (getCurrentFocus().getWindowToken() != null) {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
