/*
 * Lets the user compose a post of up to 20 images, a title, body text, tags and optionally one
 * audio clip, then uploads the images, then the audio, then submits the post. Image paths are kept
 * in list, followed by an "add" placeholder, and the real images are counted in num. Pressing
 * publish starts one upload per image. Files of 2 MiB or more are first shrunk on a worker thread
 * and handed back to the main thread through mHandler. Each successful upload stores its link in
 * urllist at the image's position and increments uploadnum. The upload that makes uploadnum equal
 * num starts the audio upload when a RecorderDialog exists, and then publish(), which reads the
 * first image's size through Glide and posts every field.
 */
package com.belberix.inpar.user.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.donkingliang.imageselector.utils.ImageSelectorUtils;
import com.google.gson.Gson;
import com.vincent.filepicker.activity.AudioPickActivity;
import com.vincent.filepicker.filter.entity.AudioFile;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.PermissionUtils;
import com.belberix.inpar.user.util.RecorderDialog;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.widget.MyGridView;
import com.zhy.base.fileprovider.FileProvider7;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 任务描述：
 * 圈子发表动态
 * </p>
 */
public class PublishActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = PublishActivity.class.getSimpleName();
    /**
     * Request code for the camera capture started in add(). 0x110 is 272, distinct from the 1, 2
     * and 768 codes that onActivityResult also checks.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0x110;
    /**
     * Absolute path the camera is told to write to. It is set in add() before the capture starts
     * and read back when the capture returns RESULT_OK.
     */
    private String mCurrentPhotoPath;
    private TextView _tagText;
    private EditText _titleText;
    private EditText _contentText;
    private MyGridView _imgGridView;
    int REQUEST_CODE_IMG = 1;
    int REQUEST_CODE_TAG = 2;
    /**
     * Image paths in grid order, followed by the "add" placeholder while the list is below 20
     * entries. The grid adapter is built over this same list, so each change is followed by
     * notifyDataSetChanged().
     */
    List<String> list = new ArrayList<>();
    /**
     * Tag strings in the order they were added, joined with "|" in publish(). Removal goes by
     * equal string, so with duplicates the first match is removed.
     */
    List<String> taglist = new ArrayList<>();
    /**
     * Number of real images in list, not counting the placeholder. It sizes urllist and bounds the
     * upload and link loops.
     */
    int num = 0;
    /**
     * Successful image uploads in the current publish attempt. It is reset to 0 when publish is
     * pressed and on every failed response.
     */
    int uploadnum = 0;
    /**
     * Post type sent as ItemType. It defaults to 10 when the launching intent carries none.
     */
    int itemtype;
    /**
     * Folder on external storage that receives the shrunken copies of large images. It is created
     * on publish if missing.
     */
    String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIPAI";


    /**
     * Row holding one inflated view per tag, newest first.
     */
    LinearLayout gv_tagLayout ;
    private TextView tv_recorder;
    ImageView media_soundImg,media_deleted;
    ProgressBar media_progress;
    LinearLayout media_layout;
    ImgGVAdapter adPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemtype = getIntent().getIntExtra("itemtype", 10);
        setContentView(R.layout.activity_publish);
        gv_tagLayout = findViewById(R.id.gv_tagLayout);
        HorizontalScrollView scrollView = findViewById(R.id.gv_tagScroll);
        scrollView.setHorizontalScrollBarEnabled(false);
        // recorderDialog is created only once RECORD_AUDIO is granted, either already or through
        // the request below. While it is null, the record option does nothing and finished image
        // uploads go straight to publish("") with no audio.
        String[] permission1 = new String[] {Manifest.permission.RECORD_AUDIO};
        // 判断该Activity是否已经获取该权限
        if(PermissionUtils.isGranted(permission1))
            recorderDialog = new RecorderDialog(PublishActivity.this);
        else {
            PermissionUtils.permission(permission1).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    recorderDialog = new RecorderDialog(PublishActivity.this);
                }

                @Override
                public void onDenied() {
                    // On denial recorderDialog stays null. Picking a local audio file later still
                    // creates one in onActivityResult.
                    Log.e("RecorderUtils", "拒绝权限");
                }
            }).request();
        }
        initView();

        // itemtype 1000 hides the audio button; every other type keeps it.
        switch (itemtype){
            case 1000:
                tv_recorder.setVisibility(View.GONE);
                break;
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        _tagText = (TextView) findViewById(R.id.tv_tag);
        _titleText = (EditText) findViewById(R.id.title);
        _contentText = (EditText) findViewById(R.id.content);

        tv_recorder = (TextView) findViewById(R.id.tv_recorder);
        media_soundImg = (ImageView) findViewById(R.id.media_soundImg);
        media_progress = (ProgressBar) findViewById(R.id.media_progress);
        media_layout = (LinearLayout) findViewById(R.id.media_layout);
        media_deleted = (ImageView) findViewById(R.id.media_deleted);
        media_layout.setVisibility(View.GONE);

        _tagText.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.publish).setOnClickListener(this);
        media_deleted.setOnClickListener(this);
        media_soundImg.setOnClickListener(this);
        _imgGridView = (MyGridView) findViewById(R.id.gv_pic);
        // Cell width is (screen width − 2 × Dp2Px(12)) / 3, so three cells share a row; integer
        // division drops any remainder.
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // Starts with only the placeholder, so an empty post shows just the add cell.
        list.add("add");
        adPic = new ImgGVAdapter(this, list, (mScreenWidth - ActivityUtil.Dp2Px(this, 12.0F) * 2) / 3, this);
        _imgGridView.setAdapter(adPic);

        tv_recorder.setOnClickListener(this);

    }

    public void showMediaLayout(){
        media_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_recorder:
                // Option 0 opens the recorder and option 1 the audio picker; the dialog is
                // dismissed after either choice.
                String[] items = {"录制音频", "本地音频"};
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setSingleChoiceItems(items, -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                // Without the microphone there is no recorder.
                                                if (recorderDialog != null) {
                                                    recorderDialog.show();
                                                }
                                                break;
                                            case 1:
                                                // Request code 768 is matched in onActivityResult,
                                                // which uses only the first returned file.
                                                Intent intent = new Intent(PublishActivity.this, AudioPickActivity.class);
                                                intent.putExtra("IsNeedRecorder", true);
                                                intent.putExtra("MaxNumber", 1);
                                                startActivityForResult(intent, 768);
                                                break;
                                            default:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.show();
                break;
            case R.id.media_soundImg:
                // Plays the recorder's current output file while driving media_progress. This
                // dereferences recorderDialog, which exists once permission was granted or a file
                // was picked.
                recorderDialog.getRecorderUtils().play(media_progress);
                break;
            // Hides the audio row, stops playback and clears the recorder's output path.
            case R.id.media_deleted:
                media_layout.setVisibility(View.GONE);
                recorderDialog.getRecorderUtils().stopPlay();
                recorderDialog.getRecorderUtils().setOutputFilePath(null);
                break;
            case R.id.tv_tag:
                Intent i=new Intent(PublishActivity.this,AddTagActivity.class);
                // The tag screen returns its text under the extra "tag", which onActivityResult
                // turns into a tag view.
                startActivityForResult(i,REQUEST_CODE_TAG);
                break;
            case R.id.publish:
                // num counts real images only, so the placeholder alone never passes this check.
                if (num == 0) {
                    Toast.makeText(getApplicationContext(),"请至少选择一张图片",Toast.LENGTH_SHORT).show();
                } else {
                    showProgress(PublishActivity.this, "发表中");
                    // One slot per image, filled by position as uploads finish in any order, so
                    // the links keep grid order.
                    urllist = new String[num];
                    // Reset so a retry after an earlier failure counts from zero.
                    uploadnum = 0;
                    File f = new File(SDPath);
                    if (!f.exists()) {
                        f.mkdirs();
                    }

                    // Only the first num entries are images; the placeholder, if present, sits
                    // after them.
                    for (int i1 = 0; i1 < num; i1++) {
                        File file = new File(list.get(i1));
                        long fileS = 0;
                        try {
                            fileS = ActivityUtil.getFileSize(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("获取文件大小", "获取失败!");
                        }
                        // Converts bytes to MiB. A 3,145,728-byte file gives 3.0 and is shrunk
                        // first; 1,572,864 bytes gives 1.5 and goes up directly. A failed size
                        // read leaves 0, so that file is sent as it is.
                        double fileSize = (double) fileS / 1048576;

                        if (fileSize < 2){
                            upload(list.get(i1), i1);

                        } else {
                            // Copied because the anonymous Runnable can only capture effectively
                            // final locals, and i1 changes each pass.
                            final int finalI = i1;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = "";
                                    Log.i(TAG, "onClick: " + file.getAbsolutePath());
                                    Log.i(TAG, "onClick: " + SDPath);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // Decodes at a quarter of the width and height, about one
                                    // sixteenth of the pixels.
                                    options.inSampleSize = 4;
                                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                    // The copy keeps the source file name, so an earlier copy with
                                    // the same name is deleted and replaced.
                                    File ff = new File(SDPath, file.getName());
                                    // 判断文件是否存在
                                    if (ff.exists()) {
                                        ff.delete();
                                    }
                                    FileOutputStream out = null;
                                    try {
                                        out = new FileOutputStream(ff);
                                        // A file that doesn't decode goes up as it is, as when the
                                        // copy fails.
                                        if (bm == null) {
                                            throw new IOException("not an image: " + file);
                                        }
                                        // PNG is lossless and Android ignores the quality value
                                        // for it, so the size drop comes from the sampling above.
                                        bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                                        out.flush();
                                        out.close();
                                        Log.i(TAG, "已经保存");
                                        // Only a fully written copy replaces the path; both catch
                                        // blocks fall back to the original file.
                                        path = ff.getAbsolutePath();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        path = file.getAbsolutePath();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        path = file.getAbsolutePath();
                                    }

                                    //向主线程传递消息
                                    Message msg = new Message();
                                    Bundle b = new Bundle();
                                    b.putString("path", path);
                                    b.putInt("position", finalI);
                                    msg.setData(b);
                                    // The Bundle carries the path and the slot index, so upload()
                                    // writes the returned link into the right urllist entry.
                                    mHandler.sendMessage(msg);
                                }
                            });
                            thread.start();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it runs on
     * the main thread's Looper. Uploads of shrunk images therefore start on the main thread, like
     * the small ones.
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
        // Gallery and tag results are taken whenever data is present; resultCode is not checked
        // for them.
        if (requestCode == REQUEST_CODE_IMG && data != null) {
            List<String> images = data.getStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT);
            // Swaps the trailing placeholder for the picked paths, then re-adds it if there is
            // room. For example, 3 images plus placeholder, after picking 2, becomes 5 images plus
            // placeholder, with num 5.
            list.remove(list.size() - 1);
            list.addAll(images);
            num += images.size();
            if (list.size() < 20)
                list.add("add");
            adPic.notifyDataSetChanged();
        }

        if (requestCode==REQUEST_CODE_TAG&&data!=null){
            final String tag=data.getStringExtra("tag");
            taglist.add(tag);
            final View tagView = View.inflate(PublishActivity.this,R.layout.view_tag_text,null);
            final TextView textView = tagView.findViewById(R.id.content_tv);
            // The tag string is stored on its view, so the delete button removes that text from
            // taglist.
            textView.setTag(tag);
            ImageView imageView = tagView.findViewById(R.id.delete_img);
            textView.setText(tag);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gv_tagLayout.removeView(tagView);
                    taglist.remove(textView.getTag());
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = 15;
            layoutParams.rightMargin = 15;
            // Index 0 puts the newest tag first in the row; margins are 15 px on each side.
            gv_tagLayout.addView(tagView, 0, layoutParams);
        }

        // Unlike the gallery and tag results, the camera result requires RESULT_OK, since
        // mCurrentPhotoPath is fixed before launch whether or not a photo is taken.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TAKE_PHOTO) {
            list.remove(list.size() - 1);
            list.add(mCurrentPhotoPath);
            num++;
            if (list.size() < 20)
                list.add("add");
            adPic.notifyDataSetChanged();
        }

        if (requestCode == 768 && data != null) {
            // This local list shadows the image list field; only its first entry is used.
            ArrayList<AudioFile> list = data.getParcelableArrayListExtra("ResultPickAudio");
            if (list.size() > 0){
               String path = list.get(0).getPath();
               // A picked file needs no microphone, so the dialog that holds it is made here too.
               if (recorderDialog == null) {
                   recorderDialog = new RecorderDialog(this);
               }
               // The picked file becomes the recorder's output path, which the play and delete
               // buttons then act on.
               recorderDialog.getRecorderUtils().setOutputFilePath(path);
               media_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a camera-or-gallery chooser. Results come back through onActivityResult under
     * REQUEST_CODE_TAKE_PHOTO or REQUEST_CODE_IMG.
     */
    public void add() {
        String[] items = {"拍照", "本地相册"};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(items, -1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Skips the camera when no app can handle the capture
                                        // intent.
                                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss",
                                                    Locale.CHINA);
                                            String filename = dateFormat.format(new Date()) + ".png";
                                            // The photo goes in the external storage root, named
                                            // from the current time.
                                            File image = new File(Environment.getExternalStorageDirectory(), filename);
                                            mCurrentPhotoPath = image.getAbsolutePath();
                                            // FileProvider7 supplies the Uri handed to the camera
                                            // as EXTRA_OUTPUT.
                                            Uri imageUri = FileProvider7.getUriForFile(PublishActivity.this, image);
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
                                        }
                                        break;
                                    case 1:
                                        // 打开相册，不使用拍照，最多再选 20 - num 张
                                        ImageSelectorUtils.openPhoto(PublishActivity.this, REQUEST_CODE_IMG, false, 20 - num);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Removes the image at position, restores the placeholder if it is missing and there is room,
     * and lowers num. For example, 20 images with no placeholder, after one delete, become 19
     * images plus placeholder.
     */
    public void delete(int position) {
        list.remove(position);
        if (list.size() < 20 && !"add".equals(list.get(list.size() - 1)))
            list.add("add");
        adPic.notifyDataSetChanged();
        num--;
    }

    /**
     * Uploaded image links, indexed like list and sized to num on each publish.
     */
    String[] urllist;

    /**
     * 上传图片
     *
     * @param url
     * @param position
     */
    private void upload(String path, int position) {
        OkHttpUtils.post()
                .url(FinalData.UPLOADIMG + "?method=qr.image.upload&acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addFile("image", new File(path).getName(), new File(path))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .connTimeOut(1800000)
                .readTimeOut(1800000)
                .writeTimeOut(1800000)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                        closeProgress();
                        uploadnum = 0;
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            // Code "0" means success, and msg carries the uploaded image's link.
                            if ("0".equals(code)) {
                                uploadnum++;
                                urllist[position] = object.optString("msg", "");
                                Log.e("url", uploadnum + "  uploadnum");
                                Log.e("url", num + "  num");
                                // Only the upload that brings the success count to num moves on to
                                // the audio step, which is skipped when audio was never allowed.
                                if (uploadnum == num && recorderDialog == null) {
                                    publish("");
                                } else if (uploadnum == num) {
                                    // Hands off to the recorder's own upload; a null link is
                                    // treated as failure.
                                    recorderDialog.upload(new RecorderDialog.UploadCallBack() {
                                        @Override
                                        public void upload(String audioLink) {
                                            if (audioLink == null) {
                                                closeProgress();
                                                uploadnum = 0;
                                                Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            publish(audioLink);
                                        }
                                    });
                                }
                            } else {
                                // Any other code shows the server's msg and ends the attempt.
                                closeProgress();
                                uploadnum = 0;
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }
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
     * 发表动态
     */
    private void publish(String audioLink) {
        hintKeyBoard();
        Glide.with(getApplicationContext())
                .load(urllist[0])
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                        // ImageSizes is "width*height" of the first image only, e.g. "1080*1920".
                        int imagewidth = bitmap.getWidth();
                        int imageheight = bitmap.getHeight();
                        String tags="";
                        // Tags are joined with "|": ["a", "b", "c"] gives "a|b|c", and no tags
                        // gives "".
                        if (taglist.size()>0) {
                            tags=taglist.get(0);
                            for (int i = 1; i < taglist.size(); i++) {
                                tags = tags + "|" + taglist.get(i);
                            }
                        }
                        Map<String,String> params=new HashMap<>();
                        params.put("UserId",UserUtil.getUserId(PublishActivity.this));
                        params.put("ItemType",itemtype+"");
                        params.put("Subject",_titleText.getText().toString());
                        params.put("Detail",_contentText.getText().toString());
                        params.put("ImageSizes",imagewidth + "*" + imageheight);
                        Log.i(TAG, "publish: "+new Gson().toJson(urllist));
                        params.put("TagsString",tags);
                        params.put("AudioLink", audioLink);
                        // Links are joined the same way over num slots, e.g. two images give
                        // "link0|link1".
                        String links=urllist[0];
                        for (int i1 = 1; i1 < num; i1++) {
                            links=links+"|"+urllist[i1];
                        }
                        params.put("ImageLinksString",links);
                        OkHttpUtils
                                .post()
                                .url(FinalData.PUBLISH + "?acccode=" + FinalData.Acccode)
                                .params(params)
                                .headers(ActivityUtil.getHeaders(PublishActivity.this))
                                .build()
                                .execute(new StringCallback() {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        Log.i(TAG, "Exception: " + e.getMessage());
                                        closeProgress();
                                        uploadnum = 0;
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        Log.i(TAG, "onResponse: " + response);
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            String code = object.optString("code", "");
                                            // On success the intent is returned with RESULT_OK,
                                            // which PublishPreActivity uses to close itself too.
                                            if ("0".equals(code)) {
                                                Toast.makeText(getApplicationContext(), "发表成功", Toast.LENGTH_SHORT).show();
                                                Intent intent = getIntent();
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                            // These lines also run after success, so the server's
                                            // msg is shown after the success toast.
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
                });
    }

    /**
     * Null until RECORD_AUDIO is granted or an audio file is picked.
     */
    RecorderDialog recorderDialog;
    @Override
    protected void onDestroy() {
        try {
            // Stops any playback; the catch also absorbs the NullPointerException when
            // recorderDialog was never created.
            recorderDialog.getRecorderUtils().stopPlay();
        }catch (Exception e){

        }
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard from whichever view holds focus; publish() calls it before sending
     * the post.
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
