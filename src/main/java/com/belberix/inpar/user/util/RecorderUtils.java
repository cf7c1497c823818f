/*
 * Keeps one current audio path. Recording always writes to a fixed recorder.m4a in the cache
 * directory and makes it current only when stop() succeeds; setOutputFilePath makes a picked file
 * current instead. Playback and upload both use the current path, and mediaRecorder and
 * mediaPlayer are non-null only while recording or playing. A main-thread Handler polls the player
 * every 100 ms to move the progress bar, and both the completion listener and stopPlay remove that
 * poll. Starting to record or picking a file first stops playback and any running recording.
 */
package com.belberix.inpar.user.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;

/**
 * The audio of a post: records it (MediaRecorder, AAC in an .m4a file) or takes a picked file,
 * plays it back with a progress bar, and uploads it. Only one audio is current at a time.
 */
public class RecorderUtils {
    private static final String TAG = "RecorderUtils";

    private Context context;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    // 录音文件
    private String recordPath;
    // 当前音频，没有时为null
    private String filePath;

    private Handler handler = new Handler(Looper.getMainLooper());
    // 播放进度，CircleProgressBar也是ProgressBar
    private ProgressBar progressBar;

    public RecorderUtils(Context context) {
        this.context = context;
        // Each recording overwrites this same file, so a new recording discards the previous one.
        recordPath = new File(context.getCacheDir(), "recorder.m4a").getAbsolutePath();
    }

    // 开始录音，替换当前音频
    public void start() {
        stopPlay();
        stop();
        // Cleared after stop(), which would otherwise make the earlier recording current, so a
        // failed start leaves no audio.
        filePath = null;
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(recordPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start: " + e.getMessage());
            // Releasing frees the microphone; filePath stays null, so play and upload see no
            // audio.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    // 停止录音，没有在录音时不做处理
    public void stop() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
            filePath = recordPath;
        } catch (RuntimeException e) {
            // Thrown when nothing was recorded (released too quickly); the file is unusable.
            Log.e(TAG, "stop: " + e.getMessage());
            // filePath is left unchanged here, so after start() it stays null.
            new File(recordPath).delete();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }

    // 使用选择的本地音频
    public void setOutputFilePath(String path) {
        stopPlay();
        stop();
        // The path is not checked here: upload skips it if the file is missing, and play logs the
        // prepare error.
        filePath = path;
    }

    public void play(ProgressBar progressBar) {
        // The bar is kept after playback, so later setProgress and stopPlay calls update the last
        // bar passed in.
        this.progressBar = progressBar;
        startPlay(null);
    }

    // 播放并显示时长，例如5秒显示为5"
    public void play(CircleProgressBar circleProgressBar, TextView durationText) {
        this.progressBar = circleProgressBar;
        startPlay(durationText);
    }

    private void startPlay(TextView durationText) {
        // Stopping first keeps at most one player alive.
        stopPlay();
        if (filePath == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG, "play: " + e.getMessage());
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        final int duration = mediaPlayer.getDuration();
        if (durationText != null) {
            // Duration is in milliseconds and is rounded to the nearest second: 4499 ms gives 4,
            // and 4500 ms gives 5.
            durationText.setText((duration + 500) / 1000 + "\"");
        }
        setProgress(duration, 0);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Removed before release, so no queued poll reads the released player.
                handler.removeCallbacks(progressRunnable);
                setProgress(duration, duration);
                mp.release();
                // Nulling the field ends the polling runnable and makes stopPlay a no-op.
                mediaPlayer = null;
            }
        });
        mediaPlayer.start();
        handler.post(progressRunnable);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                setProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    private void setProgress(int max, int progress) {
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    // 停止播放，没有在播放时不做处理
    public void stopPlay() {
        // Removed even when no player exists, so a stray poll cannot outlive playback.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if (progressBar != null) {
            // Only the progress is reset; max keeps the last duration.
            progressBar.setProgress(0);
        }
    }

    /**
     * Uploads the current audio to fileUpload.ashx (method audio.upload, file part "audio"); the
     * response's "msg" is its URL. Without an audio the callback gets "" at once.
     */
    public void upload(StringCallback callback) {
        // The empty reply arrives synchronously, on the caller's thread, with id 0.
        if (filePath == null || !new File(filePath).exists()) {
            callback.onResponse("", 0);
            return;
        }
        File file = new File(filePath);
        // UserId is "" when logged out; each of the three timeouts is 1800000 ms, which is 30
        // minutes.
        OkHttpUtils.post()
                .url(FinalData.UPLOADIMG + "?method=audio.upload&acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(context))
                .addFile("audio", file.getName(), file)
                .headers(ActivityUtil.getHeaders(context))
                .build()
                .connTimeOut(1800000)
                .readTimeOut(1800000)
                .writeTimeOut(1800000)
                .execute(callback);
    }
}
