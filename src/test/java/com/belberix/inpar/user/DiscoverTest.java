/*
 * Exercises the discover tab and the list, search and product screens it opens. What each list
 * draws is compared with what the server returns for the same query. Screens are reached by clicks
 * from MainActivity or built directly with a "type" extra. Rows are read back through their
 * adapters with row and rows, while the server is queried and changed over HTTP through server,
 * posts, publish and commentTen. Some tests stop the server partway and replace the inherited
 * field with a fresh one to check that screens recover. Every wait goes through AppTest.waitFor,
 * which also advances the main looper.
 */
package com.belberix.inpar.user;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.bean.home.Comment;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.product.ProductReal;
import com.belberix.inpar.user.bean.tc.TCInfo;
import com.belberix.inpar.user.bean.user.FansUser;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.search.*;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.belberix.inpar.user.widget.ScrollViewExt;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.TestServer;

/** Discover (the search tab): its home, tag and user search, the hot/new and plain lists, products. */
public class DiscoverTest extends AppTest {
    /**
     * Path prefix of every API call these tests make to the server.
     */
    private static final String API = "api1_0/Ciyunjie/";

    /**
     * The arrays pair the four preview lists with the item types they must show. Index 3 is the
     * product grid, which opens ProductDetailActivity; the others open DetailActivity. Each check
     * taps the first row and compares with opened's "ClassName subject".
     */
    @Test
    public void homeShowsPreviewsBannerAndIconsThatOpenPostsAndLists() throws Exception {
        MainActivity main = startApp();
        View home = discover(main);
        int[] previews = {R.id.gv_cos, R.id.gv_square, R.id.lv_exhibition, R.id.gv_product};
        String[] types = {"10", "2", "1", "5"};
        for (int i = 0; i < previews.length; i++) {
            assertEquals(subjects(posts(type(types[i]))), rows(home, previews[i]));
            tap(home, previews[i], 0);
            assertEquals((i == 3 ? "ProductDetailActivity " : "DetailActivity ") + rows(home, previews[i]).get(0), opened(main));
        }
        // The hot topics list shows the server's topics by title, in the server's order.
        List<TCInfo> topics = server(TCInfo[].class, API + "GetHotTCTopics", "");
        assertEquals(topics.stream().map(TCInfo::getTitle).collect(toList()), rows(home, R.id.lv_tc));
        tap(home, R.id.lv_tc, 0);
        assertEquals("TCDetailActivity " + topics.get(0).getTitle(), opened(main));

        // Taps the first five icons of the grid, then the five section links. Each screen is
        // recorded with the type extra it receives, so the expected string fixes both the class
        // and the type passed for all ten.
        StringBuilder lists = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            tap(home, R.id.gv, i);
            lists.append(opened(main)).append(", ");
        }
        for (int id : new int[]{R.id.ll_cos, R.id.ll_square, R.id.ll_exhibition, R.id.ll_tc, R.id.ll_product}) {
            click(main, id);
            lists.append(opened(main)).append(", ");
        }
        assertEquals("HotNewActivity 10, NormalActivity 6, HotNewActivity 5, NormalActivity 3, NormalActivity 2, "
                + "HotNewActivity 10, NormalActivity 2, NormalActivity 1, HotNewActivity 1000, HotNewActivity 5, ", lists.toString());

        // Turns the banner to each page and clicks it. The screens opened are compared as sets, so
        // order and repeats do not matter.
        List<Contents> banner = server(Contents[].class, API + "GetBannerCYJContents", "");
        TreeSet<String> clicked = new TreeSet<>();
        for (int i = 0; i < banner.size(); i++) {
            page((ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0), i).performClick();
            clicked.add(opened(main));
        }
        assertEquals(new TreeSet<>(banner.stream().map(DiscoverTest::screen).collect(toList())), clicked);
    }

    /**
     * A pull refreshes the home. Tapping the tab that is already showing reloads it too, so a post
     * published after the pull appears.
     */
    @Test
    public void homeReloadsOnPullAndOnTappingItsTabAgain() throws Exception {
        MainActivity main = startApp();
        View home = discover(main);
        publish("10", "雨中cos");
        pull(home);
        waitFor(() -> rows(home, R.id.gv_cos).contains("雨中cos"), 10_000);
        publish("5", "新手办");
        click(main, R.id.ly_search);
        waitFor(() -> rows(home, R.id.gv_product).contains("新手办"), 10_000);
        // Full equality, not just contains, so the reload must also keep the server's order.
        assertEquals(subjects(posts(type("10"))), rows(home, R.id.gv_cos));
        assertEquals(subjects(posts(type("5"))), rows(home, R.id.gv_product));
    }

    /**
     * A tag search shows the posts carrying the tag, and the square filter narrows them to type 2
     * while leaving one fragment visible. The user tab finds users by text, and its follow button
     * toggles following on the server.
     */
    @Test
    public void searchFindsPostsByTagAndUsersToFollowAndUnfollow() throws Exception {
        SearchResultActivity search = search(startLoggedIn(), "社团");
        assertEquals(subjects(posts(tag("社团"))), results(search, SearchResultFragment.class, R.id.lv_contents));
        click(search, R.id.square);
        assertEquals(subjects(posts(tag("社团").and(type("2")))), results(search, SearchResultFragment.class, R.id.lv_contents));
        assertEquals(1, showing(search));
        click(search, R.id.user);
        enter(search, "摄影");
        // The user search on this text must find exactly one user.
        assertEquals(Arrays.asList("摄影师K"), results(search, SearchUserResultFragment.class, R.id.lv_contents));
        View users = shown(search, SearchUserResultFragment.class);
        Supplier<String> button = () -> ((TextView) row(users, R.id.lv_contents, 0).findViewById(R.id.userfavor)).getText().toString();
        // User 1 follows user 3 at first, so the first click unfollows and the second follows
        // again. After each click the button must show the label for the new state; the state
        // before each click is checked on the server.
        for (boolean follows : new boolean[]{true, false}) { // user 1 follows user 3 at first
            assertEquals(follows, follows("1", "3"));
            row(users, R.id.lv_contents, 0).findViewById(R.id.userfavor).performClick();
            String label = search.getString(follows ? R.string.addfavor : R.string.hasfavor);
            waitFor(() -> label.equals(button.get()), 10_000);
            assertEquals(label, button.get());
        }
        assertTrue(follows("1", "3"));
    }

    /**
     * Tags are matched whole, ignoring case. A post whose title contains "cos" but whose tags do
     * not stays out of the results.
     */
    @Test
    public void tagSearchMatchesOnlyPostsCarryingTheTag() throws Exception {
        List<String> found = results(search(startApp(), "cos"), SearchResultFragment.class, R.id.lv_contents);
        assertEquals(subjects(posts(tag("cos"))), found);
        assertFalse(found.contains("新春cos大赛")); // "cos" only in its title
    }

    /**
     * The cos hot tab orders posts by the number of likers. The newest tab keeps the server's
     * order, and liking there must reach the server. The product list opens the product screen,
     * and the video list hands each player its video link.
     */
    @Test
    public void hotNewListsShowCosByLikesProductsAndVideos() throws Exception {
        MainActivity main = startLoggedIn();
        discover(main);
        click(main, R.id.ll_cos);
        HotNewActivity cos = next(main, HotNewActivity.class);
        List<Contents> byLikes = posts(type("10"));
        // List.sort is stable, so posts with the same number of likers keep the server's
        // newest-first order. For example, two posts with three likers each stay in feed order
        // behind one with five.
        byLikes.sort((a, b) -> b.getFollowerAvatars().size() - a.getFollowerAvatars().size());
        assertEquals(subjects(byLikes), results(cos, CosFragment.class, R.id.v_list));
        click(cos, R.id.newest);
        assertEquals(subjects(posts(type("10"))), results(cos, CosFragment.class, R.id.v_list));
        assertEquals(1, showing(cos));
        String id = posts(type("10")).get(0).getCYJ_Id();
        assertFalse(seen(id).isFollowed());
        View newest = shown(cos, CosFragment.class);
        row(newest, R.id.v_list, 0).findViewById(R.id.vote).performClick();
        // The vote icon turns to the voted drawable only after the server answers.
        waitFor(() -> drawn(row(newest, R.id.v_list, 0), R.id.vote) == R.drawable.vote, 10_000);
        assertTrue(seen(id).isFollowed());

        click(main, R.id.ll_product);
        HotNewActivity products = next(main, HotNewActivity.class);
        assertEquals(subjects(posts(type("5"))), results(products, ProductFragment.class, R.id.gv_product));
        tap(shown(products, ProductFragment.class), R.id.gv_product, 0);
        assertEquals("ProductDetailActivity " + posts(type("5")).get(0).getSubject(), opened(products));

        // The video list is built directly with type 8.
        FragmentActivity videos = start(HotNewActivity.class, 8); // no screen starts it
        assertEquals(subjects(posts(type("8"))), results(videos, VideoFragment.class, R.id.lv_contents));
        View player = row(shown(videos, VideoFragment.class), R.id.lv_contents, 0).findViewById(R.id.player_list_video);
        assertEquals(posts(type("8")).get(0).getVideoLink(), ((JCVideoPlayerStandard) player).url);
    }

    /**
     * Activity posts (types 3 and 4) open their own screens. A square post can be liked, reaching
     * the server, and shared with a link to its id.
     */
    @Test
    public void plainListsOpenVotesAndLikeAndShareSquarePosts() throws Exception {
        MainActivity main = startLoggedIn();
        tap(discover(main), R.id.gv, 3);
        NormalActivity activities = next(main, NormalActivity.class);
        // type("3|4") matches both item types, in feed order.
        List<Contents> posts = posts(type("3|4"));
        assertEquals(subjects(posts), results(activities, ActivityFragment.class, R.id.lv_contents));
        for (int i = 0; i < posts.size(); i++) {
            tap(shown(activities, ActivityFragment.class), R.id.lv_contents, i);
            assertEquals(screen(posts.get(i)), opened(activities));
        }

        click(main, R.id.ll_square);
        NormalActivity square = next(main, NormalActivity.class);
        assertEquals(subjects(posts(type("2"))), results(square, SquareFragment.class, R.id.lv_contents));
        View list = shown(square, SquareFragment.class);
        String id = posts(type("2")).get(0).getCYJ_Id();
        assertFalse(seen(id).isFollowed());
        row(list, R.id.lv_contents, 0).findViewById(R.id.iv_like).performClick();
        waitFor(() -> drawn(row(list, R.id.lv_contents, 0), R.id.iv_like) == R.drawable.like_click, 10_000);
        assertTrue(seen(id).isFollowed());
        row(list, R.id.lv_contents, 0).findViewById(R.id.iv_share).performClick();
        // Platform 3 on the share board; the shared text must link to the post by id.
        assertTrue(shareTo(square, 3).contains("id=" + id));
    }

    /**
     * Every list screen, started with its type, must show exactly the server's posts of that type.
     * The rows are compared as a set plus a count, so order is ignored but duplicates are caught.
     */
    @Test
    public void eachListShowsOnlyItsItemType() throws Exception {
        String[] types = {"1", "2", "3|4", "6", "7", "20", "10", "5", "8"};
        for (String type : types) {
            // The screen and list are chosen by the first type. For "3|4", t is 3, giving
            // NormalActivity and lv_contents, while the expected rows cover both types.
            int t = Integer.parseInt(type.split("\\|")[0]);
            View list = shown(start(t == 10 || t == 5 || t == 8 ? HotNewActivity.class : NormalActivity.class, t), Fragment.class);
            // Types 10, 6 and 7 show v_list, type 5 the product grid, and all others lv_contents.
            int id = t == 10 || t == 6 || t == 7 ? R.id.v_list : t == 5 ? R.id.gv_product : R.id.lv_contents;
            waitFor(() -> !rows(list, id).isEmpty(), 10_000);
            List<String> expected = subjects(posts(type(type)));
            assertEquals(type, new TreeSet<>(expected), new TreeSet<>(rows(list, id)));
            assertEquals(expected.size(), rows(list, id).size());
        }
    }

    /**
     * After recreation, a list screen must show one fragment, not a restored one stacked on a new
     * one. The cos screen must keep the newest tab and still switch back to hot.
     */
    @Test
    public void recreatedListScreensShowOneListAndKeepTheirTab() {
        ActivityController<NormalActivity> square = Robolectric.buildActivity(NormalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NormalActivity.class).putExtra("type", 2)).setup();
        square.recreate();
        assertEquals(1, showing(square.get()));
        ActivityController<HotNewActivity> cos = Robolectric.buildActivity(HotNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HotNewActivity.class).putExtra("type", 10)).setup();
        click(cos.get(), R.id.newest);
        cos.recreate();
        assertEquals(1, showing(cos.get()));
        // Both tabs of the cos screen have views after recreation, but only one is visible.
        assertEquals(2, cos.get().getSupportFragmentManager().getFragments().stream().filter(f -> f.getView() != null).count());
        click(cos.get(), R.id.hot);
        assertEquals(1, showing(cos.get()));
    }

    /**
     * A product screen recreated on its official tab must show one tab fragment.
     */
    @Test
    public void recreatedProductShowsOneTab() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("content", posts(type("5")).get(0));
        ActivityController<ProductDetailActivity> product = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
        click(product.get(), R.id.official);
        product.recreate();
        assertEquals(1, showing(product.get()));
    }

    /**
     * A row reused for a product without company and price must clear the values the previous
     * product left.
     */
    @Test
    public void aRecycledProductRowDropsTheCompanyAndPriceItsProductLacks() throws Exception {
        publish("5", "新手办"); // no company, no price
        View products = shown(start(HotNewActivity.class, 5), ProductFragment.class);
        AdapterView<?> grid = products.findViewById(R.id.gv_product);
        waitFor(() -> grid.getCount() == 2, 10_000);
        // With two products at indexes 0 and 1, 1 - priced is the other one. Its view is drawn
        // over the priced product's row, so stale company and price text would remain unless
        // cleared.
        int priced = rows(products, R.id.gv_product).indexOf("初音手办");
        View row = grid.getAdapter().getView(1 - priced, grid.getAdapter().getView(priced, null, grid), grid);
        assertEquals("", ((TextView) row.findViewById(R.id.company)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.price)).getText().toString());
    }

    /**
     * Ten new square posts fill the first load. After a pull refresh, scrolling to the bottom must
     * still fetch more, ending with the whole feed in order.
     */
    @Test
    public void loadMoreWorksAgainAfterARefresh() throws Exception {
        for (int i = 0; i < 10; i++) {
            publish("2", "广场帖" + i);
        }
        View square = shown(start(NormalActivity.class, 2), SquareFragment.class);
        waitFor(() -> rows(square, R.id.lv_contents).size() == 10, 10_000);
        pull(square);
        waitFor(() -> !((SwipeRefreshLayout) square.findViewById(R.id.swipe_refresh)).isRefreshing(), 10_000);
        PullUpLoadMoreListView lv = square.findViewById(R.id.lv_contents);
        lv.setSelection(lv.getCount() - 1);
        idle();
        // setSelection sends no scroll-state change, so the idle state is reported directly, as a
        // fling ending at the bottom would.
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // a fling stops at the bottom
        waitFor(() -> rows(square, R.id.lv_contents).size() > 10, 10_000);
        assertEquals(subjects(posts(type("2"))), rows(square, R.id.lv_contents));
    }

    /**
     * HotFragment is hosted alone in a bare FragmentActivity. Its list shows activity posts after
     * a banner header, and both the list and the banner open posts.
     */
    @Test
    public void hotFeedShowsItsBannerAndActivitiesWhenStarted() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HotFragment()).commitNow();
        assertEquals(subjects(posts(type("3|4"))), results(host, HotFragment.class, R.id.lv_contents));
        View hot = shown(host, HotFragment.class);
        // tap passes the adapter position, which counts the banner header, so position 1 is the
        // first post.
        tap(hot, R.id.lv_contents, 1); // 0 is the banner
        assertEquals(screen(posts(type("3|4")).get(0)), opened(host));
        ViewPager pages = (ViewPager) ((ViewGroup) hot.findViewById(R.id.banner)).getChildAt(0);
        waitFor(() -> pages.getAdapter() != null, 10_000);
        page(pages, 0).performClick();
        assertEquals(screen(server(Contents[].class, API + "GetBannerCYJContents", "").get(0)), opened(host));
    }

    /**
     * The product screen takes comments and replies, and lets only the author delete a comment.
     * Favour and like must reach the server, and sharing must link the post. The official and real
     * tabs show the product's images, which open the picture viewer at the tapped image.
     */
    @Test
    public void productTakesCommentsRepliesLikeFavouriteShareAndShowsImages() throws Exception {
        MainActivity main = startLoggedIn();
        tap(discover(main), R.id.gv_product, 0);
        ProductDetailActivity product = next(main, ProductDetailActivity.class);
        Contents p = posts(type("5")).get(0);
        String id = p.getCYJ_Id();
        assertEquals(comments(id), results(product, ProductInfoFragment.class, R.id.lv_comment));
        View info = shown(product, ProductInfoFragment.class);
        click(product, R.id.comment);
        type(product, R.id.et_comment, "做工很好");
        click(product, R.id.send);
        waitFor(() -> rows(info, R.id.lv_comment).contains("做工很好"), 10_000);
        // The last comment on the server is by user 2, so its popup must hide delete.
        int other = comments(id).size() - 1; // by user 2
        row(info, R.id.lv_comment, other).findViewById(R.id.comment).performClick();
        assertEquals(View.GONE, popup(product).findViewById(R.id.tv_delete).getVisibility());
        popup(product).findViewById(R.id.tv_comment).performClick();
        type(product, R.id.et_comment, "谢谢");
        click(product, R.id.send);
        waitFor(() -> rows(row(info, R.id.lv_comment, other), R.id.replycomment).contains("谢谢"), 10_000);
        // User 1's new comment is first in the list, so row 0 is his own and offers delete.
        row(info, R.id.lv_comment, 0).findViewById(R.id.comment).performClick(); // one's own
        popup(product).findViewById(R.id.tv_delete).performClick();
        waitFor(() -> !rows(info, R.id.lv_comment).contains("做工很好"), 10_000);
        assertEquals(comments(id), rows(info, R.id.lv_comment));

        View bar = product.getWindow().getDecorView();
        // The seed data has the product kept but not liked, so the favour icon starts in its
        // clicked state and both clicks flip the flags.
        assertTrue(seen(id).isFavorite() && !seen(id).isFollowed()); // as data.json has it
        assertEquals(R.drawable.collect_click, drawn(bar, R.id.favor));
        click(product, R.id.favor);
        click(product, R.id.like);
        waitFor(() -> drawn(bar, R.id.favor) == R.drawable.collect && drawn(info, R.id.iv_like) == R.drawable.like_click, 10_000);
        assertTrue(!seen(id).isFavorite() && seen(id).isFollowed());
        click(product, R.id.share);
        assertTrue(shareTo(product, 0).contains("id=" + id));

        click(product, R.id.official);
        assertEquals(1, showing(product));
        ViewGroup official = shown(product, ProductOfficialFragment.class).findViewById(R.id.lv_image);
        assertEquals(p.getImageLinks().size(), official.getChildCount());
        official.getChildAt(1).performClick();
        PicDetailActivity pic = next(product, PicDetailActivity.class);
        // The viewer's title shows position over count; tapping the second image gives "2/" plus
        // the count.
        assertEquals("2/" + official.getChildCount(), ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());
        click(product, R.id.real);
        List<String> real = server(ProductReal[].class, API + "GetCYJProductRealImages", "cyj_id=" + id).stream()
                .map(ProductReal::getImageUrl).collect(toList());
        ViewGroup photos = shown(product, ProductRealFragment.class).findViewById(R.id.lv_image);
        waitFor(() -> photos.getChildCount() == real.size(), 10_000);
        photos.getChildAt(1).performClick();
        Intent viewer = nextIntent(product);
        assertEquals(PicDetailActivity.class.getName(), viewer.getComponent().getClassName());
        // The real tab passes the whole list of image URLs to the viewer, in the server's order.
        assertEquals(real, viewer.getSerializableExtra("path"));
    }

    /**
     * With the server stopped, no list may keep its refresh spinner running. That covers the home,
     * both search tabs and each list type. Names of lists still spinning are gathered, so a
     * failure shows which ones.
     */
    @Test
    public void listsStopTheirSpinnerWhenTheServerCannotBeReached() throws Exception {
        MainActivity main = startApp();
        View home = discover(main);
        click(main, R.id.ll_search);
        SearchResultActivity search = next(main, SearchResultActivity.class);
        server.stop();
        pull(home);
        enter(search, "社团");
        View posts = shown(search, SearchResultFragment.class);
        click(search, R.id.user);
        StringBuilder spinning = new StringBuilder();
        View[] searches = {home, posts, shown(search, SearchUserResultFragment.class)};
        for (int i = 0; i < searches.length; i++) {
            spinning.append(refreshing(searches[i]) ? "search " + i + " " : "");
        }
        for (int t : new int[]{1, 2, 3, 20, 6, 10, 5, 8}) {
            View list = shown(start(t == 10 || t == 5 || t == 8 ? HotNewActivity.class : NormalActivity.class, t), Fragment.class);
            // Up to five seconds for each list's failed first load to stop its spinner.
            waitFor(() -> !refreshing(list), 5_000);
            spinning.append(refreshing(list) ? "type " + t + " " : "");
        }
        assertEquals("", spinning.toString());
    }

    /**
     * A load-more that fails must leave the list ready to ask for the same page again. Once a
     * fresh server holds the same posts, scrolling down completes each list in order.
     */
    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() throws Exception {
        publishTen();
        View square = shown(start(NormalActivity.class, 2), SquareFragment.class);
        View videos = shown(start(HotNewActivity.class, 8), VideoFragment.class);
        waitFor(() -> rows(square, R.id.lv_contents).size() == 10 && rows(videos, R.id.lv_contents).size() == 10, 10_000);
        server.stop();
        bottom(square);
        bottom(videos);
        // The video list's spinner is on while its load-more is pending.
        assertTrue(refreshing(videos)); // a pending load-more holds off the next one
        idle();
        assertFalse(refreshing(videos));
        // A fresh server starts from the seed data, so the same ten posts are published again. The
        // second page then matches what the lists asked for.
        server = TestServer.fresh();
        publishTen();
        bottom(square);
        bottom(videos);
        waitFor(() -> rows(square, R.id.lv_contents).size() > 10 && rows(videos, R.id.lv_contents).size() > 10, 10_000);
        assertEquals(subjects(posts(type("2"))), rows(square, R.id.lv_contents));
        assertEquals(subjects(posts(type("8"))), rows(videos, R.id.lv_contents));
    }

    /**
     * Follow, like and favour clicks whose answers arrive after their screen is destroyed must
     * still take effect on the server. A HotFragment destroyed before its loads answer must not
     * stop later screens from working.
     */
    @Test
    public void aFollowOrFavouriteAnsweredAfterTheScreenIsGoneIsStillMade() throws Exception {
        MainActivity main = startLoggedIn();
        discover(main);
        click(main, R.id.ll_search);
        ActivityController<SearchResultActivity> search = Robolectric.buildActivity(SearchResultActivity.class, nextIntent(main)).setup();
        click(search.get(), R.id.user);
        enter(search.get(), "摄影");
        View users = shown(search.get(), SearchUserResultFragment.class);
        waitFor(() -> !rows(users, R.id.lv_contents).isEmpty(), 10_000);
        // Since user 1 follows user 3 at first, this click unfollows, as the assertion at the end
        // expects.
        row(users, R.id.lv_contents, 0).findViewById(R.id.userfavor).performClick(); // user 1 follows user 3
        search.pause().stop().destroy();

        Intent newest = new Intent(RuntimeEnvironment.getApplication(), HotNewActivity.class).putExtra("type", 10);
        ActivityController<HotNewActivity> cos = Robolectric.buildActivity(HotNewActivity.class, newest).setup();
        click(cos.get(), R.id.newest);
        View cosList = shown(cos.get(), CosFragment.class);
        waitFor(() -> !rows(cosList, R.id.v_list).isEmpty(), 10_000);
        row(cosList, R.id.v_list, 0).findViewById(R.id.vote).performClick(); // likes the newest cos
        cos.pause().stop().destroy();

        ActivityController<FragmentActivity> left = Robolectric.buildActivity(FragmentActivity.class).setup();
        left.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HotFragment()).commitNow();
        left.pause().stop().destroy(); // before its banner and list answer
        idle();

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HotFragment()).commitNow();
        View feed = shown(host.get(), HotFragment.class);
        waitFor(() -> !rows(feed, R.id.lv_contents).isEmpty(), 10_000);
        String activity = posts(type("3|4")).get(0).getCYJ_Id();
        // The favour popup toggles the flag, so the expected value is the opposite of the one read
        // before the click.
        boolean kept = seen(activity).isFavorite();
        row(feed, R.id.lv_contents, 0).findViewById(R.id.more).performClick();
        popup(host.get()).findViewById(R.id.favor).performClick();
        host.pause().stop().destroy();
        idle();

        assertFalse(follows("1", "3"));
        assertTrue(seen(posts(type("10")).get(0).getCYJ_Id()).isFollowed());
        assertEquals(!kept, seen(activity).isFavorite());
    }

    /**
     * A post created with no ImageLinksString must still share, with a link to its id.
     */
    @Test
    public void sharingAPostWithoutImagesSharesTheLogo() throws Exception {
        server(null, API + "CreateCYJContent", "UserId=2&ItemType=4&Subject=" + URLEncoder.encode("无图聚会", "UTF-8"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HotFragment()).commitNow();
        assertEquals("无图聚会", results(host, HotFragment.class, R.id.lv_contents).get(0));
        row(shown(host, HotFragment.class), R.id.lv_contents, 0).findViewById(R.id.more).performClick();
        popup(host).findViewById(R.id.qq).performClick();
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(nextIntent(host).getStringExtra(Intent.EXTRA_TEXT).contains("id=" + posts(type("4")).get(0).getCYJ_Id()));
    }

    /**
     * A failed next page of comments must be asked for again on the next scroll to the bottom. The
     * whole list must end up in order.
     */
    @Test
    public void aFailedNextPageOfCommentsIsAskedAgain() throws Exception {
        Contents p = posts(type("5")).get(0);
        commentTen(p.getCYJ_Id());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("content", p);
        View info = shown(Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get(), ProductInfoFragment.class);
        waitFor(() -> rows(info, R.id.lv_comment).size() == 10, 10_000);
        // The scroll view keeps its listener in a private field, which is read so reaching the
        // bottom can be signalled directly.
        Field listener = ScrollViewExt.class.getDeclaredField("mScrollViewListener");
        listener.setAccessible(true);
        ScrollViewExt.IScrollChangedListener scroll = (ScrollViewExt.IScrollChangedListener) listener.get(info.findViewById(R.id.scrollView));
        server.stop();
        scroll.onScrolledToBottom();
        idle();
        // The fresh server starts from the seed data, so the ten comments are added again before
        // retrying.
        server = TestServer.fresh();
        commentTen(p.getCYJ_Id());
        scroll.onScrolledToBottom();
        waitFor(() -> rows(info, R.id.lv_comment).size() > 10, 10_000);
        assertEquals(comments(p.getCYJ_Id()), rows(info, R.id.lv_comment));
    }

    /** Opens the discover tab and waits for its sections. */
    private View discover(MainActivity main) {
        // The home is ready once products, topics and the banner's pager adapter have all arrived.
        click(main, R.id.ly_search);
        View home = shown(main, SearchFragment.class);
        waitFor(() -> !rows(home, R.id.gv_product).isEmpty() && !rows(home, R.id.lv_tc).isEmpty()
                && ((ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0)).getAdapter() != null, 10_000);
        return home;
    }

    private SearchResultActivity search(MainActivity main, String text) {
        discover(main);
        click(main, R.id.ll_search);
        SearchResultActivity search = next(main, SearchResultActivity.class);
        enter(search, text);
        return search;
    }

    private void enter(Activity search, String text) {
        // Typing alone does not search; the Enter key press on the field sends the query.
        type(search, R.id.et_search, text);
        search.findViewById(R.id.et_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Starts a list screen with its "type". */
    private static FragmentActivity start(Class<? extends FragmentActivity> screen, int type) {
        // List screens read their item type from the int extra "type".
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("type", type))
                .setup().get();
    }

    /** The view of the visible fragment of that class. */
    private static View shown(FragmentActivity activity, Class<? extends Fragment> type) {
        View found = null;
        // Goes through all fragments, so the last visible one of that class wins. The answer is
        // null when none matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            found = type.isInstance(f) && !f.isHidden() && f.getView() != null ? f.getView() : found;
        }
        return found;
    }

    /** How many of the activity's fragments with a view are not hidden. */
    private static long showing(FragmentActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getView() != null && !f.isHidden()).count();
    }

    /** Waits for the list of the visible fragment to fill; answers its rows. */
    private List<String> results(FragmentActivity activity, Class<? extends Fragment> type, int list) {
        // Rows are read only once the list is non-empty, so an empty answer from the server times
        // out and then fails the comparison.
        View root = shown(activity, type);
        waitFor(() -> !rows(root, list).isEmpty(), 10_000);
        return rows(root, list);
    }

    /** Pulls the list down: SwipeRefreshLayout tells its listener. */
    private void pull(View root) throws Exception {
        // The refresh listener sits in a private field, so it is read and called directly, as a
        // pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipe_refresh))).onRefresh();
        idle();
    }

    private static boolean refreshing(View root) {
        return ((SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh)).isRefreshing();
    }

    /** Scrolls the list to its last row and lets the scroll settle there. */
    private void bottom(View root) {
        ListView lv = root.findViewById(R.id.lv_contents);
        // Moves to the last row, then reports the idle scroll state to the listener the list
        // registered, as the end of a scroll would.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Another user publishes ten square posts and ten videos. */
    private static void publishTen() throws Exception {
        // Twenty posts in all, ten square and ten video, interleaved in publish order.
        for (int i = 0; i < 10; i++) {
            publish("2", "广场帖" + i);
            publish("8", "视频" + i);
        }
    }

    /** User 2 comments ten times on the post. */
    private static void commentTen(String id) throws Exception {
        for (int i = 0; i < 10; i++) {
            // Comment text is URL-encoded into the form body, as the server expects form fields.
            server(null, API + "AddComments", "UserId=2&CYJ_Id=" + id + "&Comments=" + URLEncoder.encode("评论" + i, "UTF-8"));
        }
    }

    /** Turns the pager to page i; answers the page on screen. */
    private static View page(ViewPager pager, int i) {
        // Jumps without animation, then measures and lays out again, so the pages sit at their
        // final offsets. The page whose left edge equals scrollX is the one on screen: with pages
        // 400 wide, page 2 has left 800 and scrollX becomes 800.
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

    /** Picks a platform on the share board; answers the text handed to it. */
    private String shareTo(Activity from, int platform) {
        // The share board is an alert dialog whose list appears only after it is shown, so both
        // are awaited before an item is clicked.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10_000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(platform);
        idle();
        // A share is complete only after the success toast; the text comes from the intent the
        // share started.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        return nextIntent(from).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The window shown last (a popup menu). */
    private static View popup(Activity activity) {
        // Robolectric's window manager lists views in the order they were added, so the last one
        // is the newest popup.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    private static int drawn(View root, int imageId) {
        // Answers the resource id the ImageView's drawable was created from, so a test can compare
        // it with R.drawable values.
        return shadowOf(((ImageView) root.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    /** The screen the activity started last, with its post, topic or list type. */
    private static String opened(Activity from) {
        // The extras are tried in order: a post's subject, else a topic's title, else the int
        // "type", which is 0 when absent.
        Intent intent = nextIntent(from);
        String name = intent.getComponent().getClassName();
        Object content = intent.getSerializableExtra("content"), tc = intent.getSerializableExtra("tc");
        return name.substring(name.lastIndexOf('.') + 1) + " " + (content != null ? ((Contents) content).getSubject()
                : tc != null ? ((TCInfo) tc).getTitle() : intent.getIntExtra("type", 0));
    }

    private static void tap(View root, int listId, int i) {
        ((AdapterView<?>) root.findViewById(listId)).performItemClick(null, i, 0);
    }

    /** Row i as its adapter draws it (past a list's headers). */
    private static View row(View root, int listId, int i) {
        View list = root.findViewById(listId);
        // A RecyclerView row is drawn into a new holder of that row's view type. Other lists draw
        // a new view with no convert view, at the position past their headers.
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> a = ((RecyclerView) list).getAdapter();
            RecyclerView.ViewHolder h = a.createViewHolder((ViewGroup) list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            return h.itemView;
        }
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        return ((AdapterView<?>) list).getAdapter().getView(headers + i, null, (ViewGroup) list);
    }

    /** What each row shows as its subject, title, name or comment. */
    private static List<String> rows(View root, int listId) {
        View list = root.findViewById(listId);
        // For a ListView, the count includes headers and footers, which are subtracted so only
        // data rows are read.
        int n = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount() : ((AdapterView<?>) list).getCount();
        if (list instanceof ListView) {
            n -= ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount();
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            View row = row(root, listId, i);
            // Each row contributes the text of the first of these ids it contains. The out.size()
            // == i check keeps it to one entry per row, so every row must contain one of them.
            for (int id : new int[]{R.id.subject, R.id.title, R.id.tv_name, R.id.comment}) {
                if (row.findViewById(id) != null && out.size() == i) {
                    out.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
        }
        return out;
    }

    /** The server's posts that pass the filter, newest first, from its unfiltered feed. */
    private static List<Contents> posts(Predicate<Contents> which) throws Exception {
        // One page of 1000 rows, so the unfiltered feed comes back in one answer.
        return server(Contents[].class, API + "GetCYJContents?pagesize=1000", "").stream().filter(which).collect(toList());
    }

    private static Predicate<Contents> type(String types) {
        // Item types are compared as strings: "3|4" splits into "3" and "4", so a post of type 4
        // matches.
        return c -> Arrays.asList(types.split("\\|")).contains(String.valueOf(c.getItemType()));
    }

    private static Predicate<Contents> tag(String tag) {
        // Tags are matched whole, ignoring case, so "cos" matches a tag "COS" but not "cosplay".
        return c -> c.getTags().stream().anyMatch(tag::equalsIgnoreCase);
    }

    private static List<String> subjects(List<Contents> posts) {
        return posts.stream().map(Contents::getSubject).collect(toList());
    }

    /** The screen a post opens: a vote (ItemType 3) its vote screen, others the post screen. */
    private static String screen(Contents post) {
        // The class name is written as the vote screen's class is spelled.
        return (post.getItemType() == 3 ? "VoteDetailActivtiy " : "DetailActivity ") + post.getSubject();
    }

    /** The post as user 1 sees it (Followed: he likes it; Favorite: he keeps it). */
    private static Contents seen(String id) throws Exception {
        // With UserId and CYJ_Id, the feed answers the one post with user 1's flags filled in.
        return server(Contents[].class, API + "GetCYJContents", "UserId=1&CYJ_Id=" + id).get(0);
    }

    private static boolean follows(String user, String other) throws Exception {
        // User ids are compared as strings.
        return server(FansUser[].class, API + "GetFollowedUsers", "UserId=" + user).stream().anyMatch(u -> u.getId().equals(other));
    }

    private static List<String> comments(String id) throws Exception {
        // Page size 1000 so all of the post's comments come back in one answer.
        return server(Comment[].class, API + "GetCYJComments?pagesize=1000", "cyj_id=" + id).stream().map(Comment::getComments).collect(toList());
    }

    /** Another user (2) publishes a post. */
    private static void publish(String type, String subject) throws Exception {
        // Every published post carries one image link and comes from user 2.
        server(null, API + "CreateCYJContent", "UserId=2&ImageLinksString=news/red.png&ItemType=" + type
                + "&Subject=" + URLEncoder.encode(subject, "UTF-8"));
    }

    /** Posts the form to the stand-in server; answers its "Rows". */
    private static <T> List<T> server(Class<T[]> rows, String path, String form) throws Exception {
        // The base URL comes from the inpar.baseUrl system property, not the server field, so
        // these static helpers need no test instance.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("inpar.baseUrl") + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            String answer = s.useDelimiter("\\A").next();
            // A null class means a write whose answer is ignored. Otherwise the "Rows" array is
            // parsed with Gson into a mutable list.
            return rows == null ? null
                    : new ArrayList<>(Arrays.asList(new Gson().fromJson(new JsonParser().parse(answer).getAsJsonObject().get("Rows"), rows)));
        }
    }
}
