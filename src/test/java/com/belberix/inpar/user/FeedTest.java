/*
 * Robolectric tests that drive the app's home feeds and a post's detail screen through their views
 * and check the results the test server returns. Each test starts the app logged in or out, finds
 * a feed list inside a home fragment and waits on asynchronous loads with await, which polls a
 * condition and then asserts it. The helpers share the main field: feed sets it, and fragment,
 * open and refresh read it, so a feed or post call must come before them. The before hook records
 * every media player created so tests can check what was played.
 */
package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.bean.home.Comment;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.home.FollowFragment;
import com.belberix.inpar.user.view.home.RecommendFragment;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.search.VoteDetailActivtiy;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.TestServer;

/** Home feeds and a post's detail: comments, pictures, likes, favourites, follows, share. */
public class FeedTest extends AppTest {
    /**
     * Filled by the create listener in creation order, so index 0 is the first player made during
     * the test; JUnit builds a new test instance per test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set by feed, or directly when a tab must be clicked before any feed is read.
     */
    private MainActivity main;

    /**
     * Media and storage hooks are static, so they are set again before every test.
     */
    @Before
    public void device() {
        // the device plays any sound, failing a call out of turn as players do, and has its storage mounted
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Runs on each new player, so each player a screen creates is seen here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // The picture viewer's save writes under the external storage directory, which needs
        // mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void recommendedFeedPagesRefreshesAndOpensPosts() {
        // The first page holds 10 posts; scrolling to the end appends a shorter second page of 5,
        // and a refresh drops back to the first page.
        ListView list = feed(startApp(), RecommendFragment.class);
        assertEquals(10, rows(list));
        scrollToEnd(list);
        assertEquals(15, rows(list));
        refresh(list);
        assertEquals(10, rows(list));
        // Vote posts open their own screen, so this only checks the next intent's target instead
        // of using open.
        list.performItemClick(null, find(list, "cos大赛投票"), 0);
        assertEquals(VoteDetailActivtiy.class.getName(), nextIntent(main).getComponent().getClassName());
        assertTrue(visibleTexts(open(list, "今日日常")).contains("化妆练习第三天"));
    }

    @Test
    public void followedFeedListsLikedPosts() {
        // Assigned here because the followed tab is clicked before feed would set it.
        main = startLoggedIn();
        click(main, R.id.tv_favor);
        ListView list = feed(main, FollowFragment.class);
        // Switching tabs hides the recommended fragment rather than removing it, so fragment can
        // still find it.
        assertTrue(fragment(RecommendFragment.class).isHidden());
        assertEquals(1, rows(list));
        assertTrue(visibleTexts(open(list, "社团招新")).contains("欢迎喜欢动漫的小伙伴加入"));
    }

    @Test
    public void detailShowsThePostAndPlaysItsAudio() {
        DetailActivity detail = post(startApp(), "初音未来cos");
        // Waits for the comments to load before their texts are read.
        comments(detail);
        assertTrue(visibleTexts(detail).containsAll(Arrays.asList("小樱", "第一次出初音，求轻拍", "COS", "cosplay", "光线很好", "谢谢~")));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildCount());
        assertEquals(2, likers(detail));
        // The detail screen's audio is the first player created in this test.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(server.baseUrl() + "news/voice.wav"), players.get(0).getDataSource());
    }

    @Test
    public void detailPagesCommentsOpensTicketLinkSetsUpVideo() {
        DetailActivity detail = post(startApp(), "夏季动漫展");
        ListView comments = comments(detail);
        // The first comment page holds 10; scrolling the outer scroll view to its content's height
        // reaches the bottom and loads one more.
        assertEquals(10, comments.getCount());
        ViewGroup scroll = (ViewGroup) detail.findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        await(() -> comments.getCount() == 11);
        click(detail, R.id.link);
        assertEquals("https://tickets.example/summer-expo", nextIntent(detail).getDataString());
        // Uses the feed main already holds, opening a second post from the same feed.
        View player = post(main, "cos舞蹈视频").findViewById(R.id.player_list_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(server.baseUrl() + "news/video1.mp4", ((JCVideoPlayerStandard) player).url);
    }

    @Test
    public void pictureViewerSwipesLoadsRawAndSaves() {
        DetailActivity detail = post(startApp(), "初音手办");
        ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildAt(1).performClick();
        PicDetailActivity pic = next(detail, PicDetailActivity.class);
        assertTrue(visibleTexts(pic).contains("2/2"));
        ((ViewPager) pic.findViewById(R.id.vp_pic)).setCurrentItem(0);
        // Lets the page change and its title update run.
        idle();
        assertTrue(visibleTexts(pic).contains("1/2"));
        // The pager's fragments carry the tag FragmentPagerAdapter gives them: "android:switcher:"
        // plus the pager's id plus ":" plus the position.
        View page = pic.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_pic + ":0").getView();
        page.findViewById(R.id.tv_show).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.tv_show).getVisibility());
        pic.findViewById(R.id.tv_save).performClick();
        ((ViewPager) pic.findViewById(R.id.vp_pic)).setCurrentItem(1); // swiped while it loads
        File saved = new File(Environment.getExternalStorageDirectory(), "YIPAIPIC/purple.png");
        await(() -> saved.length() > 0);
        // The save keeps the picture shown when it was tapped, so the page swiped to afterwards is
        // not written.
        assertFalse(new File(saved.getParentFile(), "blue.png").exists());
        // With the server gone the next save fails, shows a toast and must still close its
        // progress dialog.
        server.stop();
        click(pic, R.id.tv_save);
        await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void commentReplyCopyAndDelete() {
        DetailActivity detail = post(startLoggedIn(), "初音手办");
        // The sent comment lands at position 0, which leaves position 1 as the existing comment it
        // replies to.
        send(detail, "好看");
        tap(commentPopup(detail, 1), R.id.tv_comment);
        send(detail, "做工不错");
        assertEquals("阿狸", comment(detail, 1).getReplyList().get(0).getToUserName());
        tap(commentPopup(detail, 1), R.id.tv_commentall);
        assertEquals("做工怎么样？", detail.getSystemService(ClipboardManager.class).getText().toString());
        ListView comments = comments(detail);
        // Position 0 is the comment this user sent, so delete is offered there.
        tap(commentPopup(detail, 0), R.id.tv_delete);
        await(() -> comments.getCount() == 1);
        assertEquals("做工怎么样？", comment(detail, 0).getComments());
    }

    @Test
    public void favouriteFromStarUnfavouriteFromPopup() {
        View star = post(startLoggedIn(), "今日日常").findViewById(R.id.favor);
        star.performClick();
        // drawn compares the resource the star's drawable was made from.
        await(() -> drawn(star) == R.drawable.collect_click);
        ListView list = feed(main, RecommendFragment.class);
        // Reloads the feed so the row reflects what the server stored, not only the detail
        // screen's state.
        refresh(list);
        View popup = more(list, "今日日常");
        assertEquals(R.drawable.collect_click, drawn(popup.findViewById(R.id.iv_favor)));
        tap(popup, R.id.favor);
        // The popup's unfavourite updates the row's model before any reload.
        await(() -> !row(list, 0).isFavorite());
        refresh(list);
        assertEquals(R.drawable.collect, drawn(more(list, "今日日常").findViewById(R.id.iv_favor)));
    }

    @Test
    public void likeAndUnlikeMoveThePostInTheFollowedFeed() {
        ListView list = feed(startLoggedIn(), RecommendFragment.class);
        // Liking the first row marks it followed and adds the user's avatar to its followers.
        tap(view(list, 0), R.id.iv_like);
        await(() -> row(list, 0).isFollowed());
        assertEquals(1, row(list, 0).getFollowerAvatars().size());
        click(main, R.id.tv_favor);
        ListView followed = feed(main, FollowFragment.class);
        DetailActivity detail = open(followed, "今日日常");
        assertEquals(1, likers(detail));
        click(detail, R.id.like);
        // Unliking from the detail screen drops the user from its likers.
        await(() -> likers(detail) == 0);
        refresh(followed);
        // The popup's follow toggle on the liked post removes it from the followed feed, and the
        // reload shows the server agrees.
        tap(more(followed, "社团招新"), R.id.follow);
        await(() -> rows(followed) == 0);
        refresh(followed);
        assertEquals(0, rows(followed));
    }

    @Test
    public void followAndUnfollowTheAuthor() {
        TextView author = (TextView) post(startLoggedIn(), "cos舞蹈视频").findViewById(R.id.userfavor);
        assertEquals("+关注", author.getText().toString());
        ListView list = feed(main, RecommendFragment.class);
        // The first click follows the author, the second unfollows; each result is checked on the
        // button and, after a reload, on the post's row.
        for (String shown : Arrays.asList("已关注", "+关注")) {
            author.performClick();
            await(() -> shown.equals(author.getText().toString()));
            refresh(list);
            assertEquals(shown.equals("已关注"), row(list, 1).isUserFollowed());
        }
    }

    @Test
    public void shareSendsThePostsLink() {
        ListView list = feed(startApp(), RecommendFragment.class);
        // Sharing from the feed's popup starts an intent whose text begins with the share link for
        // that post.
        tap(more(list, "今日日常"), R.id.wechat);
        await(() -> started(main));
        assertTrue(nextIntent(main).getStringExtra(Intent.EXTRA_TEXT).startsWith(FinalData.SHARE + "?id=25&type=3"));
        DetailActivity detail = open(list, "初音手办");
        click(detail, R.id.share);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Picks the second entry of the share dialog, which sends the link by intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(nextIntent(detail).getStringExtra(Intent.EXTRA_TEXT).startsWith(FinalData.SHARE + "?id=21&type=3"));
    }

    @Test
    public void loggedOutTheStarOpensLogin() {
        DetailActivity detail = post(startApp(), "今日日常");
        click(detail, R.id.favor);
        // next asserts the login screen is the activity started.
        next(detail, LoginActivity.class);
    }

    // --- rules ---

    @Test
    public void lastShortPageStopsLoadMoreUntilPullToRefresh() throws Exception {
        ListView list = feed(startApp(), RecommendFragment.class);
        scrollToEnd(list);
        assertEquals(15, rows(list));
        // A request now would leave "加载中…" showing, so a GONE footer proves no request was made.
        server.stop(); // a request now would leave "加载中…" showing
        scrollToEnd(list);
        assertEquals(View.GONE, list.findViewById(R.id.load_layout).getVisibility());
        server = TestServer.fresh();
        // Pull to refresh reloads the first page and turns load-more back on.
        pull(list);
        await(() -> rows(list) == 10);
        scrollToEnd(list);
        assertEquals(15, rows(list));
    }

    @Test
    public void failedLoadsStopTheSpinnerAndLoadMoreAsksThePageAgain() throws Exception {
        ListView list = feed(startLoggedIn(), RecommendFragment.class);
        click(main, R.id.tv_favor);
        ListView followed = feed(main, FollowFragment.class);
        // Every load from here fails: the followed refresh, the recommended refresh and a
        // load-more; refresh and scrollToEnd each wait for the spinner or footer to go away, so
        // they would time out if a failure left one showing.
        server.stop();
        refresh(followed);
        click(main, R.id.tv_recommend);
        refresh(list);
        scrollToEnd(list);
        server = TestServer.fresh();
        scrollToEnd(list);
        // 15 means the failed load-more did not advance the page: the second page was asked for
        // again and appended after the first 10.
        assertEquals(15, rows(list));
    }

    @Test
    public void aReplyToAReplyLandsUnderItsComment() {
        DetailActivity detail = post(startLoggedIn(), "初音未来cos");
        ListView replies = (ListView) view(comments(detail), 1).findViewById(R.id.replycomment);
        // Tapping a reply opens the same comment popup as tapping a comment.
        replies.performItemClick(null, 0, 0);
        idle();
        tap(popup(), R.id.tv_comment);
        send(detail, "不客气");
        // The reply is nested under comment 1, so the comment count stays at 2.
        assertEquals(2, comments(detail).getCount());
        assertEquals("不客气", comment(detail, 1).getReplyList().get(1).getComments());
        // A reply to a reply is addressed to that reply's author.
        assertEquals("小樱", comment(detail, 1).getReplyList().get(1).getToUserName());
    }

    @Test
    public void deleteIsOfferedOnlyOnOnesOwnComment() {
        DetailActivity detail = post(startLoggedIn(), "初音手办");
        // tap returns the popup root, so its delete view is read after cancel closes it.
        assertEquals(View.GONE, tap(commentPopup(detail, 0), R.id.tv_cancel).findViewById(R.id.tv_delete).getVisibility());
        click(detail, R.id.comment);
        send(detail, "好看");
        assertEquals(View.VISIBLE, commentPopup(detail, 0).findViewById(R.id.tv_delete).getVisibility());
    }

    // --- helpers ---

    private ListView feed(MainActivity main, Class<? extends Fragment> type) {
        this.main = main;
        // The fragment must already have created its view, or getView returns null.
        ListView list = (ListView) fragment(type).getView().findViewById(R.id.lv_contents);
        // Waits until the first page has arrived.
        await(() -> rows(list) > 0);
        return list;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // get throws when no fragment of that type is attached.
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private static int rows(ListView list) {
        // getCount includes the load-more footer; with 10 posts and one footer it gives 11, and
        // this returns 10.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static Contents row(ListView list, int i) {
        return (Contents) list.getItemAtPosition(i);
    }

    private static int find(ListView list, String subject) {
        // Returns -1 when the subject is not among the loaded rows; post relies on that to load
        // the next page.
        return IntStream.range(0, rows(list)).filter(i -> subject.equals(row(list, i).getSubject())).findFirst().orElse(-1);
    }

    private static View view(ListView list, int i) {
        // Builds a row from the adapter with no view to reuse, so taps on it run the adapter's
        // listeners even when the row is off screen.
        return list.getAdapter().getView(i, null, list);
    }

    private View tap(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the work the click posted, such as showing a popup, before the caller reads it.
        idle();
        return root;
    }

    private DetailActivity open(ListView list, String subject) {
        list.performItemClick(null, find(list, subject), 0);
        return next(main, DetailActivity.class);
    }

    /** Opens the post from the recommended feed, loading its second page when needed. */
    private DetailActivity post(MainActivity main, String subject) {
        ListView list = feed(main, RecommendFragment.class);
        // Subjects only on the second page need one load-more first.
        if (find(list, subject) < 0) {
            scrollToEnd(list);
        }
        return open(list, subject);
    }

    private View more(ListView list, String subject) {
        tap(view(list, find(list, subject)), R.id.more);
        return popup();
    }

    private void scrollToEnd(ListView list) {
        // Starting from the top gives the fling the same distance to cover every time.
        list.setSelection(0);
        idle();
        list.fling(50_000);
        // Bounded at 5 seconds without asserting, since the list may already fit on screen.
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1, 5_000);
        idle();
        // The footer is GONE once a load-more ends or when none started.
        await(() -> list.findViewById(R.id.load_layout).getVisibility() == View.GONE);
    }

    private void pull(ListView list) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        list.setSelection(0);
        idle();
        // Sends 13 events: DOWN at y 0, MOVEs from 50 to 550, UP at 600, enough drag to trigger
        // the refresh.
        for (int y = 0; y <= 600; y += 50) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 600 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 100, y, 0));
        }
        assertTrue(swipe.isRefreshing());
        // the spinner's settle animation (never run by Robolectric) ends by calling the listener
        fragment(RecommendFragment.class).onRefresh();
    }

    /** Taps the home tab again: the feed on screen reloads. */
    private void refresh(ListView list) {
        click(main, R.id.ly_home);
        // Waits for the spinner to stop whether the reload succeeded or failed.
        await(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    private static int likers(DetailActivity d) {
        // Likers are the rows in the detail screen's avatar list.
        return ((RecyclerView) d.findViewById(R.id.head_list)).getAdapter().getItemCount();
    }

    private ListView comments(DetailActivity detail) {
        ListView list = (ListView) detail.findViewById(R.id.lv_comment);
        // Waits for the first comment page, since the list starts empty.
        await(() -> list.getCount() > 0);
        return list;
    }

    private Comment comment(DetailActivity detail, int i) {
        return (Comment) comments(detail).getItemAtPosition(i);
    }

    private View commentPopup(DetailActivity detail, int i) {
        // Opens the popup from the comment button of a freshly built row at that position.
        tap(view(comments(detail), i), R.id.comment);
        return popup();
    }

    private void send(DetailActivity detail, String text) {
        type(detail, R.id.et_comment, text);
        click(detail, R.id.send);
        // Done once the sent text appears on the screen.
        await(() -> visibleTexts(detail).contains(text));
    }

    private static View popup() {
        // Reads the latest popup the application has shown, whichever screen opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void await(BooleanSupplier done) {
        // waitFor may return on timeout, so the assert turns a timeout into a failed test.
        waitFor(done, 10_000);
        assertTrue(done.getAsBoolean());
    }

    private static int drawn(View image) {
        // Works only on ImageViews whose drawable came from a resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
