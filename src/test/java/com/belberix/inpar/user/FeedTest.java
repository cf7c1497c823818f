package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.bean.home.Comment;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.SamplePicFragment;
import com.belberix.inpar.user.view.home.FollowFragment;
import com.belberix.inpar.user.view.home.RecommendFragment;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.search.VoteDetailActivtiy;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.TestServer;

/** Home feeds (recommended, followed) and a post's detail: comments, pictures, likes, favourites, share. */
public class FeedTest extends AppTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void devices() {
        // the device plays any sound and has its storage mounted
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // --- jobs ---

    @Test
    public void recommendedFeedPagesRefreshesOnHomeTabAndOpensPosts() {
        MainActivity main = startApp();
        ListView list = feed(main, RecommendFragment.class);
        assertEquals(10, rows(list));
        assertEquals("今日日常", row(list, 0).getSubject());
        scrollToEnd(list);
        assertEquals(15, rows(list));
        assertEquals("初音未来cos", row(list, 14).getSubject());
        click(main, R.id.ly_home);
        waitFor(() -> rows(list) == 10, 10_000);
        assertEquals(10, rows(list));
        tap(list, "cos大赛投票");
        assertEquals(VoteDetailActivtiy.class.getName(), nextIntent(main).getComponent().getClassName());
        DetailActivity detail = open(main, list, "今日日常");
        assertTrue(visibleTexts(detail).contains("化妆练习第三天"));
    }

    @Test
    public void followedFeedListsThePostsTheUserLiked() {
        MainActivity main = startLoggedIn();
        click(main, R.id.tv_favor);
        ListView list = feed(main, FollowFragment.class);
        assertEquals(1, rows(list));
        DetailActivity detail = open(main, list, "社团招新");
        assertTrue(visibleTexts(detail).contains("欢迎喜欢动漫的小伙伴加入"));
    }

    @Test
    public void detailShowsTextImagesTagsLikersCommentsAndPlaysAudio() {
        MainActivity main = startApp();
        ListView list = feed(main, RecommendFragment.class);
        scrollToEnd(list);
        DetailActivity detail = open(main, list, "初音未来cos");
        comments(detail);
        List<String> texts = visibleTexts(detail);
        assertTrue(texts.containsAll(java.util.Arrays.asList("小樱", "初音未来cos", "第一次出初音，求轻拍", "COS", "cosplay")));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildCount());
        assertEquals(2, likers(detail));
        assertEquals("光线很好", comment(detail, 0).getComments());
        assertEquals("谢谢~", comment(detail, 1).getReplyList().get(0).getComments());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(server.baseUrl() + "news/voice.wav"), players.get(0).getDataSource());
    }

    @Test
    public void detailPagesCommentsAtTheBottomOpensTicketLinkAndSetsUpVideo() {
        MainActivity main = startApp();
        ListView list = feed(main, RecommendFragment.class);
        DetailActivity detail = open(main, list, "夏季动漫展");
        ListView comments = comments(detail);
        assertEquals(10, comments.getCount());
        ViewGroup scroll = (ViewGroup) detail.findViewById(R.id.scrollView);
        System.out.println("scroll " + scroll.getHeight() + " content " + scroll.getChildAt(0).getHeight());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitFor(() -> comments.getCount() == 11, 10_000);
        assertEquals("漫展见1", comment(detail, 10).getComments());
        click(detail, R.id.link);
        Intent browser = nextIntent(detail);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.example/summer-expo", browser.getDataString());

        DetailActivity video = open(main, list, "cos舞蹈视频");
        JCVideoPlayerStandard player = (JCVideoPlayerStandard) video.findViewById(R.id.player_list_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(server.baseUrl() + "news/video1.mp4", player.url);
    }

    @Test
    public void pictureViewerSwipesLoadsRawAndSaves() {
        MainActivity main = startApp();
        DetailActivity detail = open(main, feed(main, RecommendFragment.class), "初音手办");
        ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildAt(1).performClick();
        PicDetailActivity pic = next(detail, PicDetailActivity.class);
        TextView title = (TextView) pic.findViewById(R.id.tv_title);
        assertEquals("2/2", title.getText().toString());
        ((ViewPager) pic.findViewById(R.id.vp_pic)).setCurrentItem(0);
        idle();
        assertEquals("1/2", title.getText().toString());
        View page = null;
        for (Fragment f : pic.getSupportFragmentManager().getFragments()) {
            if (f instanceof SamplePicFragment && f.getArguments().getInt("position") == 0) {
                page = f.getView();
            }
        }
        page.findViewById(R.id.tv_show).performClick();
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.tv_show).getVisibility());
        click(pic, R.id.tv_save);
        File saved = new File(Environment.getExternalStorageDirectory(), "YIPAIPIC/purple.png");
        waitFor(saved::exists, 10_000);
        assertTrue(saved.length() > 0);
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentReplyCopyAndDeleteShowInTheNextComments() {
        MainActivity main = startLoggedIn();
        DetailActivity detail = open(main, feed(main, RecommendFragment.class), "初音手办");
        send(detail, "好看");
        assertEquals("好看", comment(detail, 0).getComments());
        assertEquals("小樱", comment(detail, 0).getUserName());

        commentPopup(detail, 1);
        popup(R.id.tv_comment).performClick();
        send(detail, "做工不错");
        assertEquals("做工不错", comment(detail, 1).getReplyList().get(0).getComments());
        assertEquals("阿狸", comment(detail, 1).getReplyList().get(0).getToUserName());

        commentPopup(detail, 1);
        popup(R.id.tv_commentall).performClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("做工怎么样？", clip.getText().toString());

        commentPopup(detail, 0);
        popup(R.id.tv_delete).performClick();
        ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
        waitFor(() -> comments.getCount() == 1, 10_000);
        assertEquals("做工怎么样？", comment(detail, 0).getComments());
    }

    @Test
    public void favouriteFromTheStarAndUnfavouriteFromThePopup() {
        MainActivity main = startLoggedIn();
        ListView list = feed(main, RecommendFragment.class);
        DetailActivity detail = open(main, list, "今日日常");
        click(detail, R.id.favor);
        waitFor(() -> drawn(detail.findViewById(R.id.favor)) == R.drawable.collect_click, 10_000);
        assertEquals(R.drawable.collect_click, drawn(detail.findViewById(R.id.favor)));

        refreshed(main, list);
        more(list, "今日日常");
        assertEquals(R.drawable.collect_click, drawn(popup(R.id.iv_favor)));
        popup(R.id.favor).performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        refreshed(main, list);
        more(list, "今日日常");
        assertEquals(R.drawable.collect, drawn(popup(R.id.iv_favor)));
    }

    @Test
    public void likeFromTheHeartUnlikeFromDetailAndPopupMoveThePostInTheFollowedFeed() {
        MainActivity main = startLoggedIn();
        ListView list = feed(main, RecommendFragment.class);
        int before = rowLikers(list, "今日日常");
        rowView(list, "今日日常").findViewById(R.id.iv_like).performClick();
        waitFor(() -> row(list, 0).isFollowed(), 10_000);
        assertEquals(R.drawable.like_click, drawn(rowView(list, "今日日常").findViewById(R.id.iv_like)));
        assertEquals(before + 1, rowLikers(list, "今日日常"));

        click(main, R.id.tv_favor);
        ListView followed = feed(main, FollowFragment.class);
        assertEquals("今日日常", row(followed, 0).getSubject());
        assertEquals("社团招新", row(followed, 1).getSubject());
        DetailActivity detail = open(main, followed, "今日日常");
        assertEquals(before + 1, likers(detail));
        click(detail, R.id.like);
        waitFor(() -> likers(detail) == before, 10_000);
        assertEquals(R.drawable.like_normal, drawn(detail.findViewById(R.id.iv_like)));

        refreshed(main, followed);
        assertEquals(1, rows(followed));
        more(followed, "社团招新");
        popup(R.id.follow).performClick();
        waitFor(() -> rows(followed) == 0, 10_000);
        refreshed(main, followed);
        assertEquals(0, rows(followed));
    }

    @Test
    public void followAndUnfollowTheAuthorFromTheDetail() {
        MainActivity main = startLoggedIn();
        ListView list = feed(main, RecommendFragment.class);
        DetailActivity detail = open(main, list, "cos舞蹈视频");
        TextView author = (TextView) detail.findViewById(R.id.userfavor);
        assertEquals("+关注", author.getText().toString());
        author.performClick();
        waitFor(() -> "已关注".equals(author.getText().toString()), 10_000);
        refreshed(main, list);
        DetailActivity again = open(main, list, "cos舞蹈视频");
        TextView shown = (TextView) again.findViewById(R.id.userfavor);
        assertEquals("已关注", shown.getText().toString());
        shown.performClick();
        waitFor(() -> "+关注".equals(shown.getText().toString()), 10_000);
        refreshed(main, list);
        assertFalse(row(list, find(list, "cos舞蹈视频")).isUserFollowed());
    }

    @Test
    public void shareFromThePopupAndTheShareBoardSendsThePostsLink() throws Exception {
        MainActivity main = startApp();
        ListView list = feed(main, RecommendFragment.class);
        more(list, "今日日常");
        popup(R.id.wechat).performClick();
        waitFor(() -> started(main), 10_000);
        String link = nextIntent(main).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(FinalData.SHARE + "?id=25&type=3"));
        assertTrue(get(link).contains("今日日常"));
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5_000);

        DetailActivity detail = open(main, list, "初音手办");
        click(detail, R.id.share);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent sent = nextIntent(detail);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(FinalData.SHARE + "?id=21&type=3"));
    }

    @Test
    public void loggedOutActionsOpenLogin() {
        MainActivity main = startApp();
        ListView list = feed(main, RecommendFragment.class);
        rowView(list, "今日日常").findViewById(R.id.iv_like).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent(main).getComponent().getClassName());
        DetailActivity detail = open(main, list, "今日日常");
        click(detail, R.id.favor);
        next(detail, LoginActivity.class);
    }

    // --- rules ---

    @Test
    public void lastShortPageStopsLoadMoreAndPullToRefreshStartsItAgain() throws Exception {
        MainActivity main = startApp();
        ListView list = feed(main, RecommendFragment.class);
        scrollToEnd(list);
        assertEquals(15, rows(list));
        server.stop(); // a request now would leave "加载中…" showing
        list.setSelection(0);
        idle();
        scrollToEnd(list);
        assertEquals(View.GONE, list.findViewById(R.id.load_layout).getVisibility());
        server = TestServer.fresh();
        pull(list);
        waitFor(() -> rows(list) == 10, 10_000);
        assertEquals(10, rows(list));
        scrollToEnd(list);
        assertEquals(15, rows(list));
    }

    @Test
    public void aReplyToAReplyLandsUnderItsComment() {
        MainActivity main = startLoggedIn();
        ListView list = feed(main, RecommendFragment.class);
        scrollToEnd(list);
        DetailActivity detail = open(main, list, "初音未来cos");
        comments(detail);
        ListView replies = (ListView) commentRow(detail, 1).findViewById(R.id.replycomment);
        replies.performItemClick(replies.getAdapter().getView(0, null, replies), 0, 0);
        idle();
        popup(R.id.tv_comment).performClick();
        send(detail, "不客气");
        assertEquals(2, ((ListView) detail.findViewById(R.id.lv_comment)).getCount());
        Comment parent = comment(detail, 1);
        assertEquals("好可爱！", parent.getComments());
        assertEquals("不客气", parent.getReplyList().get(1).getComments());
        assertEquals("小樱", parent.getReplyList().get(1).getToUserName());
    }

    @Test
    public void deleteIsOfferedOnlyOnOnesOwnComment() {
        MainActivity main = startLoggedIn();
        DetailActivity detail = open(main, feed(main, RecommendFragment.class), "初音手办");
        comments(detail);
        commentPopup(detail, 0);
        assertEquals(View.GONE, popup(R.id.tv_delete).getVisibility());
        popup(R.id.tv_cancel).performClick();
        click(detail, R.id.comment);
        send(detail, "好看");
        commentPopup(detail, 0);
        assertEquals(View.VISIBLE, popup(R.id.tv_delete).getVisibility());
    }

    // --- helpers ---

    /** The list of the feed fragment, once its first page is shown. */
    private ListView feed(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                ListView list = (ListView) f.getView().findViewById(R.id.lv_contents);
                waitFor(() -> rows(list) > 0, 10_000);
                return list;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    private static Contents row(ListView list, int i) {
        return (Contents) list.getItemAtPosition(i);
    }

    private static int find(ListView list, String subject) {
        for (int i = 0; i < rows(list); i++) {
            if (subject.equals(row(list, i).getSubject())) {
                return i;
            }
        }
        throw new AssertionError("no row " + subject);
    }

    private static View rowView(ListView list, String subject) {
        return list.getAdapter().getView(find(list, subject), null, list);
    }

    private static int rowLikers(ListView list, String subject) {
        return ((RecyclerView) rowView(list, subject).findViewById(R.id.head_list)).getAdapter().getItemCount();
    }

    private void tap(ListView list, String subject) {
        int i = find(list, subject);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private DetailActivity open(MainActivity main, ListView list, String subject) {
        tap(list, subject);
        return next(main, DetailActivity.class);
    }

    private void more(ListView list, String subject) {
        rowView(list, subject).findViewById(R.id.more).performClick();
        idle();
    }

    /** Scrolls the list to its last row as a fling would, and waits for what that loads. */
    private void scrollToEnd(ListView list) {
        list.setSelection(0);
        idle();
        System.out.println("before " + list.getFirstVisiblePosition() + "-" + list.getLastVisiblePosition() + " of " + list.getCount());
        list.fling(50_000);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1, 5_000);
        System.out.println("after " + list.getFirstVisiblePosition() + "-" + list.getLastVisiblePosition() + " of " + list.getCount() + " footer " + list.findViewById(R.id.load_layout).getVisibility());
        idle();
        waitFor(() -> list.findViewById(R.id.load_layout).getVisibility() == View.GONE, 10_000);
    }

    /** Drags the list's refresh layout down from the top. */
    private void pull(ListView list) {
        list.setSelection(0);
        idle();
        View swipe = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        idle();
    }

    /** Taps the current tab again, which reloads the feed on screen, and waits for it. */
    private void refreshed(MainActivity main, ListView list) {
        click(main, R.id.ly_home);
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) list.getParent()).isRefreshing(), 10_000);
    }

    private static int likers(DetailActivity detail) {
        return ((RecyclerView) detail.findViewById(R.id.head_list)).getAdapter().getItemCount();
    }

    /** The detail's comment list, once its first page is shown. */
    private ListView comments(DetailActivity detail) {
        ListView list = (ListView) detail.findViewById(R.id.lv_comment);
        waitFor(() -> list.getCount() > 0, 10_000);
        return list;
    }

    private static Comment comment(DetailActivity detail, int i) {
        return (Comment) ((ListView) detail.findViewById(R.id.lv_comment)).getItemAtPosition(i);
    }

    private static View commentRow(DetailActivity detail, int i) {
        ListView list = (ListView) detail.findViewById(R.id.lv_comment);
        return list.getAdapter().getView(i, null, list);
    }

    private void commentPopup(DetailActivity detail, int i) {
        commentRow(detail, i).findViewById(R.id.comment).performClick();
        idle();
    }

    /** Types into the comment box and sends, then waits for the text among the comments or replies. */
    private void send(DetailActivity detail, String text) {
        type(detail, R.id.et_comment, text);
        click(detail, R.id.send);
        waitFor(() -> shows(detail, text), 10_000);
    }

    private static boolean shows(DetailActivity detail, String text) {
        ListView list = (ListView) detail.findViewById(R.id.lv_comment);
        for (int i = 0; i < list.getCount(); i++) {
            Comment c = comment(detail, i);
            boolean reply = false;
            for (int j = 0; j < c.getReplyList().size(); j++) {
                reply |= text.equals(c.getReplyList().get(j).getComments());
            }
            if (reply || text.equals(c.getComments())) {
                return true;
            }
        }
        return false;
    }

    /** The latest shown window's view with this id (the popups). */
    private static View popup(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (View w : windows) System.out.println("window " + w + " " + (w.findViewById(id) == null ? "-" : w.findViewById(id).getVisibility()));
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no popup with " + id);
    }

    private static int drawn(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
