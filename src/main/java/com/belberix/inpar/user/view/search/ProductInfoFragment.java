/*
 * Shows one content item: its main image, its detail text and a paged list of comments, plus
 * controls to share it, follow or unfollow it, and post a comment or a reply. The item arrives as
 * the serialized "content" argument, and every request to the server is keyed by its id. Comment
 * pages are loaded through getData, which either replaces or extends the list shared with
 * CommentsAdapter, depending on curState. page, curState and isOver are shared by the scroll
 * listener, the auto-load callback and the success paths of posting, replying and deleting. Those
 * success paths reset the three fields and reload from the first page. openDelete stores which
 * comment is selected so that a later send goes out as a reply to it.
 */
package com.belberix.inpar.user.view.search;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Comment;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.CommentsAdapter;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.AutoLoadListener;
import com.belberix.inpar.user.widget.ScrollViewExt;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network callbacks check getActivity() before touching the UI, because a reply can arrive after
 * the screen is gone.
 */
public class ProductInfoFragment extends Fragment implements View.OnClickListener {
    public final static String TAG = ProductInfoFragment.class.getSimpleName();

    View view;
    /**
     * Deserialized from the arguments in onCreateView and read by nearly every method afterwards,
     * so it must be set before initView or getData runs.
     */
    Contents content;
    /**
     * Written by the share download thread and then read by the handler once message 1 arrives;
     * when it is null, the share thumbnail falls back to the app logo.
     */
    Bitmap bitmap;

    /**
     * The same list instance is handed to CommentsAdapter, so it is changed in place and never
     * replaced; notifyDataSetChanged then redraws the rows.
     */
    private List<Comment> _commentData = new ArrayList<>();
    ListView _commentsListView;
    private CommentsAdapter _commentsAdapter;
    private RelativeLayout _bottomLayout;
    private EditText _commentText;
    private ImageView _followImage;

    /**
     * LISTVIEW_ACTION_INIT makes the next response replace the list. LISTVIEW_ACTION_SCROLL makes
     * it append, and on failure it also makes the page number step back.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * Pages are numbered from 1. Each next-page load increments this before its request is sent,
     * and each full reload sets it back to 1.
     */
    private int page = 1;
    /**
     * Each request asks for this many comments. A response with fewer rows is taken to mean there
     * are no more pages.
     */
    private int pagesize = 10;

    int mScreenWidth;

    private ProgressDialog dialog;
    /**
     * Set once a short page arrives and checked by the scroll listener. Only a successful add,
     * reply or delete sets it back to false.
     */
    boolean isOver = false;

    PopupWindow popupWindow;

    /**
     * The next four fields are filled by openDelete. The reply request and the copy and delete
     * actions of its popup read them later.
     */
    String curCommentId;
    String curUserId;
    String curComment;
    String deleteCommentId;
    /**
     * true sends the typed text as a new top-level comment; false sends it as a reply to
     * curCommentId and curUserId.
     */
    boolean replyAll = true;

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment. The share
     * thread posts message 1 here, so the share panel opens on that thread and not on the download
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title = "";
                // Empty or null subject and detail are replaced by fixed default strings, so the
                // shared title and description are never blank.
                if (content.getSubject() != null && !"".equals(content.getSubject())) {
                    title = content.getSubject();
                } else {
                    title = "易星秀";
                }
                String description = "";
                if (content.getDetail() != null && !"".equals(content.getDetail())) {
                    description = content.getDetail();
                } else {
                    description = "图片分享";
                }

                // The share link carries the content id plus fixed query parameters.
                String shareUrl = FinalData.SHARE +
                        "?id=" + content.getCYJ_Id() + "&type=3&acccode=YOUR_SHARE_ACCCODE";

                UMImage localImage = null;
                if (bitmap == null) {
                    localImage = new UMImage(getActivity(), R.mipmap.yipailogo);
                } else {
                    localImage = new UMImage(getActivity(), bitmap);
                }

                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(title);
                web.setThumb(localImage);
                web.setDescription(description);

                // The description and thumbnail are attached as well as the web page, and the
                // panel offers five share targets, whose outcomes are reported through
                // shareListener.
                new ShareAction(getActivity()).withText(description)
                        .withMedia(localImage)
                        .withMedia(web)
                        .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(shareListener).open();
            }
        }
    };

    /**
     * Requires a Serializable "content" argument. initView runs before getData because the
     * response handler in getData uses the adapter and list view that initView creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_productinfo, container, false);
        content = (Contents) (getArguments().getSerializable("content"));

        initView();

        getData();

        return view;
    }

    private void initView() {
        // Screen width in pixels, used both for the width of the comment rows and for measuring
        // the list height after each load.
        mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        ScrollViewExt scrollView = (ScrollViewExt) view.findViewById(R.id.scrollView);
        // Reaching the bottom of the outer scroll view loads the next page. Once isOver is set,
        // further bottom hits do nothing.
        scrollView.setScrollViewListener(new ScrollViewExt.IScrollChangedListener() {
            @Override
            public void onScrolledToBottom() {
                Log.i(TAG, "onScrolledToBottom: ");
                if (!isOver) {
                    page++;
                    curState = FinalData.LISTVIEW_ACTION_SCROLL;
                    getData();
                }
            }

            @Override
            public void onScrolledToTop() {
            }
        });

        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView detail = (TextView) view.findViewById(R.id.detail);

        // Takes element 0 of the main image links, so the list needs at least one entry.
        Glide.with(getActivity())
                .load(content.getMainImageLinks().get(0))
                .into(image);
        detail.setText(content.getDetail());

        _commentsListView = (ListView) view.findViewById(R.id.lv_comment);
        _commentsListView.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
        // Rows get the screen width less the value ActivityUtil.Dp2Px returns for 45, and the
        // adapter gets this fragment as its last argument.
        _commentsAdapter = new CommentsAdapter(getActivity(), _commentData,
                mScreenWidth - ActivityUtil.Dp2Px(getActivity(), 45), this);
        _commentsListView.setAdapter(_commentsAdapter);

        _bottomLayout = (RelativeLayout) view.findViewById(R.id.rl_bottom);

        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.like).setOnClickListener(this);
        _followImage = (ImageView) view.findViewById(R.id.iv_like);
        // The like icon starts from the followed flag carried in the content. After that only
        // addFollow and cancelFollow change it, and only on success.
        if (content.isFollowed()) {
            _followImage.setImageResource(R.drawable.like_click);
        } else {
            _followImage.setImageResource(R.drawable.like_normal);
        }
        view.findViewById(R.id.comment).setOnClickListener(this);
        _commentText = (EditText) view.findViewById(R.id.et_comment);
        view.findViewById(R.id.send).setOnClickListener(this);

        final RelativeLayout rl_detail = (RelativeLayout) view.findViewById(R.id.rl_detail);
        // Hide the bottom bar while the soft keyboard takes up the screen
        rl_detail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference between the root view and rl_detail grows when the keyboard
                // resizes the layout. For example, with a root of 1920 px, rl_detail at 900 px and
                // a threshold of 990 px, the difference of 1020 hides the bottom bar; with
                // rl_detail at 1000 px it stays visible.
                int heightDiff = rl_detail.getRootView().getHeight() - rl_detail.getHeight();
                if (heightDiff > ActivityUtil.Dp2Px(getActivity(), 330)) {
                    _bottomLayout.setVisibility(View.GONE);
                    _commentText.setFocusable(true);
                } else {
                    _bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Opens a bottom popup for one comment. It records the comment, its author, its text and the
     * id to compare against, and switches the next send to reply mode.
     */
    public void openDelete(String commentId, String userId, String comment, String deleteId) {
        curCommentId = commentId;
        curUserId = userId;
        curComment = comment;
        deleteCommentId = deleteId;
        // Stays false after the popup closes, so a later send becomes a reply to this comment
        // until the comment button sets it back to true.
        replyAll = false;

        LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_delete, null);

        view.findViewById(R.id.tv_comment).setOnClickListener(btnlistener);
        view.findViewById(R.id.tv_commentall).setOnClickListener(btnlistener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);

        // The delete action is shown only when the chosen comment id equals deleteId and its
        // author is the logged-in user; otherwise the row keeps its layout visibility and gets no
        // click handler.
        if (curCommentId.equals(deleteCommentId) && curUserId.equals(UserUtil.getUserId(getActivity()))) {
            view.findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_delete).setOnClickListener(btnlistener);
        }

        popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background drawable, outside-touchable and focusable settings together let a touch
        // outside the popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(view);
        popupWindow.showAtLocation((View) this.view.findViewById(R.id.rl_detail), Gravity.BOTTOM, 0, 0);

        // Dims the whole window to 30% opacity while the popup is open. The dismiss listener
        // restores it to full, and that listener covers every way the popup closes.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.3f;
        getActivity().getWindow().setAttributes(lp);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Handles the actions inside the popup. Each branch dismisses the popup, which brings the dim
     * back to normal through the dismiss listener.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_comment:
                    // Opens the keyboard for typing a reply; reply mode was already set by
                    // openDelete.
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    popupWindow.dismiss();
                    break;
                case R.id.tv_commentall:
                    ClipboardManager cm = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the text of the selected comment, not the text in the input box.
                    cm.setText(curComment);
                    Toast.makeText(getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                    break;
                case R.id.tv_cancel:
                    popupWindow.dismiss();
                    break;
                case R.id.tv_delete:
                    // Runs while curCommentId still holds the selected comment, since
                    // deleteComment sends that id.
                    deleteComment();
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * Fetches one page of comments for this content. The list changes only on a parseable
     * response, and a failed next page gives its page number back.
     */
    private void getData() {
        // Page and page size go into the query string, for example page=3&pagesize=10; the content
        // id is sent as a form field.
        OkHttpUtils.post()
                .url(FinalData.GETCOMMENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("cyj_id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Only a failed next-page load gives its page back, so for example a
                        // failed page 3 leaves page at 2 and the next bottom hit asks for 3 again.
                        // A failed initial load keeps page as it was.
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray arrayJson = object.getJSONArray("Rows");
                            List<Comment> list = new ArrayList<Comment>();
                            for (int i = 0; i < arrayJson.length(); i++) {
                                // Each row is re-serialized to a string and parsed into a Comment
                                // with Gson.
                                list.add(gson.fromJson(arrayJson.getString(i), Comment.class));
                            }
                            // With INIT the whole list is replaced by this page; with SCROLL the
                            // page is appended. The list view height is recomputed afterwards to
                            // fit all rows inside the outer scroll view.
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                    _commentData.clear();
                                    _commentData.addAll(list);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null) {
                                        _commentData.addAll(list);
                                    }
                                    break;
                            }
                            _commentsAdapter.notifyDataSetChanged();
                            ActivityUtil.setListViewHeightBasedOnChildren(_commentsListView, mScreenWidth);

                            // With pagesize 10, a page of 7 rows sets isOver, and so does an empty
                            // page; exactly 10 rows leave it false, so one more request follows.
                            if (list == null || list.size() < pagesize) {
                                isOver = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not valid JSON or lacks "Rows" is treated like a
                            // network failure, so a next-page load also gives its page back.
                            onError(null, e, id);
                        }
                    }
                });
    }

    /**
     * Dispatches the bottom bar buttons for share, like, comment and send.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share:
                // The share image is downloaded on a new thread and the share UI is built on the
                // handler's thread, so this blocking download stays off the handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the first entry of getImageLinks, not the main image links shown on
                        // screen; without one the logo is shared.
                        bitmap = ActivityUtil.downloadFirstImage(content.getImageLinks());
                        // Message 1 is the only value the handler acts on.
                        handler.sendEmptyMessage(1);
                    }
                }).start();
                break;
            case R.id.like:
                // An empty user id from UserUtil means nobody is logged in, so the login screen
                // opens instead of a follow request.
                if ("".equals(UserUtil.getUserId(getActivity()))) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (content.isFollowed()) {
                        cancelFollow();
                    } else {
                        addFollow();
                    }
                }
                break;
            case R.id.comment:
                // The comment button switches back to commenting on the content itself and clears
                // any half-typed reply.
                replyAll = true;
                _commentText.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.send:
                if (TextUtils.isEmpty(_commentText.getText().toString())) {
                    Toast.makeText(getActivity().getApplicationContext(), "请输入评论", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress(getActivity(),"发送中");
                    // The request chosen here depends on the last popup or comment button press;
                    // the progress dialog is closed in the callbacks of the request.
                    if (replyAll) {
                        addComment();
                    } else {
                        replyComment();
                    }
                }
                break;
        }
    }

    /**
     * Follows the content for the current user. Only code "0" in the reply turns the icon on and
     * sets the followed flag, and the server's msg is shown as a toast either way.
     */
    public void addFollow() {
        OkHttpUtils.post()
                .url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        if (getActivity() == null) return; // the screen was left before the reply
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)){
                                _followImage.setImageResource(R.drawable.like_click);
                                content.setFollowed(true);
                            }
                            Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Unfollows the content for the current user. On code "0" it resets the icon and clears the
     * flag, and it toasts the server's msg in every parsed case.
     */
    public void cancelFollow() {
        OkHttpUtils.post()
                .url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        if (getActivity() == null) return; // the screen was left before the reply
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                _followImage.setImageResource(R.drawable.like_normal);
                                content.setFollowed(false);
                            }
                            Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void deleteComment() {
        // Sends curCommentId, the comment picked last in openDelete.
        OkHttpUtils.post()
                .url(FinalData.DELETECOMMENT + "?acccode=" + FinalData.Acccode)
                .addParams("id", curCommentId)
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        if (getActivity() == null) return; // the screen was left before the reply
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                // After a delete the comment list is reloaded from page 1 and
                                // replaces what was shown, so rows loaded earlier past page 1 are
                                // dropped until the user scrolls again.
                                page = 1;
                                isOver = false;
                                curState = FinalData.LISTVIEW_ACTION_INIT;
                                getData();
                            }
                            Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts the typed text as a new comment on the content. The progress dialog opened by the send
     * button is closed on both a network error and a parsed reply.
     */
    public void addComment() {
        OkHttpUtils.post()
                .url(FinalData.ADDCOMMENTS + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .addParams("Comments", _commentText.getText().toString())
                .headers(ActivityUtil.getHeaders(getActivity()))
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
                        if (getActivity() == null) return; // the screen was left before the reply
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                _commentText.setText("");
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                                // Clears the box, hides the keyboard and reloads page 1, so the
                                // new comment appears in the server's order and not at a spot
                                // chosen by the client.
                                page = 1;
                                isOver = false;
                                curState = FinalData.LISTVIEW_ACTION_INIT;
                                getData();
                            }
                            Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both the success and the JSON error branches.
                        closeProgress();
                    }
                });
    }

    /**
     * Posts the typed text as a reply to the comment and user stored by openDelete. The form
     * fields use a "reply." prefix, and the content id is sent alongside them.
     */
    public void replyComment() {
        OkHttpUtils.post()
                .url(FinalData.REPLYCOMMENTS + "?acccode=" + FinalData.Acccode)
                .addParams("reply.UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .addParams("reply.Comments", _commentText.getText().toString())
                .addParams("reply.CYJCommentId", curCommentId)
                .addParams("reply.ToUserId", curUserId)
                .headers(ActivityUtil.getHeaders(getActivity()))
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
                        if (getActivity() == null) return; // the screen was left before the reply
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                _commentText.setText("");
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                                page = 1;
                                isOver = false;
                                curState = FinalData.LISTVIEW_ACTION_INIT;
                                getData();
                            }
                            Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                        }
                        // Closes the dialog opened by the send button on both the success and the
                        // parse failure paths.
                        closeProgress();
                    }
                });
    }

    /**
     * Appends the next page when the auto-load listener fires. Unlike the scroll listener, it does
     * not check isOver.
     */
    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {
            // Moves to the next page and switches to append mode before fetching, the same steps
            // as the scroll listener.
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        }
    };

    /**
     * Creates the dialog once and reuses it for later sends, updating only its message; touches
     * outside it do not close it.
     */
    public void showProgress(Context context, String message) {
        if (!getActivity().isFinishing()) {
            if (dialog == null) {
                dialog = new ProgressDialog(getActivity());
            }
        }
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Can be called at any time, since it does nothing when no dialog exists or the dialog is
     * already hidden.
     */
    public void closeProgress(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Reports each stage of a share started from the handler with a long toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {

            Toast.makeText(getActivity().getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity().getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Opens the personal info screen for the given user id with a fixed title.
     */
    public void toUserHome(String userid){
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putString("title", "主页");
        Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
