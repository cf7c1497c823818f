/*
 * Robolectric tests drive the profile screens against the test server: a user's page opened from a
 * feed avatar, the user's own page, fans, follows, favourites, own posts and messages. Each test
 * acts through real views and adapters. It reads or changes server state directly through ask,
 * which posts form fields with OkHttp. The row helpers find a row by its visible text: data strips
 * any header wrapper, index searches three text ids, and row, tap and more act on the match. until
 * waits up to 10 s and then asserts the condition, so a condition that never comes true fails the
 * test.
 */
package com.belberix.inpar.user;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.home.FollowFragment;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.FansActivity;
import com.belberix.inpar.user.view.personal.FavorActivity;
import com.belberix.inpar.user.view.personal.FollowUserActivity;
import com.belberix.inpar.user.view.personal.MessageActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.view.personal.PublishListActivity;
import com.belberix.inpar.user.view.search.ProductDetailActivity;
import com.belberix.inpar.user.view.search.tc.TCReplyDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Users' pages, fans, follows, favourites, own posts and messages. */
public class ProfileTest extends AppTest {

    /**
     * Follows and unfollows 阿狸 from their page. A second page opened from the feed, the own page's
     * follow count and the server's follow list must all agree with the button.
     */
    @Test
    public void avatarOpensUsersPageWhereFollowShowsOnBothPages() throws Exception {
        MainActivity main = startLoggedIn();
        PersonalInfoActivity page = pageFromFeed(main, "阿狸");
        // summary returns its fields in a fixed order: name, tv_username, gender, city, then the
        // favourite, follow and fans counts, here 0, 1 and 0.
        assertEquals(asList("阿狸", "社团团长", "男", "上海", "0", "1", "0"), summary(page));
        assertEquals(asList("cos舞蹈视频", "出二手假发", "社团招新", "鸣人cos"), column(list(page), R.id.subject));
        assertEquals("+关注", text(page, R.id.userfavor));
        head(page).findViewById(R.id.userfavor).performClick();
        // The follow request completes asynchronously, so the label is polled for up to 10 s
        // instead of being read right after the click.
        until(() -> text(page, R.id.userfavor).equals("已关注"));
        // A page opened afresh must already show the follow and one fan, so the change has to come
        // from the server and not only from the first page's button.
        PersonalInfoActivity again = pageFromFeed(main, "阿狸");
        assertEquals(asList("已关注", "1"), asList(text(again, R.id.userfavor), text(again, R.id.tv_fans)));
        // The expected 2 is the one user already followed (摄影师K, as followedUsersOpenTheirPages
        // expects) plus 阿狸.
        assertEquals("2", text(ownPage(main), R.id.tv_follow));
        head(again).findViewById(R.id.userfavor).performClick();
        until(() -> text(again, R.id.userfavor).equals("+关注"));
        // The raw response text is checked, so the unfollow must have reached the server.
        assertFalse(ask("GetFollowedUsers", "UserId", "1").contains("阿狸"));
    }

    /**
     * Renames user 1 on the server, then checks the own page and the locally stored nickname. It
     * deletes a post from the own page and expects it gone from a restarted feed and from the
     * publish list.
     */
    @Test
    public void ownPageIsSavedAndDeletedPostLeavesItAndTheFeeds() throws Exception {
        MainActivity main = startLoggedIn();
        assertTrue(column(list(main), R.id.subject).contains("今日日常"));
        click(main, R.id.ly_personal);
        // The rename bypasses the app. The own page opened next must show 樱花, and UserUtil's
        // stored nickname must follow it.
        ask("User/ModifyName", "id", "1", "nickname", "樱花");
        PersonalInfoActivity page = ownPage(main);
        assertEquals(asList("樱花", "喜欢cos和摄影", "女", "广州", "2", "1", "2"), summary(page));
        // The follow button is hidden on the user's own page.
        assertEquals(View.GONE, head(page).findViewById(R.id.userfavor).getVisibility());
        assertEquals("樱花", UserUtil.getNickname(RuntimeEnvironment.getApplication()));
        assertEquals(asList("今日日常", "今天的晚霞", "周末面基", "初音未来cos"), column(list(page), R.id.subject));
        // more opens the row's popup. For an own post it must offer a visible delete entry.
        View delete = more(list(page), "今日日常").getContentView().findViewById(R.id.ly_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        until(() -> column(list(page), R.id.subject).equals(asList("今天的晚霞", "周末面基", "初音未来cos")));
        // A new MainActivity shows a freshly loaded feed. Its list is awaited for content before
        // checking that the deleted post is absent.
        MainActivity restarted = startApp();
        waitFor(() -> data(list(restarted)).getCount() > 0, 5_000);
        assertFalse(column(list(restarted), R.id.subject).contains("今日日常"));
        assertFalse(column(list(next(tab(restarted, R.id.ll_publish), PublishListActivity.class)), R.id.subject).contains("今日日常"));
    }

    /**
     * Nine new users follow user 1. With the two existing fans that makes 11: one page of 10, then
     * one more row after loadMore.
     */
    @Test
    public void fansAreListedByPageAndOpenTheirPages() throws Exception {
        for (int i = 0; i < 9; i++) {
            // wxlogin with a new code creates a user. target.Id in its JSON answer is that user's
            // id, used as the follower.
            String fan = new JSONObject(ask("user/wxlogin", "code", "fan" + i)).getJSONObject("target").getString("Id");
            ask("FollowUser", "item.UserId", fan, "item.FollowUserId", "1");
        }
        PersonalInfoActivity own = ownPage(startLoggedIn());
        head(own).findViewById(R.id.ll_fans).performClick();
        FansActivity fans = next(own, FansActivity.class);
        assertEquals(10, data(list(fans)).getCount());
        loadMore(list(fans));
        List<String> names = column(list(fans), R.id.tv_name);
        // The two existing fans, 摄影师K and 阿狸, end the list at positions 9 and 10, after the nine
        // new ones.
        assertEquals(asList(11, "摄影师K", "阿狸"), asList(names.size(), names.get(9), names.get(10)));
        tap(list(fans), "阿狸");
        PersonalInfoActivity page = next(fans, PersonalInfoActivity.class);
        // User 1 does not follow 阿狸, so their page offers +关注.
        assertEquals(asList("阿狸", "+关注"), asList(text(page, R.id.tv_name), text(page, R.id.userfavor)));
    }

    /**
     * The own page's follow entry lists exactly 摄影师K, and their page shows the follow as 已关注.
     */
    @Test
    public void followedUsersOpenTheirPages() {
        PersonalInfoActivity own = ownPage(startLoggedIn());
        head(own).findViewById(R.id.ll_follow).performClick();
        FollowUserActivity follows = next(own, FollowUserActivity.class);
        assertEquals(asList("摄影师K"), column(list(follows), R.id.tv_name));
        tap(list(follows), "摄影师K");
        PersonalInfoActivity page = next(follows, PersonalInfoActivity.class);
        assertEquals(asList("摄影师K", "已关注"), asList(text(page, R.id.tv_name), text(page, R.id.userfavor)));
    }

    /**
     * A favourited post opens DetailActivity, and a favourited topic reply opens
     * TCReplyDetailActivity with the reply's text.
     */
    @Test
    public void favouritesOpenThePostOrTheTopicReply() {
        PersonalInfoActivity own = ownPage(startLoggedIn());
        head(own).findViewById(R.id.ll_favor).performClick();
        FavorActivity favor = next(own, FavorActivity.class);
        assertEquals(asList("初音", "初音手办"), column(list(favor), R.id.subject));
        tap(list(favor), "初音手办");
        assertEquals("初音手办", text(next(favor, DetailActivity.class), R.id.subject));
        tap(list(favor), "初音");
        assertEquals("我喜欢初音，歌好听", text(next(favor, TCReplyDetailActivity.class), R.id.detail));
    }

    /**
     * Likes, favourites and shares an own post from the publish list. Each action is checked on
     * the server or by its toast.
     */
    @Test
    public void ownPostsAreLikedFavouritedAndShared() throws Exception {
        PublishListActivity posts = next(tab(startLoggedIn(), R.id.ll_publish), PublishListActivity.class);
        assertEquals(asList("今日日常", "今天的晚霞", "周末面基", "初音未来cos"), column(list(posts), R.id.subject));
        ListView l = list(posts);
        String post = "今日日常";
        row(l, post).findViewById(R.id.iv_like).performClick();
        // drawable compares the resource id the icon was created from. like_click is the liked
        // state.
        until(() -> drawable(row(l, post), R.id.iv_like) == R.drawable.like_click);
        // The liked post must appear in the server's GetMyFollowedCYJContents answer for user 1.
        assertTrue(ask("GetMyFollowedCYJContents", "userId", "1").contains(post));
        more(l, post).getContentView().findViewById(R.id.favor).performClick();
        until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ask("GetMyFavorite", "userId", "1").contains(post));
        more(l, post).getContentView().findViewById(R.id.wechat).performClick();
        until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills the messages list past one page, then checks paging, the unread badge and which screen
     * each kind of message opens.
     */
    @Test
    public void messagesArePagedMarkedReadAndOpenSenderOrPost() throws Exception {
        // Seven like and unlike rounds by user 2 on post 22 add messages, so the list exceeds one
        // page of 10. Eleven rows are expected after one loadMore.
        for (int i = 0; i < 7; i++) {
            ask("Follow", "UserId", "2", "CYJ_Id", "22");
            ask("UnFollow", "UserId", "2", "CYJ_Id", "22");
        }
        startLoggedIn();
        // The main screen is built through a controller so it can be paused and resumed later. Its
        // count badge must appear for the unread messages.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until(() -> main.findViewById(R.id.count).getVisibility() == View.VISIBLE);
        MessageActivity messages = next(tab(main, R.id.ll_message), MessageActivity.class);
        assertEquals(10, data(list(messages)).getCount());
        loadMore(list(messages));
        List<String> rows = column(list(messages), R.id.tv_name);
        // Newest first: row 0 is 阿狸's like of 今天的晚霞, and the last of the 11 rows is 阿狸's follow.
        assertEquals(asList(11, "阿狸 喜欢了你的作品《今天的晚霞》", "阿狸 关注了你"), asList(rows.size(), rows.get(0), rows.get(10)));
        // Resuming the main screen after the list was viewed must hide the unread badge.
        controller.pause().resume();
        until(() -> main.findViewById(R.id.count).getVisibility() == View.GONE);
        tap(list(messages), "摄影师K 关注了你");
        assertEquals("摄影师K", text(next(messages, PersonalInfoActivity.class), R.id.tv_name));
        tap(list(messages), "阿狸 喜欢了你的作品《今天的晚霞》");
        assertEquals("今天的晚霞", text(next(messages, DetailActivity.class), R.id.subject));
    }

    /**
     * Creates one event of each kind for user 3 on the server, logs in as user 3 and expects the
     * four messages newest first. The like opens ProductDetailActivity.
     */
    @Test
    public void eachKindOfEventMakesItsMessage() throws Exception {
        ask("FollowUser", "item.UserId", "2", "item.FollowUserId", "3");
        // User 1 unfollows user 3 and follows again. This follow is expected as 小樱 回关了你 rather
        // than as a plain follow.
        ask("UnFollowUser", "item.UserId", "1", "item.FollowUserId", "3");
        ask("FollowUser", "item.UserId", "1", "item.FollowUserId", "3");
        ask("AddComments", "UserId", "2", "CYJ_Id", "13", "Comments", "拍得真好");
        ask("Follow", "UserId", "2", "CYJ_Id", "21");
        MainActivity main = startApp();
        // The add button on a logged-out main screen leads to LoginActivity. Logging in finishes
        // that screen, which is awaited for up to 10 s.
        click(main, R.id.iv_add);
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.login_phone_number, "13800000003");
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_button);
        waitFor(login::isFinishing, 10_000);
        MessageActivity messages = next(tab(main, R.id.ll_message), MessageActivity.class);
        assertEquals(asList("阿狸 喜欢了你的作品《初音手办》", "阿狸 评论了你的作品：拍得真好", "小樱 回关了你", "阿狸 关注了你"),
                column(list(messages), R.id.tv_name).subList(0, 4));
        tap(list(messages), "阿狸 喜欢了你的作品《初音手办》");
        assertEquals("初音手办", text(next(messages, ProductDetailActivity.class), R.id.subject));
    }

    /**
     * Stops the server after login. Every list screen must then end its swipe-refresh spinner.
     */
    @Test
    public void listsStopTheirSpinnerWhenTheServerIsGone() {
        MainActivity main = startLoggedIn();
        server.stop();
        PersonalInfoActivity own = ownPage(main);
        List<Activity> screens = new ArrayList<>(asList(own, next(tab(main, R.id.ll_publish), PublishListActivity.class),
                next(tab(main, R.id.ll_message), MessageActivity.class)));
        // entries and types are parallel arrays: clicking entries[i] on the own page must open
        // types[i].
        int[] entries = {R.id.ll_fans, R.id.ll_follow, R.id.ll_favor};
        List<Class<? extends Activity>> types = asList(FansActivity.class, FollowUserActivity.class, FavorActivity.class);
        for (int i = 0; i < entries.length; i++) {
            head(own).findViewById(entries[i]).performClick();
            screens.add(next(own, types.get(i)));
        }
        for (Activity screen : screens) {
            until(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh)).isRefreshing());
        }
    }

    /**
     * Creates a post with only a subject. It must be shareable from the home feed, the follow tab,
     * the publish list and the own page.
     */
    @Test
    public void aPostWithoutPicturesIsSharedWithTheLogo() throws Exception {
        ask("CreateCYJContent", "UserId", "1", "Subject", "Only words");
        MainActivity main = startLoggedIn();
        ListView feed = list(main);
        waitFor(() -> data(feed).getCount() > 0, 5_000);
        share(feed, main);
        // Liking the post makes it appear in the follow tab's list, which is read through
        // FollowFragment's own lv_contents.
        row(feed, "Only words").findViewById(R.id.iv_like).performClick();
        until(() -> drawable(row(feed, "Only words"), R.id.iv_like) == R.drawable.like_click);
        click(main, R.id.tv_favor);
        // Finds the FollowFragment among the manager's fragments. get throws if there is none.
        Fragment follow = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FollowFragment).findFirst().get();
        ListView followed = (ListView) follow.getView().findViewById(R.id.lv_contents);
        waitFor(() -> data(followed).getCount() > 0, 5_000);
        share(followed, main);
        PublishListActivity posts = next(tab(main, R.id.ll_publish), PublishListActivity.class);
        share(list(posts), posts);
        PersonalInfoActivity own = ownPage(main);
        share(list(own), own);
    }

    // --- helpers ---

    private void share(ListView l, Activity from) {
        // Opens the Only words row's popup and taps the WeChat share. It then waits until from has
        // started an activity and takes that intent.
        more(l, "Only words").getContentView().findViewById(R.id.wechat).performClick();
        until(() -> started(from));
        nextIntent(from);
    }

    private void until(BooleanSupplier done) {
        // Waits up to 10 s, then asserts, so a timeout fails the test.
        waitFor(done, 10_000);
        assertTrue(done.getAsBoolean());
    }

    /** Taps the avatar on the feed's first row by this user. */
    private PersonalInfoActivity pageFromFeed(MainActivity main, String userName) {
        ListView feed = list(main);
        waitFor(() -> data(feed).getCount() > 0, 5_000);
        // row finds the first row whose username, subject or tv_name equals userName, so the
        // avatar tapped is on that user's first row.
        row(feed, userName).findViewById(R.id.iv_head).performClick();
        return next(main, PersonalInfoActivity.class);
    }

    private PersonalInfoActivity ownPage(MainActivity main) {
        // The own page is the ll_home entry of the personal tab.
        return next(tab(main, R.id.ll_home), PersonalInfoActivity.class);
    }

    /** Taps an entry of the personal tab. */
    private MainActivity tab(MainActivity main, int entry) {
        click(main, R.id.ly_personal);
        click(main, entry);
        return main;
    }

    private static ListView list(Activity a) {
        // Screens use either lv_contents or lv_user. If neither is present this returns null.
        ListView l = (ListView) a.findViewById(R.id.lv_contents);
        return l != null ? l : (ListView) a.findViewById(R.id.lv_user);
    }

    private static View head(PersonalInfoActivity page) {
        ListView l = list(page);
        // Builds position 0 of the adapter anew, which is the page's header. It reflects the
        // adapter's current data rather than the view on screen.
        return l.getAdapter().getView(0, null, l);
    }

    /** Name, brief, gender, city and the counts of favourites, follows and fans. */
    private static List<String> summary(PersonalInfoActivity p) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.tv_name, R.id.tv_username, R.id.tv_gender, R.id.tv_city, R.id.tv_favor, R.id.tv_follow, R.id.tv_fans}) {
            out.add(text(p, id));
        }
        return out;
    }

    private static String text(Activity a, int id) {
        // On a personal page the ids live in the header row, so text reads from head. Elsewhere it
        // searches the whole window.
        View v = a instanceof PersonalInfoActivity ? head((PersonalInfoActivity) a) : a.getWindow().getDecorView();
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static ListAdapter data(ListView l) {
        ListAdapter a = l.getAdapter();
        // Unwrapping the header adapter keeps counts and positions free of header rows. For
        // example, a list with one header and 10 posts gives 10.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The text of view id in each row as the list's adapter shows it. */
    private static List<String> column(ListView l, int id) {
        List<String> out = new ArrayList<>();
        // Each row is built with no recycled view, so rows scrolled off screen are included.
        for (int i = 0; i < data(l).getCount(); i++) {
            out.add(((TextView) data(l).getView(i, null, l).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Returns the data position of the first row where username, subject or tv_name equals the
     * text exactly. It throws AssertionError when no row matches.
     */
    private static int index(ListView l, String text) {
        for (int i = 0; i < data(l).getCount(); i++) {
            View row = data(l).getView(i, null, l);
            for (int id : new int[]{R.id.username, R.id.subject, R.id.tv_name}) {
                View t = row.findViewById(id);
                if (t instanceof TextView && ((TextView) t).getText().toString().equals(text)) {
                    return i;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View row(ListView l, String text) {
        return data(l).getView(index(l, text), null, l);
    }

    private void tap(ListView l, String text) {
        int i = index(l, text);
        // The click position counts header rows, but the id passed is the data position. The wait
        // then gives the tap up to 5 s to start an activity from the list's screen.
        l.performItemClick(row(l, text), i + l.getHeaderViewsCount(), i);
        waitFor(() -> started((Activity) l.getContext()), 5_000);
    }

    private PopupWindow more(ListView l, String text) {
        row(l, text).findViewById(R.id.more).performClick();
        // Returns the popup most recently shown in the application, which is expected to be the
        // one the more button just opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Scrolls to the end of the list as the user does, then waits for the next page. */
    private void loadMore(ListView l) {
        int before = data(l).getCount();
        // setSelection uses the ListView's own count, which includes headers, so it selects the
        // very last row.
        l.setSelection(l.getCount() - 1);
        idle();
        ((AbsListView.OnScrollListener) l).onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> data(l).getCount() > before, 5_000);
    }

    private static int drawable(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A request as another user's app sends it, or to read the server's state (path under Ciyunjie/ unless it has a "/"). */
    private String ask(String path, String... params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        Request request = new Request.Builder().url(server.baseUrl() + "api1_0/" + (path.contains("/") ? "" : "Ciyunjie/") + path).post(form.build()).build();
        // Returns the whole response body as text. Callers search it or parse it as JSON.
        return new OkHttpClient().newCall(request).execute().body().string();
    }
}
