/*
 * Dialog that records audio while the circular progress view is held and stops on release. It can
 * then play back, reset, confirm or upload the recording, and all audio work is delegated to one
 * RecorderUtils. A background thread counts seconds down from 50 and posts to a Handler, which
 * draws elapsed time on the progress bar. The touch listener and that thread share the isStop flag
 * and the maxDuration counter. On confirm, recording stops, the dialog closes and the owning
 * PublishActivity is told to show its media layout.
 */
package com.belberix.inpar.user.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.view.PublishActivity;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderDialog extends Dialog implements View.OnClickListener{
    private ImageView playImg;
    private TextView hintTV;
    private TextView audio_duration;
    private CircleProgressBar line_progress;
    private ImageView resetImg;
    private ImageView okImg;
    PublishActivity publishActivity;
    private RecorderUtils recorderUtils;

    /**
     * Creates a single RecorderUtils tied to the activity, used for every recording made while
     * this dialog lives. Turning off outside-touch cancel leaves the close icon and the confirm
     * button as the only ways to close it.
     */
    public RecorderDialog(final PublishActivity publishActivity) {
        super(publishActivity);
        this.publishActivity=publishActivity;
        setContentView(R.layout.dialog_audio);
        playImg= (ImageView) findViewById(R.id.playImg);
        hintTV= (TextView) findViewById(R.id.hintTV);
        audio_duration= (TextView) findViewById(R.id.audio_duration);
        line_progress= (CircleProgressBar) findViewById(R.id.line_progress);
        resetImg= (ImageView) findViewById(R.id.resetImg);
        findViewById(R.id.close_img).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        okImg= (ImageView) findViewById(R.id.okImg);
        recorderUtils=new RecorderUtils(publishActivity);
        resetImg.setOnClickListener(this);
        okImg.setOnClickListener(this);
        playImg.setOnClickListener(this);
        hintTV.setText("按住录音");
        playImg.setVisibility(View.GONE);
        line_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts recording and a new countdown thread. isStop is cleared first, so
                // the new thread's loop runs.
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    recorderUtils.start();
                    isStop=false;
                    startProgress();
                    Log.e("recorderUtils","开始");
                    hintTV.setText("按住录音");
                    playImg.setVisibility(View.GONE);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    // Setting isStop lets the countdown thread leave its loop at its next check,
                    // within one one-second sleep.
                    isStop=true;
                    recorderUtils.stop();
                    hintTV.setText("点击播放");
                    playImg.setVisibility(View.VISIBLE);
                    Log.e("recorderUtils","停止");
                }
                // Returning true consumes the press, which keeps the later release event coming to
                // this listener.
                return true;
            }
        });
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    public void dismiss() {
        // Closing also stops playback and resets progress, hint, play button and duration text, so
        // reopening shows the initial state.
        super.dismiss();
        line_progress.setProgress(0);
        recorderUtils.stopPlay();
        hintTV.setText("按住录音");
        playImg.setVisibility(View.GONE);
        audio_duration.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.resetImg:
                // Reset stops recording and playback and clears all progress and duration display.
                recorderUtils.stop();
                line_progress.setProgress(0);
                hintTV.setText("按住录音");
                playImg.setVisibility(View.GONE);
                audio_duration.setText("");
                recorderUtils.stopPlay();
                line_progress.setProgress(0);
                break;
            case R.id.playImg:
                recorderUtils.play(line_progress,audio_duration);
                break;
            case R.id.okImg:

                // Recording is stopped before the dialog closes, so the activity sees a finished
                // recording.
                recorderUtils.stop();
                dismiss();
                publishActivity.showMediaLayout();
                //完成并返回
                break;

        }
    }
    private boolean isUpload=false;
    /**
     * isUpload ignores calls made while an upload is running, and those ignored calls never get a
     * callback. The flag is cleared on both error and response so a later call can run.
     */
    public void upload(final UploadCallBack callBack){
        if(!isUpload){
            isUpload=true;
            recorderUtils.upload(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    Log.e("recorderUtils",String.valueOf(e.getMessage()));
                    isUpload=false;
                    if(callBack!=null){
                        callBack.upload(null);
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    isUpload=false;
                    // An empty body gives "" to the callback. If the callback is null, the empty
                    // body goes to the JSON branch, the parse fails and the catch has nothing to
                    // notify.
                    if(response.equals("") && callBack!=null){
                        callBack.upload("");
                    }else{
                        Log.e("recorderUtils",response);
                        try {
                            JSONObject object=new JSONObject(response);
                            if(callBack!=null){
                                // Only code "0" yields msg as the link. {"code":"0","msg":"a"}
                                // gives "a", and {"code":"1"} gives null. A "0" reply without msg
                                // makes getString throw, so the catch passes null.
                                callBack.upload("0".equals(object.optString("code")) ? object.getString("msg") : null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(callBack!=null){
                                callBack.upload(null);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Counts down from 50 on the worker thread and is read on the handler's thread. Elapsed
     * seconds are shown as 50 minus this value.
     */
    private int maxDuration;
    private boolean isStop=false;
    /**
     * Created with no explicit Looper, so it binds to the thread that builds the dialog, and
     * progress updates run there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                case 999:
                    // After three loop passes maxDuration is 47, so the bar shows 3 of 50. This
                    // code does not stop the count at 50, so holding longer keeps raising the
                    // value past the bar's max.
                    line_progress.setProgress(50-maxDuration);
                    break;
            }
        }
    };
    /**
     * Each press resets maxDuration to 50 and starts a fresh thread. An older thread ends only
     * once isStop is true.
     */
    private void startProgress() {
        maxDuration=50;
        line_progress.setMax(maxDuration);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!isStop){
                    handler.sendEmptyMessage(999);
                    maxDuration--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Gives callers the same RecorderUtils this dialog records with, so they work on the same
     * recording.
     */
    public RecorderUtils getRecorderUtils() {
        return recorderUtils;
    }

    /** Gets the audio link, "" when nothing was recorded, or null when the upload failed. */
    public  interface  UploadCallBack{
        public void upload(String audioLink);
    }
}
