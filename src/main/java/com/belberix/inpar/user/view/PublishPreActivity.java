/*
 * Shows the post type chooser and opens a publish screen for the tapped row, passing the post type
 * as itemtype and a screen title in a Bundle. Every launch uses request code PUBLISH. When the
 * launched screen returns RESULT_OK, this chooser finishes as well, so a successful post closes
 * both screens.
 */
package com.belberix.inpar.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belberix.inpar.user.R;

/**
 * <p>
 * 任务描述：
 * 发现选择发表类型
 * </p>
 */
public class PublishPreActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = PublishPreActivity.class.getSimpleName();
    /**
     * Request code shared by every launch and checked in onActivityResult.
     */
    int PUBLISH = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishpre);
        initView();
    }

    private void initView() {
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ll_cos).setOnClickListener(this);
        findViewById(R.id.ll_pic).setOnClickListener(this);
        findViewById(R.id.ll_second).setOnClickListener(this);
        findViewById(R.id.ll_video).setOnClickListener(this);
        findViewById(R.id.ll_tc).setOnClickListener(this);
        findViewById(R.id.ll_daily).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A fresh Bundle per click; the video row launches without it.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.ll_cos:
                // intent is declared in this case, but its scope is the whole switch block, so
                // later cases assign it without declaring it again.
                Intent intent = new Intent(PublishPreActivity.this, PublishActivity.class);
                bundle.putInt("itemtype", 10);
                bundle.putString("title", getString(R.string.cosinfo));
                intent.putExtras(bundle);
                startActivityForResult(intent,PUBLISH);
                break;
            case R.id.ll_pic:
                intent = new Intent(PublishPreActivity.this, PublishActivity.class);
                // The pic and daily rows both send itemtype 6 and differ only in title.
                bundle.putInt("itemtype", 6);
                bundle.putString("title", getString(R.string.picinfo));
                intent.putExtras(bundle);
                startActivityForResult(intent,PUBLISH);
                break;
            case R.id.ll_second:
                intent = new Intent(PublishPreActivity.this, PublishActivity.class);
                bundle.putInt("itemtype", 7);
                bundle.putString("title", getString(R.string.secondinfo));
                intent.putExtras(bundle);
                startActivityForResult(intent,PUBLISH);
                break;
            case R.id.ll_video:
                intent = new Intent(PublishPreActivity.this, PublishVideoActivity.class);
                startActivityForResult(intent,PUBLISH);
                break;
            case R.id.ll_tc:
                intent = new Intent(PublishPreActivity.this, PublishTCActivity.class);
                // Type 1000 goes to PublishTCActivity instead of PublishActivity.
                bundle.putInt("itemtype", 1000);
                bundle.putString("title", getString(R.string.tcinfo));
                intent.putExtras(bundle);
                startActivityForResult(intent,PUBLISH);
                break;
            case R.id.ll_daily:
                intent = new Intent(PublishPreActivity.this, PublishActivity.class);
                bundle.putInt("itemtype", 6);
                bundle.putString("title", getString(R.string.dailyinfo));
                intent.putExtras(bundle);
                startActivityForResult(intent,PUBLISH);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the publish screen, leaves the chooser open.
        if (requestCode==PUBLISH&&resultCode==RESULT_OK){
            finish();
        }
    }
}
