/*
 * Personal tab that reads the stored profile through UserUtil on every resume and routes taps on
 * its seven entries to the matching screens. An empty user id is treated as the logged-out state:
 * showUser then shows a login prompt and the default avatar, and onClick stops before its switch.
 * The brief entry is the only one started for a result, and its returned text updates the brief
 * line directly.
 */
package com.belberix.inpar.user.view.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.login.LoginActivity;

/**
 * Personal tab: the logged-in user's avatar, name and brief as UserUtil stores them, and entries
 * to the own page, messages, own posts, brief, password and phone screens. While logged out every entry opens LoginActivity instead.
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code for EditBriefActivity. onActivityResult checks it before reading the brief
     * extra.
     */
    private static final int REQUEST_BRIEF = 1;
    /**
     * Root view inflated in onCreateView. initView looks up all widgets from it, so it must run
     * after inflation.
     */
    private View view;
    private ImageView _headImage;
    private TextView _nameText;
    private TextView _briefText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_personal, container, false);
        initView();
        return view;
    }

    private void initView() {
        _headImage = (ImageView) view.findViewById(R.id.iv_head);
        _nameText = (TextView) view.findViewById(R.id.tv_name);
        _briefText = (TextView) view.findViewById(R.id.tv_brief);
        view.findViewById(R.id.ll_user).setOnClickListener(this);
        view.findViewById(R.id.ll_home).setOnClickListener(this);
        view.findViewById(R.id.ll_message).setOnClickListener(this);
        view.findViewById(R.id.ll_publish).setOnClickListener(this);
        view.findViewById(R.id.ll_brief).setOnClickListener(this);
        view.findViewById(R.id.ll_password).setOnClickListener(this);
        view.findViewById(R.id.ll_phone).setOnClickListener(this);
    }

    /**
     * Runs on every resume, so a login or profile change made in another screen shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    private void showUser() {
        // When logged out, every field is reset, so values shown for an earlier login are
        // replaced.
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            _nameText.setText("点击登录");
            _briefText.setText("");
            _headImage.setImageResource(R.drawable.head);
            return;
        }
        String name = UserUtil.getNickname(getActivity());
        // A logged-in user without a nickname sees a placeholder instead of an empty line.
        _nameText.setText(TextUtils.isEmpty(name) ? "暂无昵称" : name);
        showBrief(UserUtil.getBrief(getActivity()));
        showHead(UserUtil.getUserHead(getActivity()));
    }

    /**
     * An empty URL falls back to the bundled head image rather than leaving the previous picture
     * in place.
     */
    private void showHead(String head) {
        if (!TextUtils.isEmpty(head)) {
            Glide.with(this).load(head).into(_headImage);
        } else {
            _headImage.setImageResource(R.drawable.head);
        }
    }

    /**
     * Used both by showUser and for the EditBriefActivity result; empty or null text shows the
     * placeholder.
     */
    private void showBrief(String brief) {
        if (!TextUtils.isEmpty(brief)) {
            _briefText.setText(brief);
        } else {
            _briefText.setText("暂无简介");
        }
    }

    @Override
    public void onClick(View v) {
        // Logged out: every entry leads to the login screen.
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_user:
            case R.id.ll_home:
                // Without a "userid" extra PersonalInfoActivity shows the logged-in user's own page.
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
                break;
            case R.id.ll_message:
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            case R.id.ll_publish:
                // Own posts are selected by passing the logged-in user id as the userid extra.
                intent = new Intent(getActivity(), PublishListActivity.class);
                intent.putExtra("userid", UserUtil.getUserId(getActivity()));
                startActivity(intent);
                break;
            case R.id.ll_brief:
                intent = new Intent(getActivity(), EditBriefActivity.class);
                // The current brief is passed in so the editor starts with it.
                intent.putExtra("brief", UserUtil.getBrief(getActivity()));
                startActivityForResult(intent, REQUEST_BRIEF);
                break;
            case R.id.ll_password:
                startActivity(new Intent(getActivity(), ChangePwdActivity.class));
                break;
            case R.id.ll_phone:
                startActivity(new Intent(getActivity(), PhoneActivity.class));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EditBriefActivity returns the saved brief in the "brief" extra.
        if (requestCode == REQUEST_BRIEF && resultCode == Activity.RESULT_OK && data != null) {
            // Only the brief line is updated here. onResume runs afterwards and redraws every
            // field from UserUtil.
            showBrief(data.getStringExtra("brief"));
        }
    }
}
