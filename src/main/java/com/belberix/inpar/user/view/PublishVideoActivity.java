/*
 * Lets the user choose or record a video and a cover image, uploads both, and then posts them as
 * one item. The add-video and add-picture views open choice dialogs that launch a recorder, camera
 * or gallery, and onActivityResult turns each result into a local path in videoPath or imagePath
 * and shows a preview. Publishing starts the image upload at once, then compresses the video on a
 * worker thread and uploads it. Each successful upload stores the server's returned path, and the
 * shared hasUpload flag lets the second success call publish(). A successful publish deletes the
 * compressed copy, returns RESULT_OK and finishes.
 */
package com.belberix.inpar.user.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.iceteck.silicompressorr.SiliCompressor;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.zhy.base.fileprovider.FileProvider7;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishVideoActivity extends ActivityBase implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishvideo);
        // Runtime permission requests apply only from API 23. Camera and microphone are requested
        // in separate calls that share request code 123, and initView runs without waiting for the
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 123);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 123);
            }
        }
        initView();
    }

    private EditText _titleText;
    private ImageView _video;
    private JCVideoPlayerStandard _player;
    private ImageView _pic;
    public static final String TAG = PublishVideoActivity.class.getSimpleName();

    private void initView() {
        _titleText = (EditText) findViewById(R.id.title);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.publish).setOnClickListener(this);
        _video = (ImageView) findViewById(R.id.addvideo);
        _player = (JCVideoPlayerStandard) findViewById(R.id.player_list_video);
        // The player stays hidden until onActivityResult gets a video path; at that point the
        // add-video image is hidden and the player is shown in its place.
        _player.setVisibility(View.GONE);
        _video.setOnClickListener(this);
        _pic = (ImageView) findViewById(R.id.addpic);
        _pic.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.publish:
                // A video and a cover image must both be chosen. If either is missing, a toast is
                // shown and the switch exits before any upload starts.
                if (TextUtils.isEmpty(videoPath)) {
                    Toast.makeText(getApplicationContext(), "请选择视频", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(imagePath)) {
                    Toast.makeText(getApplicationContext(), "请选择封面图", Toast.LENGTH_SHORT).show();
                    break;
                }
                showProgress(this,"发表中");
                // Resets the join state for this attempt. hasUpload false means neither upload has
                // finished yet. Both returned paths are cleared so that publish() never sends
                // values left from an earlier attempt.
                hasUpload = false;
                imageupPath = null;
                videoupPath = null;
                // The image upload is asynchronous, so it runs alongside the metadata read and
                // video compression below rather than before them.
                uploadImg(imagePath);
                // Reads the video's dimensions from the local file; each metadata value comes back
                // as a string or as null.
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                retr.setDataSource(videoPath);// videoPath 本地视频的路径
                String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);// 视频高度
                String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);// 视频宽度
                String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);// 视频的角度
                Log.e("aaa123","height:"+height+" width:"+width+" rotation:"+rotation);
                int heightInt;
                int widthInt;
                // Rotation comes back as a string. At 90 degrees, or when the file reports no
                // height or width, both dimensions are passed to the compressor as -1 rather than
                // the reported height and width.
                if("90".equals(rotation) || height == null || width == null){
                    heightInt=-1;
                    widthInt=-1;
                }else{
                        heightInt= Integer.parseInt(height);
                    widthInt=Integer.parseInt(width);
                }
                // Compression blocks, so it runs on a new thread, and uploadVideo is called from
                // that thread. The compressed file is uploaded when compressVideo returns a
                // non-empty path. The original videoPath is uploaded instead when that path is
                // empty or compression throws URISyntaxException.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // Output goes to the public Movies directory. comPressPath is kept so
                            // that publish() can delete this copy after a successful post.
                            comPressPath = SiliCompressor.with(PublishVideoActivity.this).compressVideo(videoPath, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "", widthInt, heightInt, 1800000);
                            if(!TextUtils.isEmpty(comPressPath)){
                                uploadVideo(comPressPath);
                            }else {
                                uploadVideo(videoPath);
                            }
                            Log.i(TAG, "comPressPath: "+comPressPath);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                            uploadVideo(videoPath);
                        }
                    }
                }.start();
                break;
            case R.id.addvideo:
                // Choice 0 starts VideoActivity to record, and choice 1 picks from the media
                // store's video collection. The two results come back to onActivityResult under
                // REQUEST_CODE_RECORD and REQUEST_CODE_VIDEO.
                final String[] videoItems = new String[]{"录制视频", "本地视频"};
                AlertDialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(videoItems, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(PublishVideoActivity.this, VideoActivity.class);  //videoActivity为录制视频的界面
                                startActivityForResult(intent, REQUEST_CODE_RECORD);
                                break;
                            case 1:
                                Intent intentVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                intentVideo.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                                startActivityForResult(intentVideo, REQUEST_CODE_VIDEO);
                                break;
                        }
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();
                break;
            case R.id.addpic:
                final String[] selectItems = new String[]{"拍照", "本地相册"};
                AlertDialog alertDialog = new AlertDialog.Builder(this).setSingleChoiceItems(selectItems, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    String imageName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date()) + ".png";
                                    // The photo file sits in the external storage root and is
                                    // named from the current time in yyyyMMdd-HHmmss form with a
                                    // .png suffix.
                                    File file = new File(Environment.getExternalStorageDirectory(), imageName);
                                    // The path is saved before the camera starts because the
                                    // result branch for REQUEST_CODE_TAKE_PHOTO reads
                                    // mCurrentPhotoPath, not the returned intent.
                                    mCurrentPhotoPath = file.getAbsolutePath();
                                    // FileProvider7 turns the file into a Uri, which the camera
                                    // receives as EXTRA_OUTPUT so it writes the photo to that
                                    // file.
                                    Uri uri = FileProvider7.getUriForFile(PublishVideoActivity.this, file);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
                                }
                                break;
                            case 1:
                                Intent intentPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intentPic.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intentPic, REQUEST_CODE_IMG);
                                break;
                        }
                        dialog.dismiss();
                    }
                }).create();
                alertDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123 && grantResults.length >= 1) {
            int writeResult = grantResults[0];
        }
    }

    /**
     * These request codes tell the results apart in onActivityResult. The fourth code,
     * REQUEST_CODE_TAKE_PHOTO, is declared further down as a static constant.
     */
    int REQUEST_CODE_IMG = 1;
    int REQUEST_CODE_RECORD = 2;
    int REQUEST_CODE_VIDEO = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VIDEO && data != null && resultCode ==RESULT_OK) {
            Uri uri = data.getData();
            if (uri.toString().startsWith("file")) {
                videoPath = uri.toString().substring(7);
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor videoCursor = managedQuery(uri, proj, null, null, null);
                if (null != videoCursor && videoCursor.moveToFirst()) {
                    int columnIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    videoPath = videoCursor.getString(columnIndex);
                }
            }
            // If the query returns no row, videoPath keeps whatever it held before. The preview is
            // set up only when the path is non-null.
            if (videoPath != null) {
                _video.setVisibility(View.GONE);
                _player.setVisibility(View.VISIBLE);
                _player.setUp(videoPath,
                        JCVideoPlayer.SCREEN_LAYOUT_LIST,
                        "");
            }
        }
        // A gallery image is resolved the same way. In this branch the Glide preview of the cover
        // is loaded only when the Uri is resolved through the content query.
        if (requestCode == REQUEST_CODE_IMG && data != null&& resultCode ==RESULT_OK) {
            Uri uri = data.getData();
            if (uri.toString().startsWith("file")) {
                imagePath = uri.toString().substring(7);
            } else {
                Cursor cursor = getContentResolver().query(uri,
                        null, null, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    int actual_image_column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    imagePath = cursor.getString(actual_image_column_index);
                    if (imagePath != null) {
                        Glide.with(this).load(imagePath).into(_pic);
                    }
                }
            }
        }
        // This branch does not check data, because the camera writes to the file chosen before
        // launch and mCurrentPhotoPath supplies the path.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TAKE_PHOTO) {
            imagePath = mCurrentPhotoPath;
            if (imagePath != null) {
                Glide.with(this).load(imagePath).into(_pic);
            }
        }
        if (requestCode == REQUEST_CODE_RECORD && data != null && resultCode ==RESULT_OK) {
            // VideoActivity returns the recorded file's path in the "path" extra. The player
            // thumbnail is then filled with the black colour resource.
            videoPath = data.getExtras().getString("path");
            if (videoPath != null) {
                _video.setVisibility(View.GONE);
                _player.setVisibility(View.VISIBLE);
                _player.setUp(videoPath,
                        JCVideoPlayer.SCREEN_LAYOUT_LIST,
                        "");
                _player.thumbImageView.setImageResource(R.color.black);
            }
        }
        Log.i(TAG, "videoPath: "+videoPath);
        Log.i(TAG, "imagePath: "+imagePath);

    }

    /**
     * Absolute path of the file handed to the camera. It is set just before the camera is launched
     * and read when the photo result arrives.
     */
    private String mCurrentPhotoPath;
        private static final int REQUEST_CODE_TAKE_PHOTO = 0x110;

    String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YIPAI";
    /**
     * Local paths the user chose. Both must be non-empty before publishing starts.
     */
    String videoPath;
    String imagePath;
    /**
     * Server paths taken from the "msg" field of each successful upload reply. publish() sends
     * them as VideoLink and ImageLinksString.
     */
    String imageupPath;
    String videoupPath;
    /**
     * Compressed copy produced on the worker thread. It is deleted after a successful publish.
     */
    String comPressPath;

    /**
     * Becomes true when the first of the two uploads succeeds, so the second success knows it can
     * publish.
     */
    boolean hasUpload = false;

    /**
     * Posts the file as multipart field "image" with the UserId parameter and the shared headers,
     * with raised connect, read and write timeouts. A reply counts as success only when its JSON
     * code is "0". On an error or a non-zero code, hasUpload is left unchanged, so publish() is
     * not reached for this attempt.
     */
    private void uploadImg(String url) {
        OkHttpUtils.post().url(FinalData.UPLOADIMG + "?method=qr.image.upload&acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addFile("image", new File(url).getName(), new File(url))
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
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                imageupPath = object.optString("msg", "");
                                // The first success only sets the flag; the second success, from
                                // whichever upload finishes later, calls publish().
                                if (hasUpload) {
                                    //上传图片和视频完毕后，提交到服务器
                                    publish();
                                } else {
                                    hasUpload = true;
                                }
                            }else{
                                closeProgress();
                                // On a non-zero code, the server's msg is shown to the user as the
                                // error text.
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
     * Uses the same request shape and success rule as uploadImg, but with method video.upload and
     * multipart field "video". It is called from the compression thread, not from the click
     * handler.
     */
    private void uploadVideo(String url) {
        OkHttpUtils.post().url(FinalData.UPLOADIMG + "?method=video.upload&acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addFile("video", new File(url).getName(), new File(url))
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
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                videoupPath = object.optString("msg", "");
                                // This is the same join on hasUpload as in uploadImg, so the call
                                // order of the two uploads does not matter.
                                if (hasUpload) {
                                    //上传图片和视频完毕后，提交到服务器
                                    publish();
                                } else {
                                    hasUpload = true;
                                }
                            }else {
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
     * Builds the post from the title text, the fixed ItemType "8" and the uploaded video path. The
     * cover path is added only when it is non-empty.
     */
    private void publish() {
        Map<String, String> params = new HashMap<>();
        params.put("UserId", UserUtil.getUserId(this));
        params.put("ItemType", "8");
        params.put("Subject", _titleText.getText().toString());
        params.put("VideoLink", videoupPath);
        if (!TextUtils.isEmpty(imageupPath)) {
            params.put("ImageLinksString", imageupPath);
        }
        OkHttpUtils.post().url(FinalData.PUBLISH + "?acccode=" + FinalData.Acccode)
                .params(params)
                .headers(ActivityUtil.getHeaders(this))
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
                            if ("0".equals(code)) {
                                Toast.makeText(getApplicationContext(), "发表成功", Toast.LENGTH_SHORT).show();
                                // Only the compressed copy is deleted; the user's original video
                                // file is left in place.
                                if(!TextUtils.isEmpty(comPressPath)){
                                    File file=new File(comPressPath);
                                    if(file.exists()){
                                        file.delete();
                                    }
                                }
                                // Passes the launching intent back with RESULT_OK so the caller
                                // can tell that a post was made.
                                Intent intent = getIntent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            // This line runs after both success and failure, so progress is closed
                            // and the server's msg is shown in either case.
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

    @Override
    public void onBackPressed() {
        // When the player handles the back press itself, the activity stays open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases playback each time the activity pauses, including when the camera, recorder or
        // gallery is opened.
        JCVideoPlayer.releaseAllVideos();
    }


}
