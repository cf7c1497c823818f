/*
 * Robolectric tests for the topic screens: the hot and new lists, a topic's replies and their sort
 * orders, joining a topic with text, images and tags, a reply's comments, and upvote, favourite,
 * follow and share actions. Tests seed and inspect the test server directly through post() and
 * rows(), which send form fields to its api1_0/Ciyunjie endpoints, and drive the UI from
 * MainActivity through HotNewActivity, TCDetailActivity, TCReplyDetailActivity or JoinTCActivity
 * via topics, topic, replyOf and join, each of which waits for its list to fill. Lists are read
 * through their adapters, so off-screen rows count too.
 */
package com.belberix.inpar.user;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.belberix.inpar.user.view.*;
import com.belberix.inpar.user.view.personal.*;
import com.belberix.inpar.user.view.search.HotNewActivity;
import com.belberix.inpar.user.view.search.tc.*;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import server.TestServer;

/** Topics: lists, replies, joining one, a reply's comments and actions. */
public class TopicTest extends AppTest {
    /**
     * Seeded texts of topics 31 and 32 and of replies 41 and 42; hot order puts T31 first and the
     * default reply order puts R42 above R41.
     */
    private static final String T31 = "你最喜欢的动漫角色", T32 = "漫展攻略", R41 = "我喜欢初音，歌好听", R42 = "永不放弃";

    @Test
    public void hotAndNewListsOpenATopic() {
        HotNewActivity lists = topics(startApp());
        ListView hot = list(lists, true);
        // T31 starts with two replies; the newest tab shows the reverse order, so T32 is the newer
        // topic.
        assertEquals(asList(T31, T32), column(hot, R.id.subject));
        assertEquals("2条回复", text(hot, 0, R.id.number));
        click(lists, R.id.newest);
        assertEquals(asList(T32, T31), column(list(lists, false), R.id.subject));
        hot.performItemClick(null, 0, 0);
        TCDetailActivity topic = next(lists, TCDetailActivity.class);
        assertTrue(visibleTexts(topic).containsAll(asList(T31, "说说你的理由", "动漫", "COS")));
    }

    @Test
    public void topicListPagesAtItsEnd() throws Exception {
        // Ten added topics plus the two seeded make 12; the first page holds 10 and scrolling to
        // the end loads the other 2.
        for (int i = 1; i <= 10; i++) {
            post("CreateTopic", "tc.UserId", "2", "tc.Title", "话题" + i);
        }
        ListView hot = list(topics(startApp()), true);
        assertEquals(10, column(hot, R.id.subject).size());
        scrollToEnd(hot);
        assertEquals(12, column(hot, R.id.subject).size());
    }

    @Test
    public void repliesShowAndOneIsUpvoted() throws Exception {
        // Position 2 counts header rows first, so it is the R41 row; its count goes from 1 to 2
        // and the server records UpVote for user 1.
        ListView replies = topic(startLoggedIn(), 0).findViewById(R.id.lv_contents);
        assertEquals(asList(R42, R41), column(replies, R.id.detail));
        row(replies, 2).findViewById(R.id.vote).performClick();
        idle();
        assertEquals("2", text(replies, 2, R.id.votenum));
        JSONObject stored = reply("41");
        assertTrue(stored.getInt("UpvoteCount") == 2 && stored.getBoolean("UpVote"));
    }

    @Test
    public void upvotingTwiceCountsOnce() throws Exception {
        // User 1 has already voted on reply 41 through the server, so neither the list vote nor
        // the detail's like may add a toast or change the count of 2.
        post("UpvoteSubTopic", "userId", "1", "subTopicId", "41");
        TCDetailActivity topic = topic(startLoggedIn(), 0);
        ListView replies = topic.findViewById(R.id.lv_contents);
        // Baseline taken here so toasts from earlier steps don't skew the comparison below.
        int toasts = ShadowToast.shownToastCount();
        row(replies, 2).findViewById(R.id.vote).performClick();
        TCReplyDetailActivity detail = replyOf(topic, 2);
        click(detail, R.id.like);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("2", text(replies, 2, R.id.votenum));
        // The first vote on this comment counts; the second must raise the already-voted toast.
        View vote = in(detail.findViewById(R.id.lv_comment), 0, R.id.vote);
        vote.performClick();
        idle();
        vote.performClick();
        idle();
        assertEquals("已经赞过了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesSortByTimeUpvotesComments() throws Exception {
        // A newest reply plus two extra upvotes on R42: time order puts the new reply first, sort
        // 1 (upvotes) puts R42 first, and sort 2 puts R41 first, since it holds the seeded
        // comments.
        post("JoinTopic", "tc.ParentId", "31", "tc.UserId", "3", "tc.Content", "卡卡西");
        post("UpvoteSubTopic", "userId", "2", "subTopicId", "42");
        post("UpvoteSubTopic", "userId", "3", "subTopicId", "42");
        TCDetailActivity topic = topic(startApp(), 0);
        ListView replies = topic.findViewById(R.id.lv_contents);
        assertEquals(asList("卡卡西", R42, R41), column(replies, R.id.detail));
        sort(topic, 1);
        assertEquals(asList(R42, R41, "卡卡西"), column(replies, R.id.detail));
        sort(topic, 2);
        assertEquals(asList(R41, "卡卡西", R42), column(replies, R.id.detail));
    }

    @Test
    public void newSortPagesPastTheOldEnd() throws Exception {
        // Twenty more replies make topic 32 the hottest with 21 in all: a page of 20, then 1 more
        // at the end, and sort 1 must restart at 20 and page again.
        for (int i = 1; i <= 20; i++) {
            post("JoinTopic", "tc.ParentId", "32", "tc.UserId", "2", "tc.Content", "r" + i);
        }
        TCDetailActivity topic = topic(startApp(), 0); // the hottest now
        ListView replies = topic.findViewById(R.id.lv_contents);
        assertEquals(20, column(replies, R.id.detail).size());
        scrollToEnd(replies);
        assertEquals(21, column(replies, R.id.detail).size());
        sort(topic, 1);
        assertEquals(20, column(replies, R.id.detail).size());
        scrollToEnd(replies);
        assertEquals(21, column(replies, R.id.detail).size());
    }

    @Test
    public void joinUploadsImageAndAddsReply() throws Exception {
        MainActivity main = startLoggedIn();
        // One copied image is attached; after publishing, topic 31's newest reply must carry the
        // text and an Imgs URL the server answers with 200, and T31's count in the hot list must
        // go from 2 to 3.
        JoinTCActivity join = join(topic(main, 0));
        type(join, R.id.content, "酷");
        pick(join, 1);
        click(join, R.id.publish);
        waitFor(join::isFinishing, 10_000);
        JSONObject added = rows("GetTCSubTopics", "condition.TopicId", "31").getJSONObject(0);
        assertEquals("酷", added.getString("Content"));
        assertEquals(200, ((HttpURLConnection) new URL(added.getString("Imgs")).openConnection()).getResponseCode());
        click(main, R.id.ll_tc);
        assertEquals("3条回复", text(list(next(main, HotNewActivity.class), true), 0, R.id.number));
    }

    @Test
    public void publishAgainAfterAFailedUploadSendsBothImages() throws Exception {
        JoinTCActivity join = join(topic(startLoggedIn(), 0));
        type(join, R.id.content, "再来");
        choose(join, bigFile().getPath(), "stubs/server/img/red.png"); // the big one is shrunk first, so sent last
        // Only the first upload fails; the second publish must still send both images, giving two
        // ';'-separated entries with no "null" left from the failed attempt.
        server.failUploads(1);
        click(join, R.id.publish);
        waitFor(() -> "上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        idle();
        click(join, R.id.publish);
        waitFor(join::isFinishing, 10_000);
        String imgs = rows("GetTCSubTopics", "condition.TopicId", "31").getJSONObject(0).getString("Imgs");
        assertEquals(2, imgs.split(";").length);
        assertFalse(imgs, imgs.contains("null"));
    }

    @Test
    public void publishWithAnImageThatCannotBeReadSendsItAsItIs() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device, which decodes no such file
        JoinTCActivity join = join(topic(startLoggedIn(), 0));
        type(join, R.id.content, "大图");
        // The 3 MB zero-filled file cannot be decoded, so the shrink step gets no bitmap;
        // publishing must still finish.
        choose(join, bigFile().getPath());
        click(join, R.id.publish);
        waitFor(join::isFinishing, 10_000);
        assertTrue(join.isFinishing());
    }

    @Test
    public void failedLoadsStopTheSpinnersAndKeepThePage() throws Exception {
        for (int i = 1; i <= 10; i++) {
            post("CreateTopic", "tc.UserId", "2", "tc.Title", "话题" + i);
        }
        MainActivity main = startApp();
        ListView hot = list(topics(main), true);
        // With the server stopped the page request fails, and the footer load_layout must be
        // hidden again.
        server.stop();
        scrollToEnd(hot);
        assertEquals(View.GONE, hot.findViewById(R.id.load_layout).getVisibility());
        // A fresh server needs its ten extra topics again so the same list can then page from 10
        // to 12.
        server = TestServer.fresh();
        for (int i = 1; i <= 10; i++) {
            post("CreateTopic", "tc.UserId", "2", "tc.Title", "话题" + i);
        }
        scrollToEnd(hot);
        assertEquals(12, column(hot, R.id.subject).size());
        TCDetailActivity topic = topic(main, 0);
        // A failing sort request must still stop the swipe-refresh spinner.
        server.stop();
        sort(topic, 1);
        waitFor(() -> !((SwipeRefreshLayout) topic.findViewById(R.id.swipe_refresh)).isRefreshing(), 5_000);
        assertFalse(((SwipeRefreshLayout) topic.findViewById(R.id.swipe_refresh)).isRefreshing());
    }

    @Test
    public void tagsRoundTrip() throws Exception {
        JoinTCActivity join = join(topic(startLoggedIn(), 0));
        type(join, R.id.content, "标签");
        // Rows 6 and 0 of AddTagActivity are picked in turn; Robolectric does not pass results
        // between activities, so each result intent is handed back to join by hand.
        for (int row : new int[] {6, 0}) {
            click(join, R.id.tv_tag);
            AddTagActivity tags = next(join, AddTagActivity.class);
            ((ListView) tags.findViewById(R.id.lv_add_tag)).performItemClick(null, row, row);
            shadowOf(join).receiveResult(new Intent(join, AddTagActivity.class), Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        }
        click(join, R.id.publish);
        waitFor(join::isFinishing, 10_000);
        assertEquals("动漫;COS", rows("GetTCSubTopics", "condition.TopicId", "31").getJSONObject(0).getString("Tags"));
    }

    @Test
    public void deleteAtCapBringsBackAddTile() throws Exception {
        JoinTCActivity join = join(topic(startLoggedIn(), 0));
        // Twenty picks fill the grid to its cap with no add tile; deleting one leaves 19 photos
        // and brings the add tile back at cell 19, so there are still 20 children.
        pick(join, 20);
        ViewGroup grid = join.findViewById(R.id.gv_pic);
        assertEquals(20, grid.getChildCount());
        assertEquals(View.GONE, in(grid, 19, R.id.iv_add).getVisibility());
        in(grid, 0, R.id.iv_delete).performClick();
        idle();
        assertEquals(20, grid.getChildCount());
        assertEquals(View.VISIBLE, in(grid, 19, R.id.iv_add).getVisibility());
    }

    @Test
    public void replyCommentsRepliesUpvotes() throws Exception {
        TCReplyDetailActivity detail = replyOf(topic(startLoggedIn(), 0), 2);
        ListView comments = detail.findViewById(R.id.lv_comment);
        assertEquals(asList("初音永远的神", "同意！"), column(comments, R.id.comment));
        click(detail, R.id.comment);
        type(detail, R.id.et_comment, "好听");
        click(detail, R.id.send);
        // A new comment goes to the top, above the two seeded ones.
        assertEquals(asList("好听", "初音永远的神", "同意！"), column(comments, R.id.comment));
        // Tapping the comment at row 2 opens a popup whose tv_comment starts an answer to that
        // comment.
        in(comments, 2, R.id.comment).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_comment).performClick();
        type(detail, R.id.et_comment, "再握手");
        click(detail, R.id.send);
        assertTrue(visibleTexts(detail).contains("再握手"));
        in(comments, 1, R.id.vote).performClick();
        idle();
        assertTrue(rows("GetTCSubTopicsComments", "condition.SubTopicId", "41", "condition.UserId", "1")
                .getJSONObject(1).getBoolean("UpVote"));
        // 3 is the two seeded comments plus the new one; the answer to a comment is not counted.
        assertEquals(3, reply("41").getInt("ReplyCount"));
    }

    @Test
    public void replyActionsAndFavourites() throws Exception {
        MainActivity main = startLoggedIn();
        TCReplyDetailActivity detail = replyOf(topic(main, 0), 2);
        click(detail, R.id.like);
        // The two favor taps alternate the stored flag: Favorite is false after the first and true
        // after the second.
        click(detail, R.id.favor);
        assertEquals(R.drawable.vote, icon(detail.findViewById(R.id.iv_like)));
        assertEquals(R.drawable.collect, icon(detail.findViewById(R.id.favor)));
        JSONObject stored = reply("41");
        assertTrue(stored.getBoolean("UpVote") && !stored.getBoolean("Favorite"));
        click(detail, R.id.favor);
        click(detail, R.id.userfavor);
        assertTrue(visibleTexts(detail).contains("已关注"));
        stored = reply("41");
        assertTrue(stored.getBoolean("Favorite") && stored.getBoolean("UserFollowed"));
        click(detail, R.id.share);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        // Item 3 of the share dialog must give a success toast and a text intent that names reply
        // 41.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(nextIntent(detail).getStringExtra(Intent.EXTRA_TEXT).contains("id=41"));
        // Personal tab, then home, opens PersonalInfoActivity; favourites row 0 is reply 41 and
        // must open its detail with R41 and its comment.
        click(main, R.id.ly_personal);
        click(main, R.id.ll_home);
        PersonalInfoActivity me = next(main, PersonalInfoActivity.class);
        click(me, R.id.ll_favor);
        FavorActivity favors = next(me, FavorActivity.class);
        ((ListView) favors.findViewById(R.id.lv_contents)).performItemClick(null, 0, 0);
        waitFor(() -> started(favors), 10_000);
        assertTrue(visibleTexts(next(favors, TCReplyDetailActivity.class)).containsAll(asList(R41, "同意！")));
    }

    @Test
    public void imagesOpenPictureViewer() {
        TCDetailActivity topic = topic(startApp(), 0);
        // On both the topic detail and the reply detail, the first image in lv_image must open the
        // viewer at "1/1".
        for (Activity screen : new Activity[] {topic, replyOf(topic, 2)}) {
            ((ViewGroup) screen.findViewById(R.id.lv_image)).getChildAt(0).performClick();
            assertTrue(visibleTexts(next(screen, PicDetailActivity.class)).contains("1/1"));
        }
    }

    private HotNewActivity topics(MainActivity main) {
        click(main, R.id.ly_search);
        click(main, R.id.ll_tc);
        HotNewActivity lists = next(main, HotNewActivity.class);
        // More than one row is required, so the wait does not stop at a header or footer alone.
        waitFor(() -> list(lists, true).getCount() > 1, 10_000);
        return lists;
    }

    private TCDetailActivity topic(MainActivity main, int row) {
        HotNewActivity lists = topics(main);
        list(lists, true).performItemClick(null, row, row);
        TCDetailActivity topic = next(lists, TCDetailActivity.class);
        // More than two rows means replies have arrived beyond the list's extra rows.
        waitFor(() -> ((ListView) topic.findViewById(R.id.lv_contents)).getCount() > 2, 10_000);
        return topic;
    }

    private TCReplyDetailActivity replyOf(TCDetailActivity topic, int position) {
        ((ListView) topic.findViewById(R.id.lv_contents)).performItemClick(null, position, position);
        TCReplyDetailActivity detail = next(topic, TCReplyDetailActivity.class);
        waitFor(() -> ((ListView) detail.findViewById(R.id.lv_comment)).getCount() > 0, 10_000);
        return detail;
    }

    private JoinTCActivity join(TCDetailActivity topic) {
        click(topic, R.id.jointc);
        return next(topic, JoinTCActivity.class);
    }

    /**
     * Picks the TCFragment whose isHot argument matches; returns null if no fragment matches.
     */
    private static ListView list(HotNewActivity lists, boolean hot) {
        for (Fragment f : lists.getSupportFragmentManager().getFragments()) {
            if (f instanceof TCFragment && f.getArguments().getBoolean("isHot") == hot) {
                return f.getView().findViewById(R.id.lv_contents);
            }
        }
        return null;
    }

    private void sort(TCDetailActivity topic, int which) {
        click(topic, R.id.l_type);
        // Dialog item 1 sorts by upvotes and 2 by comments, as the sort test shows; idle() lets
        // the reload finish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /** Scrolls to the last row and lets it settle, as a fling does. */
    private void scrollToEnd(ListView list) {
        int before = list.getCount();
        list.setSelection(before - 1);
        idle();
        ((PullUpLoadMoreListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Passes once a new page adds rows, or after the 3_000 bound.
        waitFor(() -> list.getCount() > before, 3_000);
    }

    /** Taps the add tile; the picker hands back n photos. */
    private void pick(JoinTCActivity join, int n) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        File dir = Files.createTempDirectory("pics").toFile();
        for (int i = 0; i < n; i++) {
            // Distinct file names give n separate paths, each a copy of red.png.
            paths.add(Files.copy(new File("stubs/server/img/red.png").toPath(), new File(dir, i + ".png").toPath()).toString());
        }
        choose(join, paths.toArray(new String[0]));
    }

    /** Taps the add tile; the picker hands back these files. */
    private void choose(JoinTCActivity join, String... paths) {
        // Cell 0 holds the add tile while the grid is empty.
        in(join.findViewById(R.id.gv_pic), 0, R.id.iv_add).performClick();
        // The result is matched to the picker's own started intent and carries the paths under
        // select_result.
        shadowOf(join).receiveResult(nextIntent(join), Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(asList(paths))));
        idle();
    }

    /** A 3 MB file that is no image. */
    private static File bigFile() throws IOException {
        File big = File.createTempFile("big", ".png");
        // 3 * 1024 * 1024 = 3,145,728 zero bytes, which no image decoder reads.
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        return big;
    }

    private View row(ListView list, int pos) {
        // Selecting scrolls pos into view, so pos minus the first visible position is its child
        // index.
        list.setSelection(pos);
        idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static String text(ListView list, int pos, int id) {
        // Builds a fresh row from the adapter, so off-screen rows can be read; pos counts header
        // rows.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Skips headers and footers: with 1 header, 2 replies and 1 footer, count is 4 and i runs
        // over 1 and 2.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(text(list, i, id));
        }
        return texts;
    }

    private static View in(ViewGroup list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    private static int icon(View image) {
        // Returns the drawable resource id the image was made from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private JSONObject reply(String id) throws Exception {
        // The query is for user 1, so UpVote, Favorite and UserFollowed reflect that user.
        return rows("GetTCSubTopics", "condition.SubTopicId", id, "condition.UserId", "1").getJSONObject(0);
    }

    private JSONArray rows(String api, String... form) throws Exception {
        return new JSONObject(post(api, form)).getJSONArray("Rows");
    }

    private String post(String api, String... form) throws Exception {
        // pagesize=100 makes rows() get up to 100 rows in one reply rather than one page.
        URLConnection c = new URL(server.baseUrl() + "api1_0/Ciyunjie/" + api + "?pagesize=100").openConnection();
        c.setDoOutput(true);
        try (Writer out = new OutputStreamWriter(c.getOutputStream(), "UTF-8")) {
            // form holds name, value pairs; an odd length throws on form[i + 1].
            for (int i = 0; i < form.length; i += 2) {
                out.write(form[i] + "=" + URLEncoder.encode(form[i + 1], "UTF-8") + "&");
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole response body one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
