package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.view.AddTagActivity;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.personal.FavorActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.view.search.HotNewActivity;
import com.belberix.inpar.user.view.search.tc.JoinTCActivity;
import com.belberix.inpar.user.view.search.tc.TCDetailActivity;
import com.belberix.inpar.user.view.search.tc.TCFragment;
import com.belberix.inpar.user.view.search.tc.TCReplyDetailActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Topics: their hot/new lists, a topic's replies, joining one, a reply's comments and actions, images. */
public class TopicTest extends AppTest {
    private static final String T31 = "你最喜欢的动漫角色", T32 = "漫展攻略";
    private static final String R41 = "我喜欢初音，歌好听", R42 = "永不放弃";

    @Test
    public void hotAndNewListsShowTopicsAndARowOpensIt() {
        HotNewActivity lists = topics(startApp());
        ListView hot = list(lists, true);
        assertEquals(Arrays.asList(T31, T32), column(hot, R.id.subject));
        assertEquals("2条回复", text(hot, 0, R.id.number));
        click(lists, R.id.newest);
        assertEquals(Arrays.asList(T32, T31), column(list(lists, false), R.id.subject));
        hot.performItemClick(null, 0, 0);
        TCDetailActivity topic = next(lists, TCDetailActivity.class);
        assertTrue(visibleTexts(topic).containsAll(Arrays.asList(T31, "说说你的理由")));
        assertEquals(Arrays.asList(R42, R41), column(topic.findViewById(R.id.lv_contents), R.id.detail));
    }

    @Test
    public void topicListLoadsTheNextPageAtItsEnd() throws Exception {
        for (int i = 1; i <= 10; i++) {
            post("api1_0/Ciyunjie/CreateTopic", "tc.UserId", "2", "tc.Title", "话题" + i, "tc.Content", "内容");
        }
        HotNewActivity lists = topics(startApp());
        ListView hot = list(lists, true);
        assertEquals(10, column(hot, R.id.subject).size());
        scrollToEnd(hot);
        assertEquals(12, column(hot, R.id.subject).size());
    }

    @Test
    public void repliesShowAndOneIsUpvoted() throws Exception {
        TCDetailActivity topic = topic(startLoggedIn(), 0);
        ListView replies = topic.findViewById(R.id.lv_contents);
        assertEquals(Arrays.asList(R42, R41), column(replies, R.id.detail));
        row(replies, 2).findViewById(R.id.vote).performClick();
        idle();
        assertEquals("2", text(replies, 2, R.id.votenum));
        assertEquals(R.drawable.vote, icon(row(replies, 2).findViewById(R.id.iv_vote)));
        assertEquals(2, reply("41", "1").getInt("UpvoteCount"));
        assertTrue(reply("41", "1").getBoolean("UpVote"));
    }

    @Test
    public void upvotingTwiceCountsOnce() throws Exception {
        TCDetailActivity topic = topic(startLoggedIn(), 0);
        ListView replies = topic.findViewById(R.id.lv_contents);
        for (int i = 0; i < 2; i++) {
            row(replies, 2).findViewById(R.id.vote).performClick();
            idle();
        }
        assertEquals("2", text(replies, 2, R.id.votenum));
        assertEquals(2, reply("41", "1").getInt("UpvoteCount"));
        TCReplyDetailActivity detail = replyOf(topic, 2);
        click(detail, R.id.like);
        assertEquals(2, reply("41", "1").getInt("UpvoteCount"));
        ListView comments = detail.findViewById(R.id.lv_comment);
        for (int i = 0; i < 2; i++) {
            comments.getChildAt(0).findViewById(R.id.vote).performClick();
            idle();
        }
        assertEquals("已经赞过了", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.vote, icon(comments.getChildAt(0).findViewById(R.id.vote)));
    }

    @Test
    public void repliesSortByTimeUpvotesOrComments() throws Exception {
        post("api1_0/Ciyunjie/JoinTopic", "tc.ParentId", "31", "tc.UserId", "3", "tc.Content", "卡卡西");
        post("api1_0/Ciyunjie/UpvoteSubTopic", "userId", "2", "subTopicId", "42");
        post("api1_0/Ciyunjie/UpvoteSubTopic", "userId", "3", "subTopicId", "42");
        TCDetailActivity topic = topic(startApp(), 0);
        ListView replies = topic.findViewById(R.id.lv_contents);
        assertEquals(Arrays.asList("卡卡西", R42, R41), column(replies, R.id.detail));
        sort(topic, 1);
        assertEquals(Arrays.asList(R42, R41, "卡卡西"), column(replies, R.id.detail));
        assertEquals("点赞数", ((TextView) topic.findViewById(R.id.type)).getText().toString());
        sort(topic, 2);
        assertEquals(Arrays.asList(R41, "卡卡西", R42), column(replies, R.id.detail));
        sort(topic, 0);
        assertEquals(Arrays.asList("卡卡西", R42, R41), column(replies, R.id.detail));
    }

    @Test
    public void aNewSortLoadsPagesPastTheOldOrdersEnd() throws Exception {
        for (int i = 1; i <= 20; i++) {
            post("api1_0/Ciyunjie/JoinTopic", "tc.ParentId", "32", "tc.UserId", "2", "tc.Content", "回复" + i);
        }
        TCDetailActivity topic = topic(startApp(), 0); // now the hottest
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
    public void joiningATopicUploadsImagesAndAddsTheReply() throws Exception {
        MainActivity main = startLoggedIn();
        JoinTCActivity join = join(topic(main, 0));
        type(join, R.id.title, "佐助");
        type(join, R.id.content, "酷");
        pick(join, images(1));
        click(join, R.id.publish);
        waitFor(join::isFinishing, 10_000);
        JSONObject added = rows("api1_0/Ciyunjie/GetTCSubTopics", "condition.TopicId", "31").getJSONObject(0);
        assertEquals("酷", added.getString("Content"));
        assertEquals(200, code(added.getString("Imgs")));
        main.onBackPressed();
        main.findViewById(R.id.ll_tc).performClick();
        HotNewActivity lists = next(main, HotNewActivity.class);
        assertEquals("3条回复", text(list(lists, true), 0, R.id.number));
    }

    @Test
    public void tagsGoJoinedWithBarAndComeBackWithSemicolons() throws Exception {
        TCDetailActivity topic = topic(startLoggedIn(), 0);
        assertEquals(2, ((RecyclerView) topic.findViewById(R.id.tag_list)).getAdapter().getItemCount());
        JoinTCActivity join = join(topic);
        type(join, R.id.content, "标签");
        click(join, R.id.tv_tag);
        AddTagActivity tags = next(join, AddTagActivity.class);
        ((ListView) tags.findViewById(R.id.lv_add_tag)).performItemClick(null, 6, 6);
        returnTo(join, tags);
        click(join, R.id.tv_tag);
        tags = next(join, AddTagActivity.class);
        type(tags, R.id.et_name, "原创");
        click(tags, R.id.tv_confirm);
        returnTo(join, tags);
        click(join, R.id.publish);
        waitFor(join::isFinishing, 10_000);
        JSONObject added = rows("api1_0/Ciyunjie/GetTCSubTopics", "condition.TopicId", "31").getJSONObject(0);
        assertEquals("动漫;原创", added.getString("Tags"));
    }

    @Test
    public void deletingAnImageAtTheCapBringsBackTheAddTile() throws Exception {
        JoinTCActivity join = join(topic(startLoggedIn(), 0));
        pick(join, images(20));
        GridView grid = join.findViewById(R.id.gv_pic);
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getChildAt(19).findViewById(R.id.iv_add).getVisibility());
        grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        idle();
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(19).findViewById(R.id.iv_add).getVisibility());
    }

    @Test
    public void aReplyShowsItsCommentsAndTakesCommentsRepliesAndUpvotes() throws Exception {
        TCReplyDetailActivity detail = replyOf(topic(startLoggedIn(), 0), 2);
        ListView comments = detail.findViewById(R.id.lv_comment);
        assertEquals(Arrays.asList("初音永远的神", "同意！"), column(comments, R.id.comment));
        assertTrue(visibleTexts(detail).contains("握手"));
        click(detail, R.id.comment);
        type(detail, R.id.et_comment, "好听");
        click(detail, R.id.send);
        assertEquals(Arrays.asList("好听", "初音永远的神", "同意！"), column(comments, R.id.comment));
        comments.getChildAt(2).findViewById(R.id.comment).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_comment).performClick();
        type(detail, R.id.et_comment, "再握手");
        click(detail, R.id.send);
        assertTrue(visibleTexts(detail).containsAll(Arrays.asList("再握手", "小樱")));
        comments.getChildAt(1).findViewById(R.id.vote).performClick();
        idle();
        assertEquals(R.drawable.vote, icon(comments.getChildAt(1).findViewById(R.id.vote)));
        JSONArray stored = rows("api1_0/Ciyunjie/GetTCSubTopicsComments", "condition.SubTopicId", "41", "condition.UserId", "1");
        assertTrue(stored.getJSONObject(1).getBoolean("UpVote"));
        assertEquals(2, stored.getJSONObject(2).getJSONArray("ReplyList").length());
        assertEquals(3, reply("41", "1").getInt("ReplyCount"));
    }

    @Test
    public void aReplyIsUpvotedUnfavouritedFavouritedItsAuthorFollowedAndShared() throws Exception {
        TCReplyDetailActivity detail = replyOf(topic(startLoggedIn(), 0), 2);
        click(detail, R.id.like);
        assertEquals(R.drawable.vote, icon(detail.findViewById(R.id.iv_like)));
        assertTrue(reply("41", "1").getBoolean("UpVote"));
        assertEquals(R.drawable.collect_click, icon(detail.findViewById(R.id.favor)));
        click(detail, R.id.favor);
        assertEquals(R.drawable.collect, icon(detail.findViewById(R.id.favor)));
        assertTrue(!reply("41", "1").getBoolean("Favorite"));
        click(detail, R.id.favor);
        assertTrue(reply("41", "1").getBoolean("Favorite"));
        click(detail, R.id.userfavor);
        assertEquals("已关注", ((TextView) detail.findViewById(R.id.userfavor)).getText().toString());
        assertTrue(reply("41", "1").getBoolean("UserFollowed"));
        click(detail, R.id.share);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFavouriteReplyOpensFromMyFavourites() {
        MainActivity main = startLoggedIn();
        click(main, R.id.ly_personal);
        click(main, R.id.ll_home);
        PersonalInfoActivity me = next(main, PersonalInfoActivity.class);
        click(me, R.id.ll_favor);
        FavorActivity favors = next(me, FavorActivity.class);
        ((ListView) favors.findViewById(R.id.lv_contents)).performItemClick(null, 0, 0);
        waitFor(() -> started(favors), 10_000);
        TCReplyDetailActivity detail = next(favors, TCReplyDetailActivity.class);
        assertTrue(visibleTexts(detail).containsAll(Arrays.asList(R41, "同意！")));
    }

    @Test
    public void topicAndReplyImagesOpenThePictureViewer() {
        TCDetailActivity topic = topic(startApp(), 0);
        ((ViewGroup) topic.findViewById(R.id.lv_image)).getChildAt(0).performClick();
        PicDetailActivity pic = next(topic, PicDetailActivity.class);
        assertEquals("1/1", ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());
        TCReplyDetailActivity detail = replyOf(topic, 2);
        ((ViewGroup) detail.findViewById(R.id.lv_image)).getChildAt(0).performClick();
        pic = next(detail, PicDetailActivity.class);
        assertEquals("1/1", ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());
    }

    // --- paths through the app ---

    private HotNewActivity topics(MainActivity main) {
        click(main, R.id.ly_search);
        click(main, R.id.ll_tc);
        HotNewActivity lists = next(main, HotNewActivity.class);
        waitFor(() -> list(lists, true).getCount() > 1, 10_000);
        return lists;
    }

    /** The topic at row `index` of the hot list. */
    private TCDetailActivity topic(MainActivity main, int index) {
        HotNewActivity lists = topics(main);
        list(lists, true).performItemClick(null, index, index);
        TCDetailActivity topic = next(lists, TCDetailActivity.class);
        ListView replies = topic.findViewById(R.id.lv_contents);
        waitFor(() -> replies.getCount() > 2, 10_000);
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

    private static ListView list(HotNewActivity lists, boolean hot) {
        for (Fragment f : lists.getSupportFragmentManager().getFragments()) {
            if (f instanceof TCFragment && f.getArguments().getBoolean("isHot") == hot) {
                return f.getView().findViewById(R.id.lv_contents);
            }
        }
        throw new AssertionError("no list");
    }

    /** Picks the sort order at `which` from the header's menu. */
    private void sort(TCDetailActivity topic, int which) {
        click(topic, R.id.l_type);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    /** Scrolls the list to its last row and lets it settle, as a fling to the end does. */
    private void scrollToEnd(ListView list) {
        int before = list.getCount();
        list.setSelection(before - 1);
        idle();
        ((PullUpLoadMoreListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getCount() > before, 3_000);
    }

    /** Image files as the picker hands them back, delivered to the add tile's request. */
    private void pick(JoinTCActivity join, ArrayList<String> paths) {
        ((ViewGroup) join.findViewById(R.id.gv_pic)).getChildAt(0).findViewById(R.id.iv_add).performClick();
        shadowOf(join).receiveResult(nextIntent(join), Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        idle();
    }

    /** Hands the finished screen's result back to the one that started it. */
    private void returnTo(Activity from, Activity done) {
        shadowOf(from).receiveResult(new Intent(from, done.getClass()), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private static ArrayList<String> images(int n) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        File dir = Files.createTempDirectory("pics").toFile();
        for (int i = 0; i < n; i++) {
            File f = new File(dir, "pic" + i + ".png");
            Files.copy(new File("stubs/server/img/red.png").toPath(), f.toPath());
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    // --- what the user sees ---

    /** The row at `position`, scrolled into view. */
    private View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The texts with this id in the list's rows, headers and footers left out. */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(text(list, i, id));
        }
        return texts;
    }

    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    // --- the server's later answers ---

    private JSONObject reply(String id, String viewer) throws Exception {
        return rows("api1_0/Ciyunjie/GetTCSubTopics", "condition.SubTopicId", id, "condition.UserId", viewer).getJSONObject(0);
    }

    private JSONArray rows(String path, String... form) throws Exception {
        return new JSONObject(post(path, form)).getJSONArray("Rows");
    }

    private String post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path + "?pagesize=100").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    private static int code(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}
