/*
 * Shows one content item passed in the intent extra "content": a video player or a tappable image
 * list, an audio track that starts on its own, author details, tags, follower avatars and a paged
 * comment list fetched from the server. Buttons for favourite, like and following the author each
 * POST a request, and only when the reply's code is "0" do they flip the matching flag on content
 * and its icon or text, so the next tap picks the opposite request. Comment paging lives in page,
 * curState and isOver: scrolling to the bottom raises page and appends, while a successful add,
 * reply or delete resets to page 1 and replaces the list. A long press menu from openDelete stores
 * the chosen comment, which replyComment and deleteComment later read. The MediaPlayer is created
 * lazily by playSound, paused and resumed with the activity and released in onDestroy.
 */
package com.belberix.inpar.user.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.belberix.inpar.user.bean.home.Comment;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.home.HeadsAdapter;
import com.belberix.inpar.user.view.home.TagsAdapter;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.AutoLoadListener;
import com.belberix.inpar.user.widget.MyLinearLayoutForListView;
import com.belberix.inpar.user.widget.ScrollViewExt;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for most views wired in initView and is also handed to
 * CommentsAdapter as its last constructor argument; popup buttons go to btnlistener instead.
 */
public class DetailActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = DetailActivity.class.getSimpleName();
    private ImageView _favorImage;
    private ImageView _followImage;
    private EditText _commentText;
    private RelativeLayout _bottomLayout;
    private TextView _linkText;
    private TextView _favorUserText;
    /**
     * Reassigned in initView to content.getFollowerAvatars(); addFollow and cancelFollow edit this
     * list and then notify headsAdapter, which was built from the same getter.
     */
    private List<String> _headData = new ArrayList<>();
    ListView _commentsListView;
    /**
     * Given to CommentsAdapter once in initView, so getData must change it in place (clear,
     * addAll) rather than replace it, or the adapter would keep showing the old list.
     */
    private List<Comment> _commentData = new ArrayList<>();

    /**
     * Display width in pixels, read in initView; it sets the comment row width and is passed on
     * when the list height is recomputed.
     */
    int mScreenWidth;

    /**
     * Read almost everywhere; its favourite, followed and user-followed flags are updated after
     * successful requests and decide which request the next click sends.
     */
    Contents content;
    private CommentsAdapter _commentsAdapter;
    HeadsAdapter headsAdapter;

    LinearLayout media_layout;
    /**
     * Written by the share worker thread and read by handler once message 1 arrives; it stays null
     * when no image could be downloaded.
     */
    Bitmap  bitmap;
    SwipeRefreshLayout swipe_refresh;

    /**
     * Reads the item before anything else because initView and getData both use content;
     * getExtras() returns null when the intent has no extras, and this line would then throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        content = (Contents) getIntent().getExtras().getSerializable("content");
        media_layout=(LinearLayout) findViewById(R.id.media_layout);
        swipe_refresh=(SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // initView must come first: it creates _commentsAdapter and _commentsListView, which the
        // getData response uses.
        initView();
        getData();

        // Pull to refresh does not reload comments. It only replays the audio, and since playSound
        // resets the player, the track starts over from the beginning.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!TextUtils.isEmpty(content.getAudioLink())){
                    Log.e("getAudioLink","content.getAudioLink():"+content.getAudioLink());
                    playSound(content.getAudioLink());
                }
                // Keeps the spinner visible for 300 ms, then clears it; the Handler is made on the
                // main thread, so setRefreshing runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        swipe_refresh.setRefreshing(false);
                    }
                }, 300);
            }
        });
    }

    private void initView() {
        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ScrollViewExt scrollView = (ScrollViewExt) findViewById(R.id.scrollView);
        // Bottom of the scroll view drives comment paging; reaching the top does nothing.
        scrollView.setScrollViewListener(new ScrollViewExt.IScrollChangedListener() {
            @Override
            public void onScrolledToBottom() {
                Log.i(TAG, "onScrolledToBottom: ");
                // isOver becomes true once a page returns fewer than pagesize rows, so scrolling to
                // the bottom after that no longer requests anything.
                if (!isOver) {
                    // Raised before the request so it names the next page, e.g. after page 1 the
                    // call asks for page 2 and appends the result.
                    page++;
                    curState = FinalData.LISTVIEW_ACTION_SCROLL;
                    getData();
                }
            }

            @Override
            public void onScrolledToTop() {

            }
        });
        // The media container is always hidden here, whatever the item type.
        media_layout.setVisibility(View.GONE);
        // Audio starts automatically when the page opens, if the item has a non-empty audio link.
        if(!TextUtils.isEmpty(content.getAudioLink())){
            Log.e("getAudioLink","content.getAudioLink():"+content.getAudioLink());
            playSound(content.getAudioLink());
        }
        // Items whose type is 8 get the video player; every other type gets the image list.
        if (content.getItemType() == 8) {
            JCVideoPlayerStandard player = (JCVideoPlayerStandard)findViewById(R.id.player_list_video);
            player.setVisibility(View.VISIBLE);
            player.setUp(content.getVideoLink(), JCVideoPlayerStandard.SCREEN_LAYOUT_LIST, "");
            // The thumbnail uses the first image if any, otherwise plain black.
            if(content.getImageLinks().size()>0){
                Glide.with(this).load(content.getImageLinks().get(0)).into(player.thumbImageView);
            }else {
                player.thumbImageView.setImageResource(R.color.black);
            }

        } else {
            // Clicking an image opens PicDetailActivity with the whole link list and the tapped
            // position, so the viewer can page through all of them.
            MyLinearLayoutForListView _imageListView = (MyLinearLayoutForListView) findViewById(R.id.lv_image);
            _imageListView.setAdapter(new ImageAdapter(this, content.getImageLinks()));
            _imageListView.setOnItemClickListener(new MyLinearLayoutForListView.OnItemClickListener() {
                @Override
                public void onItemClicked(View v, Object obj, int position) {
                    Intent intent = new Intent(DetailActivity.this, PicDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("path", content.getImageLinks());
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        _linkText = (TextView) findViewById(R.id.link);
        // The link view is only made visible for a non-empty ticket link, though its click
        // listener is attached either way.
        if (!TextUtils.isEmpty(content.getTickectLink()))
            _linkText.setVisibility(View.VISIBLE);
        _linkText.setOnClickListener(this);
        _favorImage = (ImageView) findViewById(R.id.favor);
        // Icon shows the initial favourite state; addFavor and cancelFavor swap it later.
        if (content.isFavorite()) {
            _favorImage.setImageResource(R.drawable.collect_click);
        } else {
            _favorImage.setImageResource(R.drawable.collect);
        }
        _favorImage.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView username = (TextView) findViewById(R.id.username);
        TextView createtime = (TextView) findViewById(R.id.createtime);
        TextView subject = (TextView) findViewById(R.id.subject);
        TextView detail = (TextView) findViewById(R.id.detail);
        username.setText(content.getUserName());
        createtime.setText(content.getCreatedTime());
        subject.setText(content.getSubject());
        detail.setText(content.getDetail());
        CircleImageView iv_head = (CircleImageView) findViewById(R.id.iv_head);
        if (!TextUtils.isEmpty(content.getUserAvatar())) {
            Glide.with(this).load(content.getUserAvatar()).into(iv_head);
        }
        iv_head.setOnClickListener(this);
        RecyclerView tagRecycleView = (RecyclerView) findViewById(R.id.tag_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tagRecycleView.setLayoutManager(layoutManager);
        TagsAdapter tagsAdapter = new TagsAdapter(content.getTags());
        tagRecycleView.setAdapter(tagsAdapter);
        RecyclerView headRecycleView = (RecyclerView) findViewById(R.id.head_list);
        LinearLayoutManager headLayoutManager = new LinearLayoutManager(this);
        headLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        headRecycleView.setLayoutManager(headLayoutManager);
        // Keeps a handle on the avatar list so following the item can add or remove the current
        // user's head without rebuilding the adapter.
        _headData = content.getFollowerAvatars();
        headsAdapter = new HeadsAdapter(content.getFollowerAvatars());
        headRecycleView.setAdapter(headsAdapter);
        _favorUserText = (TextView) findViewById(R.id.userfavor);
        // Text shows whether the author is already followed; addUserFollow and cancelUserFollow
        // change it after a successful reply.
        if (content.isUserFollowed())
            _favorUserText.setText(getString(R.string.hasfavor));
        else
            _favorUserText.setText(getString(R.string.addfavor));
        _favorUserText.setOnClickListener(this);
        _commentsListView = (ListView) findViewById(R.id.lv_comment);
        _commentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Rows are told their width as the screen width minus 61dp converted by
        // ActivityUtil.Dp2Px.
        _commentsAdapter = new CommentsAdapter(this, _commentData, mScreenWidth - ActivityUtil.Dp2Px(this, 61), this);
        _commentsListView.setAdapter(_commentsAdapter);
        _bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        _followImage = (ImageView) findViewById(R.id.iv_like);
        // Like icon shows the initial followed state; addFollow and cancelFollow swap it.
        if (content.isFollowed()) {
            _followImage.setImageResource(R.drawable.like_click);
        } else {
            _followImage.setImageResource(R.drawable.like_normal);
        }
        findViewById(R.id.comment).setOnClickListener(this);
        _commentText = (EditText) findViewById(R.id.et_comment);
        findViewById(R.id.send).setOnClickListener(this);
        final RelativeLayout rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
        // Treats a large gap between the root view and rl_detail as the soft keyboard being open
        // and hides the bottom bar while it is. If 200dp comes out as 600px, a 1920px root over a
        // 1100px rl_detail gives 820, so the bar hides; a gap of 100 shows it again.
        rl_detail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rl_detail.getRootView().getHeight() - rl_detail.getHeight();
                if (heightDiff > ActivityUtil.Dp2Px(DetailActivity.this, 200)) {
                    _bottomLayout.setVisibility(View.GONE);
                    _commentText.setFocusable(true);
                } else {
                    _bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Created on first use and then reused; onPause, onResume and onDestroy all check it for null
     * first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only after onPrepared; onResume uses it so it never calls start on a player that is
     * still preparing.
     */
    private boolean prepared;
    /**
     * Loads and plays one audio URL asynchronously: the player is reused, given the new source,
     * prepared in the background and started from onPrepared. An IOException from setDataSource is
     * only logged, leaving the player unprepared and silent.
     */
    private void playSound(String audioLink) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset returns a used player to the idle state; setDataSource is only allowed in that
            // state, so a second call without it would fail.
            mediaPlayer.reset();
        }
        // Cleared before the new source loads so onResume cannot start a track that is still
        // preparing.
        prepared = false;
        try {
            mediaPlayer.setDataSource(audioLink);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(false);
            //监听音频是否准备好
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    mediaPlayer.start();  //开始播放
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops and releases the player before the activity goes away and nulls the field, so later
     * null checks skip the released instance.
     */
    @Override
    protected void onDestroy() {
        if (mediaPlayer!=null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer=null;
        }
        super.onDestroy();
    }

    /**
     * Chosen comment recorded by openDelete; replyComment sends curCommentId and curUserId, the
     * copy button uses curComment and deleteComment sends deleteCommentId.
     */
    String curCommentId;
    String curUserId;
    String curComment;
    String deleteCommentId;
    /**
     * Records the tapped comment, switches the send button to reply mode and shows a bottom popup
     * with reply, copy and cancel. Delete is shown only when commentId equals deleteId and userId
     * matches the current user. commentId and userId must be non-null, since equals is called on
     * them.
     */
    public void openDelete(String commentId, String userId, String comment, String deleteId) {
        curCommentId = commentId;
        curUserId = userId;
        curComment = comment;
        deleteCommentId = deleteId;
        replyAll = false;
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_delete, null);
        root.findViewById(R.id.tv_comment).setOnClickListener(btnlistener);
        root.findViewById(R.id.tv_commentall).setOnClickListener(btnlistener);
        root.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);
        if (curCommentId.equals(deleteCommentId) && curUserId.equals(UserUtil.getUserId(this))) {
            root.findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
            root.findViewById(R.id.tv_delete).setOnClickListener(btnlistener);
        }
        // A new popup is built on every call; the field keeps the latest one so btnlistener can
        // dismiss it.
        popupWindow = new PopupWindow();
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(root);
        popupWindow.showAtLocation((View) findViewById(R.id.rl_detail), Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window to 30% while the popup shows; onDismiss sets alpha back
        // to 1, and each popup button dismisses, so every exit path restores it.
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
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
     * curState: 1 replaces the list and 3 appends. page is 1-based and isOver means no further
     * pages.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    private int page = 1;
    private int pagesize = 10;
    private boolean isOver = false;

    /**
     * Fetches one page of comments for this item. page and pagesize go in the query string and
     * cyj_id in the body. Each element of the reply's "Rows" array is turned into a Comment with
     * Gson and merged according to curState. After that the adapter is notified, the list height
     * is recomputed and isOver is set. Network errors are ignored and a malformed reply is only
     * logged, so in both cases the list stays as it was.
     */
    private void getData() {
        OkHttpUtils.post()
                .url(FinalData.GETCOMMENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("cyj_id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            // The reply must be a JSON object holding a "Rows" array; anything
                            // else throws JSONException and skips all updates below.
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            List<Comment> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                // Each row is read back as a JSON string and mapped onto Comment
                                // by Gson field names.
                                list.add(gson.fromJson(array.getString(i), Comment.class));
                            }
                            // Any curState other than the two handled values leaves the list
                            // alone, but the adapter refresh and isOver check below still run.
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                    _commentData.clear();
                                    _commentData.addAll(list);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null)
                                        _commentData.addAll(list);
                                    break;
                            }
                            _commentsAdapter.notifyDataSetChanged();
                            // Runs after every change so the list view's height matches the new
                            // number of rows.
                            ActivityUtil.setListViewHeightBasedOnChildren(_commentsListView, mScreenWidth);
                            // With pagesize 10, a page of 7 rows marks the end. A page of exactly
                            // 10 still allows one more request, which may come back empty and then
                            // sets isOver.
                            if (list == null || list.size() < pagesize) {
                                isOver = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Handles the four popup buttons. Reply toggles the keyboard and leaves replyAll false, so the
     * next send goes to replyComment. Copy puts curComment on the clipboard. Delete calls
     * deleteComment. Each one dismisses the popup, which also brings the window alpha back.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_comment:
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    popupWindow.dismiss();
                    break;
                case R.id.tv_commentall:
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setText(curComment);
                    Toast.makeText(DetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                    break;
                case R.id.tv_delete:
                    deleteComment();
                    popupWindow.dismiss();
                    break;
                case R.id.tv_cancel:
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {

        }
    };


    PopupWindow popupWindow;
    /**
     * Decides what send does: true posts a new top-level comment, false replies to the comment
     * chosen in openDelete. The comment button sets it back to true.
     */
    boolean replyAll = true;

    /**
     * Central click handler. Favourite, like and follow-author first check the stored user id:
     * when it is empty they open LoginActivity and send nothing; otherwise they send the request
     * opposite to the current flag.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.favor:
                if ("".equals(UserUtil.getUserId(this))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // The flag only flips when the server replies with code "0", so a failed
                    // request leaves both icon and next choice unchanged.
                    if (content.isFavorite())
                        cancelFavor();
                    else
                        addFavor();
                }
                break;
            case R.id.iv_head:
                toUserHome(content.getUserId());
                break;
            case R.id.userfavor:
                if ("".equals(UserUtil.getUserId(this))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (content.isUserFollowed())
                        cancelUserFollow();
                    else
                        addUserFollow();
                }
                break;
            case R.id.link:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Opens the ticket link in whatever app handles browsable VIEW intents for that
                // URI.
                Uri content_url = Uri.parse(content.getTickectLink());
                intent.setData(content_url);
                startActivity(intent);
                break;
            case R.id.send:
                // Empty text only shows a toast. Otherwise the progress dialog opens and the
                // keyboard closes before sending; addComment and replyComment close the progress
                // in both their success and error callbacks.
                if (TextUtils.isEmpty(_commentText.getText().toString()))
                    Toast.makeText(getApplicationContext(), "请输入评论", Toast.LENGTH_SHORT).show();
                else {
                    showProgress(this, "发送中");
                    hintKeyBoard();
                    if (replyAll) {
                        addComment();
                    } else {
                        replyComment();
                    }
                }
                break;
            case R.id.share:
                // The first image is fetched off the main thread; the handler then builds the
                // share panel on the main thread once message 1 arrives.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // without an image the share falls back to the app logo
                        bitmap = ActivityUtil.downloadFirstImage(content.getImageLinks());
                        handler.sendEmptyMessage(1);

                    }
                }).start();
                break;
            case R.id.comment:
                // Starting a fresh comment clears any reply target and any half-typed text before
                // the keyboard is toggled.
                replyAll = true;
                _commentText.setText("");
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.like:
                if ("".equals(UserUtil.getUserId(this))) {
                    Intent intent1 = new Intent(this, LoginActivity.class);
                    startActivity(intent1);
                } else {
                    if (content.isFollowed())
                        cancelFollow();
                    else
                        addFollow();
                }
                break;
        }
    }
    /**
     * Created as a field of the activity, so it is bound to the main thread's looper and
     * handleMessage can touch the UI.
     */
    private Handler    handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    String title ;
                    // A null or empty subject falls back to a fixed title; a null or empty detail
                    // falls back to a fixed subtitle.
                    if(content.getSubject()==null||"".equals(content.getSubject())){
                        title= "易星秀";
                    }else {
                        title=content.getSubject();
                    }
                    String subtitle;
                    if(content.getDetail()==null||"".equals(content.getDetail())){
                        subtitle="图片分享";
                    }else {
                        subtitle=content.getDetail();
                    }
                    // Share link is built from the share endpoint, the item id and a fixed type of
                    // 3.
                    String shareUrl = FinalData.SHARE + "?id=" + content.getCYJ_Id() + "&type=" + 3 + "&acccode=" + "YOUR_ACCCODE";
                    UMImage  localImage;
                    if(bitmap==null){
                        localImage = new UMImage(DetailActivity.this, R.mipmap.yipailogo);
                    }else {
                        localImage = new UMImage(DetailActivity.this, bitmap);
                    }
                    UMWeb web = new UMWeb(shareUrl);
                    web.setTitle(title);
                    web.setThumb(localImage);
                    web.setDescription(subtitle);
                    // Opens the share panel with text, image and web link for five platforms;
                    // shareListener reports start, success, error and cancel as toasts.
                    new ShareAction(DetailActivity.this).withText(subtitle)
                            .withMedia(localImage)
                            .withMedia(web)
                            .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(DetailActivity.this.shareListener).open();
                    break;
            }
        }
    };
    /**
     * Hides the soft keyboard only when the input manager is active and a focused view with a
     * window token exists; otherwise it does nothing.
     */
    public void hintKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Marks the item as a favourite. With code "0" the filled icon and the flag are set; the
     * server's msg is shown as a toast whatever the code. An unparsable reply shows a fixed
     * failure toast, and a network error is only logged. The other toggle requests below follow
     * the same pattern.
     */
    public void addFavor() {
        OkHttpUtils.post().url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "onError: " + e.getMessage());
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

    /**
     * Undoes addFavor: same request fields, and on code "0" the plain icon returns and the
     * favourite flag is cleared.
     */
    public void cancelFavor() {
        OkHttpUtils.post().url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
     * Likes the item; on success the current user's head URL is also appended to the avatar strip
     * so it shows up without reloading.
     */
    public void addFollow() {
        OkHttpUtils.post().url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
                        _followImage.setImageResource(R.drawable.like_click);
                        content.setFollowed(true);
                        _headData.add(UserUtil.getUserHead(DetailActivity.this));
                        headsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void cancelFollow() {
        OkHttpUtils.post().url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
                        _followImage.setImageResource(R.drawable.like_normal);
                        content.setFollowed(false);
                        // Removes only the first avatar equal to the current user's head; the
                        // break stops the loop right after the removal, so the shifted indexes are
                        // never used.
                        for (int i = 0; i < _headData.size(); i++) {
                            if (UserUtil.getUserHead(DetailActivity.this).equals(_headData.get(i))) {
                                _headData.remove(i);
                                break;
                            }
                        }
                        headsAdapter.notifyDataSetChanged();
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
     * Follows the item's author, using the "item." prefixed form fields; on code "0" the button
     * text changes to the followed string and the flag is set.
     */
    public void addUserFollow() {
        OkHttpUtils.post().url(FinalData.ADDUSERFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("item.UserId", UserUtil.getUserId(this))
                .addParams("item.FollowUserId", content.getUserId())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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

    /**
     * Unfollows the author with the same fields as addUserFollow, restoring the follow text and
     * clearing the flag on code "0".
     */
    public void cancelUserFollow() {
        OkHttpUtils.post().url(FinalData.CANCELUSERFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("item.UserId", UserUtil.getUserId(this))
                .addParams("item.FollowUserId", content.getUserId())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
     * Deletes the comment saved by openDelete; on code "0" the comment list is reloaded from the
     * first page.
     */
    public void deleteComment() {
        OkHttpUtils.post().url(FinalData.DELETECOMMENT + "?acccode=" + FinalData.Acccode)
                .addParams("id", deleteCommentId)
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
                        // Resetting all three fields turns the next load into a fresh page 1 that
                        // replaces the list. After pages 1 to 3 (30 rows) were shown, one request
                        // brings back at most 10 rows, and isOver false lets scrolling fetch more
                        // again.
                        page = 1;
                        isOver = false;
                        curState = FinalData.LISTVIEW_ACTION_INIT;
                        getData();
                    }
                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the typed text as a new top-level comment. On code "0" it clears the input, hides the
     * keyboard and reloads page 1. closeProgress runs on network error and after the response,
     * including a parse failure, so the dialog from onClick always closes.
     */
    public void addComment() {
        OkHttpUtils.post().url(FinalData.ADDCOMMENTS + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .addParams("Comments", _commentText.getText().toString())
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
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
     * Posts the typed text as a reply to the comment and author chosen in openDelete; success and
     * progress handling match addComment.
     */
    public void replyComment() {
        OkHttpUtils.post().url(FinalData.REPLYCOMMENTS + "?acccode=" + FinalData.Acccode)
                .addParams("reply.UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", content.getCYJ_Id())
                .addParams("reply.Comments", _commentText.getText().toString())
                .addParams("reply.CYJCommentId", curCommentId)
                .addParams("reply.ToUserId", curUserId)
                .headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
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
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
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
     * Opens the profile screen for the given user id with a fixed title string.
     */
    public void toUserHome(String userid) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putString("title", "主页");
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Only when the video player does not handle back itself does the default back handling run
     * and close the screen.
     */
    @Override
    public void onBackPressed() {
        if (!JCVideoPlayer.backPress()){
            super.onBackPressed();
        }
    }
    /**
     * Receives the share panel's outcome and shows a toast for each state.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Besides the audio, every video player is released; any exception from that is caught and
     * dropped, so leaving the screen goes ahead regardless.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only a player that is actually playing. onResume starts it again whenever a
        // player has been prepared; one still preparing starts from onPrepared.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        try {
            JCVideoPlayer.releaseAllVideos();
        } catch (Exception e) {
        }

    }

    /**
     * start on a paused MediaPlayer carries on from where it stopped, so audio picks up where
     * onPause left it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mediaPlayer!=null&&prepared){
            mediaPlayer.start();
        }
    }
}
