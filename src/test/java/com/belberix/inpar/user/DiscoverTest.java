package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.tc.TCInfo;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.search.HotFragment;
import com.belberix.inpar.user.view.search.ActivityFragment;
import com.belberix.inpar.user.view.search.CosFragment;
import com.belberix.inpar.user.view.search.ProductFragment;
import com.belberix.inpar.user.view.search.ProductInfoFragment;
import com.belberix.inpar.user.view.search.ProductOfficialFragment;
import com.belberix.inpar.user.view.search.ProductRealFragment;
import com.belberix.inpar.user.view.search.SearchResultFragment;
import com.belberix.inpar.user.view.search.SearchUserResultFragment;
import com.belberix.inpar.user.view.search.SquareFragment;
import com.belberix.inpar.user.view.search.VideoFragment;
import com.belberix.inpar.user.view.search.HotNewActivity;
import com.belberix.inpar.user.view.search.NormalActivity;
import com.belberix.inpar.user.view.search.ProductDetailActivity;
import com.belberix.inpar.user.view.search.SearchFragment;
import com.belberix.inpar.user.view.search.SearchResultActivity;
import com.belberix.inpar.user.widget.MyLinearLayoutForListView;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Discover (the search tab): its home, the tag and user search, the hot/new and plain lists, products. */
public class DiscoverTest extends AppTest {

    @Test
    public void homeShowsPreviewsThatOpenTheirPostsAndLists() throws Exception {
        MainActivity main = startApp();
        View home = discover(main);
        assertEquals(subjects("10", 4), rows(home, R.id.gv_cos));
        assertEquals(subjects("2", 4), rows(home, R.id.gv_square));
        assertEquals(subjects("1", 3), rows(home, R.id.lv_exhibition));
        assertEquals(subjects("5", 4), rows(home, R.id.gv_product));
        assertEquals(titles(http("api1_0/Ciyunjie/GetHotTCTopics?page=1&pagesize=4", "")), rows(home, R.id.lv_tc));

        List<String> opened = new ArrayList<>();
        for (int id : new int[]{R.id.gv_cos, R.id.gv_square, R.id.lv_exhibition, R.id.gv_product, R.id.lv_tc}) {
            ((AdapterView<?>) home.findViewById(id)).performItemClick(null, 0, 0);
            opened.add(opened(main));
        }
        assertEquals(Arrays.asList("DetailActivity " + subjects("10", 1).get(0), "DetailActivity " + subjects("2", 1).get(0),
                "DetailActivity " + subjects("1", 1).get(0), "ProductDetailActivity " + subjects("5", 1).get(0),
                "TCDetailActivity " + rows(home, R.id.lv_tc).get(0)), opened);

        opened.clear();
        AdapterView<?> icons = home.findViewById(R.id.gv);
        for (int i = 0; i < icons.getCount(); i++) {
            icons.performItemClick(null, i, 0);
            opened.add(opened(main));
        }
        for (int id : new int[]{R.id.ll_cos, R.id.ll_square, R.id.ll_exhibition, R.id.ll_tc, R.id.ll_product}) {
            click(main, id);
            opened.add(opened(main));
        }
        assertEquals(Arrays.asList("HotNewActivity 10", "NormalActivity 6", "HotNewActivity 5", "NormalActivity 3",
                "NormalActivity 2", "HotNewActivity 10", "NormalActivity 2", "NormalActivity 1", "HotNewActivity 1000",
                "HotNewActivity 5"), opened);

        // the banner: every banner post, a vote (ItemType 3) opening its vote screen
        List<String> expected = new ArrayList<>();
        JSONArray banner = http("api1_0/Ciyunjie/GetBannerCYJContents", "").getJSONArray("Rows");
        for (int i = 0; i < banner.length(); i++) {
            JSONObject row = banner.getJSONObject(i);
            expected.add((row.getInt("ItemType") == 3 ? "VoteDetailActivtiy " : "DetailActivity ") + row.getString("Subject"));
        }
        ViewPager pages = (ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0);
        opened.clear();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            page(pages, i).performClick();
            opened.add(opened(main));
        }
        Collections.sort(expected);
        Collections.sort(opened);
        assertEquals(expected, opened);
    }

    @Test
    public void homeReloadsOnPullAndOnTappingTheTabAgain() throws Exception {
        MainActivity main = startApp();
        View home = discover(main);
        publish("10", "雨中cos");
        pull(home);
        waitFor(() -> rows(home, R.id.gv_cos).contains("雨中cos"), 10_000);
        assertEquals(subjects("10", 4), rows(home, R.id.gv_cos));
        publish("5", "新手办");
        click(main, R.id.ly_search);
        waitFor(() -> rows(home, R.id.gv_product).contains("新手办"), 10_000);
        assertEquals(subjects("5", 4), rows(home, R.id.gv_product));
    }

    @Test
    public void searchFindsPostsByTagAndUsersToFollowAndUnfollow() throws Exception {
        MainActivity main = startLoggedIn();
        discover(main);
        click(main, R.id.ll_search);
        SearchResultActivity search = next(main, SearchResultActivity.class);
        enter(search, "社团");
        View all = fragment(search, SearchResultFragment.class).getView();
        waitFor(() -> rows(all, R.id.lv_contents).size() > 0, 10_000);
        assertEquals(tagged("社团", null), rows(all, R.id.lv_contents));
        click(search, R.id.square);
        View square = fragment(search, SearchResultFragment.class).getView();
        waitFor(() -> rows(square, R.id.lv_contents).size() > 0, 10_000);
        assertEquals(tagged("社团", "2"), rows(square, R.id.lv_contents));

        click(search, R.id.user);
        enter(search, "摄影");
        View users = fragment(search, SearchUserResultFragment.class).getView();
        waitFor(() -> rows(users, R.id.lv_contents).size() > 0, 10_000);
        assertEquals(Arrays.asList("摄影师K"), rows(users, R.id.lv_contents));
        assertEquals(search.getString(R.string.hasfavor), label(users, R.id.userfavor));
        row(users, R.id.lv_contents, 0).findViewById(R.id.userfavor).performClick();
        waitFor(() -> label(users, R.id.userfavor).equals(search.getString(R.string.addfavor)), 10_000);
        assertFalse(followed("1").contains("3"));
        row(users, R.id.lv_contents, 0).findViewById(R.id.userfavor).performClick();
        waitFor(() -> label(users, R.id.userfavor).equals(search.getString(R.string.hasfavor)), 10_000);
        assertTrue(followed("1").contains("3"));
    }

    @Test
    public void tagSearchMatchesOnlyPostsCarryingTheTag() throws Exception {
        MainActivity main = startApp();
        discover(main);
        click(main, R.id.ll_search);
        SearchResultActivity search = next(main, SearchResultActivity.class);
        enter(search, "cos");
        View all = fragment(search, SearchResultFragment.class).getView();
        waitFor(() -> rows(all, R.id.lv_contents).size() > 0, 10_000);
        assertEquals(tagged("cos", null), rows(all, R.id.lv_contents));
        assertFalse(rows(all, R.id.lv_contents).contains("新春cos大赛")); // "cos" in its title, no tag
    }

    @Test
    public void hotNewListsShowCosByLikesProductsAndVideos() throws Exception {
        MainActivity main = startLoggedIn();
        discover(main);
        click(main, R.id.ll_cos);
        HotNewActivity cos = next(main, HotNewActivity.class);
        View hot = fragment(cos, CosFragment.class).getView();
        waitFor(() -> rows(hot, R.id.v_list).size() > 0, 10_000);
        assertEquals(byLikes("10"), rows(hot, R.id.v_list));
        click(cos, R.id.newest);
        View newest = fragment(cos, CosFragment.class).getView();
        waitFor(() -> rows(newest, R.id.v_list).size() > 0, 10_000);
        assertEquals(subjects("10", 10), rows(newest, R.id.v_list));
        String first = post("10").getString("CYJ_Id");
        row(newest, R.id.v_list, 0).findViewById(R.id.vote).performClick();
        waitFor(() -> drawn(row(newest, R.id.v_list, 0), R.id.vote) == R.drawable.vote, 10_000);
        assertTrue(http("api1_0/Ciyunjie/GetCYJContents", "UserId=1&CYJ_Id=" + first).getJSONArray("Rows")
                .getJSONObject(0).getBoolean("Followed"));

        click(main, R.id.ll_product);
        HotNewActivity products = next(main, HotNewActivity.class);
        View productList = fragment(products, ProductFragment.class).getView();
        waitFor(() -> rows(productList, R.id.gv_product).size() > 0, 10_000);
        assertEquals(byLikes("5"), rows(productList, R.id.gv_product));
        ((AdapterView<?>) productList.findViewById(R.id.gv_product)).performItemClick(null, 0, 0);
        assertEquals("ProductDetailActivity " + byLikes("5").get(0), opened(products));

        HotNewActivity videos = start(HotNewActivity.class, 8);
        View videoList = fragment(videos, VideoFragment.class).getView();
        waitFor(() -> rows(videoList, R.id.lv_contents).size() > 0, 10_000);
        assertEquals(byLikes("8"), rows(videoList, R.id.lv_contents));
        JCVideoPlayerStandard player = row(videoList, R.id.lv_contents, 0).findViewById(R.id.player_list_video);
        assertEquals(post("8").getString("VideoLink"), player.url);
    }

    @Test
    public void plainListsOpenVotesAndLikeAndShareSquarePosts() throws Exception {
        MainActivity main = startLoggedIn();
        View home = discover(main);
        ((AdapterView<?>) home.findViewById(R.id.gv)).performItemClick(null, 3, 0);
        NormalActivity activities = next(main, NormalActivity.class);
        View list = fragment(activities, ActivityFragment.class).getView();
        waitFor(() -> rows(list, R.id.lv_contents).size() > 0, 10_000);
        List<String> expected = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        JSONArray posts = http("api1_0/Ciyunjie/GetCYJContents?page=1&pagesize=10", "ItemTypesString=3|4").getJSONArray("Rows");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            expected.add((p.getInt("ItemType") == 3 ? "VoteDetailActivtiy " : "DetailActivity ") + p.getString("Subject"));
            ((AdapterView<?>) list.findViewById(R.id.lv_contents)).performItemClick(null, i, 0);
            opened.add(opened(activities));
        }
        assertEquals(expected, opened);

        click(main, R.id.ll_square);
        NormalActivity square = next(main, NormalActivity.class);
        View squareList = fragment(square, SquareFragment.class).getView();
        waitFor(() -> rows(squareList, R.id.lv_contents).size() > 0, 10_000);
        assertEquals(subjects("2", 10), rows(squareList, R.id.lv_contents));
        row(squareList, R.id.lv_contents, 1).findViewById(R.id.iv_like).performClick();
        waitFor(() -> drawn(row(squareList, R.id.lv_contents, 1), R.id.iv_like) == R.drawable.like_click, 10_000);
        String liked = http("api1_0/Ciyunjie/GetCYJContents?page=1&pagesize=10", "UserId=1&ItemTypes=2")
                .getJSONArray("Rows").getJSONObject(1).toString();
        assertTrue(liked, liked.contains("\"Followed\":true"));
        row(squareList, R.id.lv_contents, 0).findViewById(R.id.iv_share).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachListShowsOnlyItsItemType() throws Exception {
        Object[][] lists = {{NormalActivity.class, 1, "1"}, {NormalActivity.class, 2, "2"}, {NormalActivity.class, 3, "3|4"},
                {NormalActivity.class, 6, "6"}, {NormalActivity.class, 7, "7"}, {NormalActivity.class, 20, "20"},
                {HotNewActivity.class, 10, "10"}, {HotNewActivity.class, 5, "5"}, {HotNewActivity.class, 8, "8"}};
        for (Object[] l : lists) {
            @SuppressWarnings("unchecked")
            FragmentActivity screen = start((Class<? extends FragmentActivity>) l[0], (Integer) l[1]);
            View list = list(screen.findViewById(R.id.fl_content));
            waitFor(() -> rows(list).size() > 0, 10_000);
            List<String> shown = rows(list);
            List<String> expected = subjects((String) l[2], 1000);
            Collections.sort(shown);
            Collections.sort(expected);
            assertEquals("type " + l[1], expected, shown);
        }
    }

    @Test
    public void loadMoreWorksAgainAfterARefresh() throws Exception {
        for (int i = 0; i < 10; i++) {
            publish("2", "广场帖" + i);
        }
        NormalActivity square = start(NormalActivity.class, 2);
        View list = fragment(square, SquareFragment.class).getView();
        waitFor(() -> rows(list, R.id.lv_contents).size() == 10, 10_000);
        pull(list);
        waitFor(() -> !((SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh)).isRefreshing(), 10_000);
        assertEquals(subjects("2", 10), rows(list, R.id.lv_contents));
        PullUpLoadMoreListView lv = list.findViewById(R.id.lv_contents);
        lv.setSelection(lv.getCount() - 1);
        idle();
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the fling ends at the bottom
        waitFor(() -> rows(list, R.id.lv_contents).size() > 10, 10_000);
        assertEquals(subjects("2", 1000), rows(list, R.id.lv_contents));
    }

    @Test
    public void hotFeedShowsItsBannerAndActivitiesWhenHosted() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HotFragment()).commitNow();
        View hot = fragment(host, HotFragment.class).getView();
        waitFor(() -> rows(hot, R.id.lv_contents).size() > 0
                && ((ViewGroup) ((ViewGroup) hot.findViewById(R.id.banner)).getChildAt(0)).getChildCount() > 0, 10_000);
        assertEquals(subjects("3|4", 10), rows(hot, R.id.lv_contents));
        ((AdapterView<?>) hot.findViewById(R.id.lv_contents)).performItemClick(null, 1, 0); // under the banner
        JSONObject first = post("3|4");
        assertEquals((first.getInt("ItemType") == 3 ? "VoteDetailActivtiy " : "DetailActivity ") + first.getString("Subject"),
                opened(host));
        page((ViewPager) ((ViewGroup) hot.findViewById(R.id.banner)).getChildAt(0), 0).performClick();
        JSONObject banner = http("api1_0/Ciyunjie/GetBannerCYJContents", "").getJSONArray("Rows").getJSONObject(0);
        assertEquals((banner.getInt("ItemType") == 3 ? "VoteDetailActivtiy " : "DetailActivity ") + banner.getString("Subject"),
                opened(host));
    }

    @Test
    public void productInfoTakesCommentsRepliesLikesFavouritesAndShares() throws Exception {
        MainActivity main = startLoggedIn();
        View home = discover(main);
        ((AdapterView<?>) home.findViewById(R.id.gv_product)).performItemClick(null, 0, 0);
        ProductDetailActivity product = next(main, ProductDetailActivity.class);
        String id = post("5").getString("CYJ_Id");
        View info = fragment(product, ProductInfoFragment.class).getView();
        waitFor(() -> rows(info, R.id.lv_comment).size() > 0, 10_000);
        assertEquals(comments(id), rows(info, R.id.lv_comment));

        click(product, R.id.comment);
        type(product, R.id.et_comment, "做工很好");
        click(product, R.id.send);
        waitFor(() -> rows(info, R.id.lv_comment).contains("做工很好"), 10_000);
        assertEquals(comments(id), rows(info, R.id.lv_comment));

        int other = comments(id).size() - 1; // the oldest, by another user
        row(info, R.id.lv_comment, other).findViewById(R.id.comment).performClick();
        View menu = popup(product);
        assertEquals(View.GONE, menu.findViewById(R.id.tv_delete).getVisibility());
        menu.findViewById(R.id.tv_comment).performClick();
        type(product, R.id.et_comment, "谢谢");
        click(product, R.id.send);
        waitFor(() -> rows(row(info, R.id.lv_comment, other), R.id.replycomment).contains("谢谢"), 10_000);

        row(info, R.id.lv_comment, 0).findViewById(R.id.comment).performClick();
        popup(product).findViewById(R.id.tv_delete).performClick();
        waitFor(() -> !rows(info, R.id.lv_comment).contains("做工很好"), 10_000);
        assertEquals(comments(id), rows(info, R.id.lv_comment));

        click(product, R.id.like);
        waitFor(() -> drawn(info, R.id.iv_like) == R.drawable.like_click, 10_000);
        click(product, R.id.favor);
        waitFor(() -> drawn(product.getWindow().getDecorView(), R.id.favor) == R.drawable.collect_click, 10_000);
        JSONObject seen = http("api1_0/Ciyunjie/GetCYJContents", "UserId=1&CYJ_Id=" + id).getJSONArray("Rows").getJSONObject(0);
        assertTrue(seen.getBoolean("Followed") && seen.getBoolean("Favorite"));
        click(product, R.id.share);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productOfficialAndRealImagesOpenThePictureViewer() throws Exception {
        MainActivity main = startApp();
        View home = discover(main);
        ((AdapterView<?>) home.findViewById(R.id.gv_product)).performItemClick(null, 0, 0);
        ProductDetailActivity product = next(main, ProductDetailActivity.class);
        JSONObject p = post("5");
        click(product, R.id.official);
        ViewGroup official = fragment(product, ProductOfficialFragment.class).getView().findViewById(R.id.lv_image);
        assertEquals(p.getJSONArray("ImageLinks").length(), official.getChildCount());
        official.getChildAt(1).performClick();
        PicDetailActivity pic = next(product, PicDetailActivity.class);
        assertEquals("2/" + official.getChildCount(), ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());

        click(product, R.id.real);
        List<String> real = new ArrayList<>();
        JSONArray rows = http("api1_0/Ciyunjie/GetCYJProductRealImages", "cyj_id=" + p.getString("CYJ_Id")).getJSONArray("Rows");
        for (int i = 0; i < rows.length(); i++) {
            real.add(rows.getJSONObject(i).getString("ImageUrl"));
        }
        ViewGroup photos = fragment(product, ProductRealFragment.class).getView().findViewById(R.id.lv_image);
        waitFor(() -> photos.getChildCount() == real.size(), 10_000);
        photos.getChildAt(0).performClick();
        Intent viewer = nextIntent(product);
        assertEquals(PicDetailActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(real, viewer.getSerializableExtra("path"));
    }

    // --- helpers ---

    /** Opens the discover tab and waits for its sections; answers its view. */
    private View discover(MainActivity main) {
        click(main, R.id.ly_search);
        View home = fragment(main, SearchFragment.class).getView();
        waitFor(() -> rows(home, R.id.gv_product).size() > 0 && rows(home, R.id.lv_tc).size() > 0
                && ((ViewGroup) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0)).getChildCount() > 0, 10_000);
        return home;
    }

    /** Starts a list screen with its "type", as no first-commit screen does for some types. */
    private <T extends Activity> T start(Class<T> type, int listType) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type).putExtra("type", listType);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the text in the search box and presses Enter. */
    private void enter(Activity search, String text) {
        type(search, R.id.et_search, text);
        search.findViewById(R.id.et_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The window the activity showed last (a popup menu). */
    private static View popup(Activity activity) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    /** The drawable resource an ImageView shows. */
    private static int drawn(View root, int imageId) {
        return shadowOf(((ImageView) root.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private static String label(View root, int listId) {
        return ((TextView) row(root, R.id.lv_contents, 0).findViewById(listId)).getText().toString();
    }

    /** Turns the pager to page i and answers the page on screen. */
    private static View page(ViewPager pager, int i) {
        pager.setCurrentItem(i, false);
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(c);
            }
        }
        throw new AssertionError("page " + i + " not on screen");
    }

    /** The visible fragment of that class in the activity. */
    private static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && !f.isHidden()) {
                found = f;
            }
        }
        return found;
    }

    /** Pulls the view's SwipeRefreshLayout down: its listener is told, as the layout tells it. */
    private void pull(View root) throws Exception {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    /** What the activity started last: the screen's class and its content, topic or list type. */
    private static String opened(Activity from) {
        Intent intent = nextIntent(from);
        String name = intent.getComponent().getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        Bundle extras = intent.getExtras();
        if (extras.get("content") != null) {
            return name + " " + ((Contents) extras.get("content")).getSubject();
        }
        if (extras.get("tc") != null) {
            return name + " " + ((TCInfo) extras.get("tc")).getTitle();
        }
        return name + " " + extras.getInt("type");
    }

    /** The first list, grid or recycler under root. */
    private static View list(View root) {
        if (root instanceof AdapterView || root instanceof RecyclerView) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Row i of a list, grid or recycler, as its adapter draws it (headers and footers left out). */
    private static View row(View root, int listId, int i) {
        return row(root.findViewById(listId), i);
    }

    private static View row(View list, int i) {
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> a = ((RecyclerView) list).getAdapter();
            RecyclerView.ViewHolder h = a.createViewHolder((ViewGroup) list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            return h.itemView;
        }
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        return ((AdapterView<?>) list).getAdapter().getView(headers + i, null, (ViewGroup) list);
    }

    private static int count(View list) {
        if (list instanceof RecyclerView) {
            return ((RecyclerView) list).getAdapter().getItemCount();
        }
        Adapter a = ((AdapterView<?>) list).getAdapter();
        return list instanceof ListView ? a.getCount() - ((ListView) list).getHeaderViewsCount()
                - ((ListView) list).getFooterViewsCount() : a.getCount();
    }

    private static List<String> rows(View root, int listId) {
        return rows(root.findViewById(listId));
    }

    /** The label the user sees in each row (subject, title, name or comment). */
    private static List<String> rows(View list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = row(list, i);
            for (int id : new int[]{R.id.subject, R.id.title, R.id.tv_name, R.id.comment}) {
                if (row.findViewById(id) != null) {
                    out.add(((TextView) row.findViewById(id)).getText().toString());
                    break;
                }
            }
        }
        return out;
    }

    /** The subjects of the server's posts of these ItemTypes ("3|4"), from its unfiltered feed, newest first. */
    private static List<String> subjects(String itemTypes, int max) throws Exception {
        JSONArray all = http("api1_0/Ciyunjie/GetCYJContents?page=1&pagesize=1000", "").getJSONArray("Rows");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length() && out.size() < max; i++) {
            if (Arrays.asList(itemTypes.split("\\|")).contains(all.getJSONObject(i).getString("ItemType"))) {
                out.add(all.getJSONObject(i).getString("Subject"));
            }
        }
        return out;
    }

    /** The newest post of these ItemTypes on the server. */
    private static JSONObject post(String itemTypes) throws Exception {
        return http("api1_0/Ciyunjie/GetCYJContents?page=1&pagesize=1", "ItemTypesString=" + itemTypes).getJSONArray("Rows").getJSONObject(0);
    }

    /** Subjects of the server's posts of a type, most liked first (newest first among equals). */
    private static List<String> byLikes(String itemType) throws Exception {
        JSONArray all = http("api1_0/Ciyunjie/GetCYJContents?page=1&pagesize=1000", "").getJSONArray("Rows");
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("ItemType").equals(itemType)) {
                posts.add(all.getJSONObject(i));
            }
        }
        posts.sort((a, b) -> b.optJSONArray("FollowerAvatars").length() - a.optJSONArray("FollowerAvatars").length());
        List<String> out = new ArrayList<>();
        for (JSONObject p : posts) {
            out.add(p.optString("Subject"));
        }
        return out;
    }

    /** Subjects of the server's posts (of a type, or all) that carry the tag, newest first. */
    private static List<String> tagged(String tag, String itemType) throws Exception {
        JSONArray all = http("api1_0/Ciyunjie/GetCYJContents?page=1&pagesize=1000", "").getJSONArray("Rows");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            boolean carries = false;
            for (int t = 0; t < p.getJSONArray("Tags").length(); t++) {
                carries |= p.getJSONArray("Tags").getString(t).equalsIgnoreCase(tag);
            }
            if (carries && (itemType == null || p.getString("ItemType").equals(itemType))) {
                out.add(p.getString("Subject"));
            }
        }
        return out;
    }

    /** The comments on a post, newest first, as the server keeps them. */
    private static List<String> comments(String id) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray rows = http("api1_0/Ciyunjie/GetCYJComments?page=1&pagesize=1000", "cyj_id=" + id).getJSONArray("Rows");
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i).getString("Comments"));
        }
        return out;
    }

    /** The ids of the users that user follows, as the server answers. */
    private static List<String> followed(String userId) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray rows = http("api1_0/Ciyunjie/GetFollowedUsers", "UserId=" + userId).getJSONArray("Rows");
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i).getString("Id"));
        }
        return out;
    }

    private static List<String> titles(JSONObject page) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < page.getJSONArray("Rows").length(); i++) {
            out.add(page.getJSONArray("Rows").getJSONObject(i).getString("Title"));
        }
        return out;
    }

    /** Another user (2) publishes a post. */
    private static void publish(String itemType, String subject) throws Exception {
        http("api1_0/Ciyunjie/CreateCYJContent", "UserId=2&ImageLinksString=news/red.png&ItemType=" + itemType
                + "&Subject=" + URLEncoder.encode(subject, "UTF-8"));
    }

    private static JSONObject http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("inpar.baseUrl") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
