/*
 * Shows one topic reply, passed in as the "reply" extra, with its author, title, text and images.
 * It keeps a paged list of comments, lets the user mark the reply as a favorite, follow its
 * author, upvote it, share it, and post a comment or a reply to one comment. onCreate reads the
 * extra before initView, because initView and every later request read `content` at once. getData
 * loads the comments, driven by the shared fields page, curState and isOver, which the scroll
 * listener and the post callbacks change before calling it. replyAll, set by openDelete and by the
 * comment button, decides whether send posts a top-level comment or a reply to the comment stored
 * in curCommentId.
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.belberix.inpar.user.bean.tc.TCComment;
import com.belberix.inpar.user.bean.tc.TCReplyInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.ImageAdapter;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.AutoLoadListener;
import com.belberix.inpar.user.widget.MyLinearLayoutForListView;
import com.belberix.inpar.user.widget.ScrollViewExt;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity评论详情页
 */
public class TCReplyDetailActivity extends ActivityBase implements View.OnClickListener {
    /**
     * Log tag for every message this activity writes.
     */
    public static final String TAG = TCReplyDetailActivity.class.getSimpleName();

    /**
     * Backing list handed to the adapter in initView. getData clears or appends to this same
     * instance and then calls notifyDataSetChanged, so assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<TCComment> _commentData = new ArrayList<>();
    /**
     * Built with the content width and this activity, and notified after each load and after a
     * comment upvote succeeds.
     */
    private TCCommentsAdapter _commentsAdapter;
    /**
     * Shows the favorite state: collect_click when content.isFavorite() is true, collect
     * otherwise. It changes only when the server answers code "0".
     */
    private ImageView _favorImage;
    private TextView _favorUserText;
    /**
     * Comment list placed inside the ScrollViewExt; its height is recomputed from its children
     * after every load so that all rows show.
     */
    ListView _commentsListView;
    /**
     * Shows the upvote state of the reply: vote when content.isUpVote() is true, unvote otherwise.
     */
    private ImageView _followImage;
    /**
     * Bottom bar with the share, like and comment buttons; the layout listener hides it while the
     * soft keyboard takes more than 200 dp of the screen.
     */
    private RelativeLayout _bottomLayout;

    /**
     * The reply being shown. The favor, follow and upvote callbacks write their new state back
     * into it, so the next click reads the current state to choose between add and cancel.
     */
    TCReplyInfo content;
    /**
     * Display width in pixels, read once in initView and used for the adapter's text width and for
     * sizing the comment list.
     */
    int mScreenWidth;

    private EditText _commentText;

    // 1: refresh, 3: load more
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * Page numbers start at 1 and are sent in the query string with pagesize. A scroll to the
     * bottom adds 1 to page before the request, and a failed scroll request takes it back.
     */
    private int page = 1, pagesize = 10;
    /**
     * A new popup is built on each openDelete call; btnlistener always dismisses the one held
     * here.
     */
    PopupWindow popupWindow;
    /**
     * isOver stops further load-more requests once a page comes back with fewer than pagesize rows.
     * With 23 comments the pages hold 10, 10 and 3 rows, and the third page sets it. It is cleared
     * only after a comment or reply posts successfully, when the list reloads from page 1.
     */
    private boolean isOver = false;

    /**
     * True means send posts a top-level comment with addComment. openDelete sets it to false, and
     * send then calls replyComment for curCommentId. Only the comment button sets it back to true.
     */
    boolean replyAll = true;

    /**
     * Author of the comment picked in openDelete, sent as reply.ToUserId.
     */
    String curUserId;
    /**
     * Id of the comment picked in openDelete, sent as reply.ParentCommentId.
     */
    String curCommentId;
    /**
     * Text of the picked comment, copied to the clipboard by the tv_commentall row.
     */
    String curComment;
    String deleteCommentId;

    String title;
    /**
     * Written by the worker thread that share starts and read by the handler on the main thread
     * once message 1 arrives. When it is null the share uses the app logo as its thumbnail.
     */
    Bitmap bitmap;

    /**
     * The extras must carry a TCReplyInfo under "reply". Without it getExtras() or the cast fails
     * here, and a null `content` would fail in initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcreplydetail);

        content = (TCReplyInfo) getIntent().getExtras().getSerializable("reply");
        initView();
        // First load: curState starts at LISTVIEW_ACTION_INIT and page at 1, so the response
        // replaces the empty list.
        getData();

    }

    private void initView() {
        // Display.getWidth() gives the width in pixels of the default display.
        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

        ScrollViewExt scrollView = (ScrollViewExt) findViewById(R.id.scrollView);
        // The only trigger for load-more. Each bottom reach asks for the next page until isOver is
        // set.
        scrollView.setScrollViewListener(new ScrollViewExt.IScrollChangedListener() {
            @Override
            public void onScrolledToBottom() {
                Log.i(TAG, "onScrolledToBottom: ");
                // Page is raised before getData reads it. For example, with page 1 loaded,
                // reaching the bottom requests page 2. If that request fails, onError lowers page
                // back to 1.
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

        // The image strip is bound only when the reply has at least one image. With none, lv_image
        // keeps whatever the layout gives it.
        if (content.getImgsList() != null && content.getImgsList().size() > 0) {
            MyLinearLayoutForListView _imageListView = (MyLinearLayoutForListView) findViewById(R.id.lv_image);
            _imageListView.setAdapter(new ImageAdapter(this, content.getImgsList()));
            _imageListView.setOnItemClickListener(new MyLinearLayoutForListView.OnItemClickListener() {
                @Override
                public void onItemClicked(View v, Object obj, int position) {
                    Intent intent = new Intent(TCReplyDetailActivity.this, PicDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole image list goes to PicDetailActivity with the tapped position, so
                    // the detail screen can open at that image. The cast needs the list object to
                    // be serializable.
                    bundle.putSerializable("path", (Serializable) content.getImgsList());
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        _favorImage = (ImageView) findViewById(R.id.favor);
        // Initial icons and labels come from the flags in `content`. Later clicks change them only
        // through the request callbacks.
        if (content.isFavorite()) {
            _favorImage.setImageResource(R.drawable.collect_click);
        } else {
            _favorImage.setImageResource(R.drawable.collect);
        }
        _favorImage.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);

        TextView username = (TextView) findViewById(R.id.username);
        TextView createtime = (TextView) findViewById(R.id.createtime);
        TextView subject = (TextView) findViewById(R.id.tctitle);
        TextView detail = (TextView) findViewById(R.id.detail);

        username.setText(content.getUserName());
        createtime.setText(content.getCreatedTime());
        subject.setText(content.getTitle());
        detail.setText(content.getContent());
        CircleImageView iv_head = (CircleImageView) findViewById(R.id.iv_head);
        // An empty or null avatar URL falls back to the bundled head drawable instead of calling
        // Glide.
        if (!TextUtils.isEmpty(content.getUserAvatar())) {
            Glide.with(this).load(content.getUserAvatar()).into(iv_head);
        } else {
            iv_head.setImageResource(R.drawable.head);
        }

        iv_head.setOnClickListener(this);

        _favorUserText = (TextView) findViewById(R.id.userfavor);
        if (content.isUserFollowed()) {
            _favorUserText.setText(getString(R.string.hasfavor));
        } else {
            _favorUserText.setText(getString(R.string.addfavor));
        }
        _favorUserText.setOnClickListener(this);

        _commentsListView = (ListView) findViewById(R.id.lv_comment);
        _commentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter gets the screen width minus 61 dp for laying out comment text. For example,
        // on a 1080 px screen where 61 dp comes to 183 px, it gets 897 px. Passing `this` lets the
        // adapter reach this activity.
        _commentsAdapter = new TCCommentsAdapter(this, _commentData, mScreenWidth - ActivityUtil.Dp2Px(this, 61), this);
        _commentsListView.setAdapter(_commentsAdapter);

        _bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);

        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);

        // Despite its name, this image shows the upvote state, and addUpvote updates it.
        _followImage = (ImageView) findViewById(R.id.iv_like);
        if (content.isUpVote()) {
            _followImage.setImageResource(R.drawable.vote);
        } else {
            _followImage.setImageResource(R.drawable.unvote);
        }

        findViewById(R.id.comment).setOnClickListener(this);
        _commentText = (EditText) findViewById(R.id.et_comment);
        findViewById(R.id.send).setOnClickListener(this);

        RelativeLayout rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
        // Detects the soft keyboard from layout sizes. The listener runs on every layout pass, so
        // the bar hides when the keyboard opens and shows again when it closes.
        rl_detail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference is the root view height minus the detail area height. For
                // example, with a 1920 px root and rl_detail shrunk to 1100 px, 820 px exceeds 200
                // dp (600 px at density 3), so the bar is hidden.
                int heightDiff = rl_detail.getRootView().getHeight() - rl_detail.getHeight();
                if (heightDiff > ActivityUtil.Dp2Px(TCReplyDetailActivity.this, 200)) { // if more than 200 dp, its probably a keyboard...
                    _bottomLayout.setVisibility(View.GONE);
                    _commentText.setFocusable(true);
                } else {
                    _bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Public entry point that stores the picked comment as the reply target and switches send into
     * reply mode. It then shows a bottom popup with reply, copy and cancel rows and dims the
     * window to 0.3 alpha. The dim stays until the popup is dismissed, whichever row or outside
     * touch dismisses it.
     */
    public void openDelete(String commentId, String userId, String comment, String deleteId) {
        this.curCommentId = commentId;
        this.curUserId = userId;
        this.curComment = comment;
        deleteCommentId = deleteId;
        replyAll = false;

        // Inflated with no parent, since the popup window hosts the view.
        LinearLayout root = (LinearLayout) LayoutInflater.from(TCReplyDetailActivity.this).inflate(R.layout.view_delete, null);
        root.findViewById(R.id.tv_comment).setOnClickListener(btnlistener);
        root.findViewById(R.id.tv_commentall).setOnClickListener(btnlistener);
        root.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);

        popupWindow = new PopupWindow();
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the popup, or the back key, dismiss it, which also runs the dismiss listener.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(root);

        // Anchored to the detail layout at the bottom edge with no offset, so it slides up over
        // the bottom bar.
        popupWindow.showAtLocation((View) findViewById(R.id.rl_detail), Gravity.BOTTOM, 0, 0);

        // Dims the whole activity window while the popup is open; the dismiss listener below sets
        // alpha back to 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
        // restore the window alpha when the popup closes
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Posts page and pagesize in the query and the topic id and user id as form fields. It reads
     * the "Rows" array of the JSON response and turns each row into a TCComment with Gson. In INIT
     * mode the rows replace the list, and in SCROLL mode they are appended. For example, with
     * pages of 10 and 4 rows the list ends at 14 and isOver is set after the second page.
     */
    private void getData() {
        OkHttpUtils.post().url(FinalData.GETTCCOMMENT + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("condition.SubTopicId", content.getId())
                .addParams("condition.UserId", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed page is asked for again on the next scroll to the bottom.
                if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                    page--;
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                Gson gson = new Gson();
                try {
                    // If the body isn't JSON or has no "Rows" array, the JSONException is only
                    // printed, and the list, page and isOver stay as they were.
                    JSONArray array = new JSONObject(response).getJSONArray("Rows");
                    List<TCComment> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(gson.fromJson(array.getString(i), TCComment.class));
                    }
                    // A curState that matches neither case leaves the list untouched, though the
                    // adapter is still notified and the height recomputed.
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
                    // Needed because a ListView inside a scroll view doesn't measure its full
                    // height on its own. Without this, newly added rows stay clipped.
                    ActivityUtil.setListViewHeightBasedOnChildren(_commentsListView, mScreenWidth);
                    if (list == null || list.size() < pagesize) {
                        isOver = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {
        @Override
        public void execute() {
        }
    };

    /**
     * One handler for the views registered in initView, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.favor:
                // An empty user id is treated as not logged in. The click opens LoginActivity and
                // the action is not run or retried afterwards.
                if ("".equals(UserUtil.getUserId(this))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // The current flag in `content` decides the direction, so repeated taps
                    // alternate between add and cancel once each request succeeds.
                    if (content.isFavorite()) {
                        cancelFavor();
                    } else {
                        addFavor();
                    }
                }

                break;
            case R.id.iv_head:
                // Opens the profile of the reply's author, not of the logged-in user.
                toUserHome(content.getUserId());
                break;
            case R.id.userfavor:
                if ("".equals(UserUtil.getUserId(this))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (content.isUserFollowed()) {
                        cancelUserFollow();
                    } else {
                        addUserFollow();
                    }
                }
                break;
            case R.id.send:
                // An empty input is refused with a toast before any request. TextUtils.isEmpty
                // checks only the length, so text made only of spaces is sent.
                if (TextUtils.isEmpty(_commentText.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "请输入评论", Toast.LENGTH_SHORT).show();
                } else {
                    // The progress dialog opened here is closed in both callbacks of addComment
                    // and replyComment.
                    showProgress(this, "发送中");
                    if (replyAll) {
                        addComment();
                    } else {
                        replyComment();
                    }
                }
                break;
            case R.id.share:
                // The first image is downloaded on a new thread, since Android forbids network
                // work on the main thread. Message 1 then moves the share dialog back to the
                // handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = ActivityUtil.downloadFirstImage(content.getImgsList());
                        handler.sendEmptyMessage(1);
                    }
                }).start();
                break;
            case R.id.comment:
                // Switches back to a top-level comment, clears any reply text and toggles the
                // keyboard for typing.
                replyAll = true;
                _commentText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.like:
                if ("".equals(UserUtil.getUserId(this))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Upvoting only goes one way here: once content.isUpVote() is true, the click
                    // does nothing.
                    if (!content.isUpVote()) {
                        addUpvote();
                    }
                }
                break;
        }
    }

    /**
     * Created in a field initializer while the activity is constructed, so it is bound to the main
     * thread's looper, where its messages are handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1, sent after the image download, builds and opens the share panel.
            if (msg.what == 1) {
                // 1大标题,2是描述,3图片
                String title = "易星秀";
                // A null or empty title falls back to the default share title; the description
                // below falls back the same way.
                if (content.getTitle() != null && !"".equals(content.getTitle())) {
                    title = content.getTitle();
                }
                String detail = "图片分享";
                if (content.getContent() != null && !"".equals(content.getContent())) {
                    detail = content.getContent();
                }
                // The shared link is built from FinalData.SHARE with the reply id and type=3.
                String shareUrl = FinalData.SHARE + "?id=" + content.getId() + "&type=3&acccode=YOUR_ACCCODE";
                UMImage thumb = null;
                // With no downloaded bitmap (no images, or a failed download) the thumbnail is the
                // app logo from mipmap.
                if (bitmap == null) {
                    thumb = new UMImage(TCReplyDetailActivity.this, R.mipmap.yipailogo);
                } else {
                    thumb = new UMImage(TCReplyDetailActivity.this, bitmap);
                }

                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(title);//标题
                web.setThumb(thumb);  //缩略图
                web.setDescription(detail);//描述
                // The panel offers five platforms and sends the text, the thumbnail and the web
                // card together; each outcome is reported through shareListener.
                new ShareAction(TCReplyDetailActivity.this).withText(detail).withMedia(thumb).withMedia(web)
                        .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                                SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).open();
            }
        }
    };

    /**
     * Handles the popup rows. Reply opens the keyboard, and since openDelete already set replyAll
     * to false, the next send becomes a reply. Copy puts curComment on the clipboard. Cancel only
     * closes the popup. Every row dismisses the popup, which restores the window alpha.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_comment:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    popupWindow.dismiss();
                    break;
                case R.id.tv_commentall:
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Uses the clipboard in android.content, whose setText stores plain text.
                    cm.setText(curComment);
                    Toast.makeText(TCReplyDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                    break;
                case R.id.tv_cancel:
                    popupWindow.dismiss();
                    break;
            }
        }
    };


    /**
     * Adds the reply to the user's favorites with FavoriteType "2". Only a response code of "0"
     * updates the icon and `content`. The server's msg is toasted in every parsed case. A network
     * error is ignored without a message.
     */
    public void addFavor() {
        OkHttpUtils.post().url(FinalData.TCADDFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("item.UserId", UserUtil.getUserId(this))
                .addParams("item.CYJ_Id", content.getId())
                .addParams("item.FavoriteType", "2")
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _favorImage.setImageResource(R.drawable.collect_click);
                        content.setFavorite(true);
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 取消收藏
    public void cancelFavor() {
        // Removes the favorite with the same fields as addFavor. Success resets the icon and the
        // favorite flag, and a network error is only logged.
        OkHttpUtils.post().url(FinalData.TCCANCELFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("item.UserId", UserUtil.getUserId(this))
                .addParams("item.CYJ_Id", content.getId())
                .addParams("item.FavoriteType", "2")
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _favorImage.setImageResource(R.drawable.collect);
                        content.setFavorite(false);
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Public; `position` is an index into _commentData. The comment id is read when the request is
     * built, and on success the callback sets the flag on the item found at that same index and
     * refreshes the adapter.
     */
    public void addCommentVote(final int position) {
        OkHttpUtils.post().url(FinalData.COMMENTUPVOTE + "?acccode=" + FinalData.Acccode)
                .addParams("userId", UserUtil.getUserId(this))
                .addParams("commentsId", _commentData.get(position).getId())
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _commentData.get(position).setUpVote(true);
                        _commentsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Upvotes the reply itself. Success sets the vote icon and content.setUpVote(true), which
     * makes later like clicks do nothing.
     */
    public void addUpvote() {
        OkHttpUtils.post().url(FinalData.TCUPVATE + "?acccode=" + FinalData.Acccode)
                .addParams("userId", UserUtil.getUserId(this))
                .addParams("subTopicId", content.getId())
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {

                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _followImage.setImageResource(R.drawable.vote);
                        content.setUpVote(true);
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 关注
    public void addUserFollow() {
        // Follows the reply's author on behalf of the current user. Success changes the label to
        // the followed text and records it in `content`.
        OkHttpUtils.post().url(FinalData.ADDUSERFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("item.UserId", UserUtil.getUserId(this))
                .addParams("item.FollowUserId", content.getUserId())
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {

                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _favorUserText.setText(getString(R.string.hasfavor));
                        content.setUserFollowed(true);
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 取消关注
    public void cancelUserFollow() {
        // Reverse of addUserFollow with the same fields. Success restores the follow label and
        // clears the flag, and a network error is only logged.
        OkHttpUtils.post().url(FinalData.CANCELUSERFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("item.UserId", UserUtil.getUserId(this))
                .addParams("item.FollowUserId", content.getUserId())
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _favorUserText.setText(getString(R.string.addfavor));
                        content.setUserFollowed(false);
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the input text as a top-level comment on this reply. A "0" code clears the input,
     * hides the keyboard and reloads the comments from page 1. The progress dialog closes on every
     * path.
     */
    public void addComment() {
        OkHttpUtils.post().url(FinalData.ADDTCCOMMENTS + "?acccode=" + FinalData.Acccode)
                .addParams("comments.UserId", UserUtil.getUserId(this))
                .addParams("comments.SubTopicId", content.getId())
                .addParams("comments.Content", _commentText.getText().toString())
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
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
                        _commentText.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘

                        // After a successful post, paging is reset to page 1 in replace mode with
                        // isOver cleared. That reloads the list from the top so the new comment
                        // appears. The same reset follows a successful reply.
                        page = 1;
                        isOver = false;
                        curState = FinalData.LISTVIEW_ACTION_INIT;
                        getData();
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                }
                // Runs after a success, a non-zero code or a JSON error, so the dialog from
                // onClick never stays open.
                closeProgress();
            }
        });
    }

    /**
     * Posts the input as a reply to curCommentId, addressed to curUserId, both set by the last
     * openDelete call. A success resets and reloads exactly as addComment does, and the progress
     * dialog closes on every path.
     */
    public void replyComment() {
        OkHttpUtils.post().url(FinalData.REPLYTCCOMMENTS + "?acccode=" + FinalData.Acccode)
                .addParams("reply.UserId", UserUtil.getUserId(this))
                .addParams("reply.SubTopicId", content.getId())
                .addParams("reply.Content", _commentText.getText().toString())
                .addParams("reply.ParentCommentId", curCommentId)
                .addParams("reply.ToUserId", curUserId)
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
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
                        _commentText.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘

                        page = 1;
                        isOver = false;
                        curState = FinalData.LISTVIEW_ACTION_INIT;
                        getData();
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
                }
                closeProgress();
            }
        });
    }

    /**
     * Opens PersonalInfoActivity for the given user id, with a fixed title extra.
     */
    public void toUserHome(String userid) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putString("title", "主页");
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    ///////////////////////////////////分享
    private UMShareListener shareListener = new UMShareListener() {
        // Toasts once per share stage: start, success, error and cancel. Nothing else in the
        // activity changes.
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };


}
