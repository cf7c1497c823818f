package com.belberix.inpar.user.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录制视频. Records a video with the system camera into a local MP4 file and returns the file's
 * path as the "path" extra with RESULT_OK. Cancelling returns RESULT_CANCELED.
 */
public class VideoActivity extends ActivityBase {
    public static final String TAG = VideoActivity.class.getSimpleName();
    private static final int REQUEST_CODE_RECORD = 1;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the camera is already open, so only the pending path is restored.
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("path");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(getApplicationContext(), "无法录制视频", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The camera writes to EXTRA_OUTPUT; its result is not read for a location.
        String videoName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date()) + ".mp4";
        File file = new File(Environment.getExternalStorageDirectory(), videoName);
        videoPath = file.getAbsolutePath();
        Uri uri = FileProvider7.getUriForFile(this, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_CODE_RECORD);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", videoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RECORD) {
            if (resultCode == RESULT_OK && videoPath != null && new File(videoPath).length() > 0) {
                Intent intent = new Intent();
                intent.putExtra("path", videoPath);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }
}
