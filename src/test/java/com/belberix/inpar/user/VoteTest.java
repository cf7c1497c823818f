/*
 * Robolectric tests that walk a user through a vote post: from the list row, to the activity
 * screen, to one entry's page and the join form, checking what each screen shows after every step.
 * Each test opens a post by its id through screen(). It searches the host window for a ListView
 * row whose Contents carries that CYJ_Id, taps it, and builds VoteDetailActivtiy from the captured
 * intent. Grid checks go through cells(), which reads only attached RecyclerView children, so they
 * depend on the tall screen set in @Config to lay out every entry. Server-backed results are
 * polled with waitFor and a timeout instead of being read at once.
 */
package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.search.JoinActivity;
import com.belberix.inpar.user.view.search.NormalActivity;
import com.belberix.inpar.user.view.search.VoteDetailActivtiy;
import com.belberix.inpar.user.view.search.VoteUserDetailActivity;
import com.donkingliang.imageselector.ImageSelectorActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Vote activities (ItemType 3 posts): the activity screen, voting, an entry's photos, joining, sharing. */
@Config(qualifiers = "w360dp-h1600dp")
public class VoteTest extends AppTest {

    @Test
    public void runningActivityShowsTimesRulesColourAndEntriesByVotes() {
        VoteDetailActivtiy vote = open(startApp(), "17");
        assertEquals("cos大赛投票", text(vote, R.id.title));
        assertEquals(Color.parseColor("#FF6699"),
                ((ColorDrawable) vote.findViewById(R.id.vote_list).getBackground()).getColor());
        assertTrue(text(vote, R.id.info).contains("已有3人参赛"));
        assertEquals("活动期间每人每天可为每位选手投一票", text(vote, R.id.instructions1));
        assertEquals("票数前三名获得奖品", text(vote, R.id.instructions3));
        assertEquals(View.VISIBLE, vote.findViewById(R.id.join).getVisibility());
        String left = text(vote, R.id.leavetime);
        // The countdown reads from the running activity's end time; a fresh post shows just under
        // 30 days left.
        assertTrue(left, left.startsWith("活动倒计时：29天23小时"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of main-looper time the text must differ, so the countdown ticks on
        // the main looper rather than being set once.
        assertFalse(left.equals(text(vote, R.id.leavetime)));
        // The default order is by votes, highest first: 30, 12, 5.
        assertEquals(Arrays.asList("2 阿狸的鸣人|30", "1 小樱的初音|12", "3 K的外景|5"), entries(vote));
    }

    @Test
    public void searchByTitleOrNumberAndSortOrders() {
        VoteDetailActivtiy vote = open(startApp(), "17");
        type(vote, R.id.search, "鸣人");
        idle();
        assertEquals(Arrays.asList("2 阿狸的鸣人|30"), entries(vote));
        // The participant count stays at 3 while the grid is filtered, so it counts all entries,
        // not the matches.
        assertTrue(text(vote, R.id.info).contains("已有3人参赛"));
        // "3" matches only entry number 3, not the 30 votes of entry 2, so search looks at numbers
        // and titles, not vote counts.
        type(vote, R.id.search, "3");
        idle();
        assertEquals(Arrays.asList("3 K的外景|5"), entries(vote));
        type(vote, R.id.search, "");
        // Order dialog items as traced below: 0 sorts by entry number (1, 2, 3), 2 by votes lowest
        // first (5, 12, 30), 1 by votes highest first (30, 12, 5).
        sort(vote, 0);
        assertEquals(Arrays.asList("1 小樱的初音|12", "2 阿狸的鸣人|30", "3 K的外景|5"), entries(vote));
        sort(vote, 2);
        assertEquals(Arrays.asList("3 K的外景|5", "1 小樱的初音|12", "2 阿狸的鸣人|30"), entries(vote));
        sort(vote, 1);
        assertEquals(Arrays.asList("2 阿狸的鸣人|30", "1 小樱的初音|12", "3 K的外景|5"), entries(vote));
    }

    @Test
    public void countdownBeforeStartAndNoneAfterEnd() {
        MainActivity main = startApp();
        NormalActivity list = activityList(main);
        // Post 18 has not started yet and post 19 has ended; neither offers joining.
        VoteDetailActivtiy before = open(list, "18");
        assertEquals(View.GONE, before.findViewById(R.id.join).getVisibility());
        String left = text(before, R.id.leavetime);
        assertTrue(left, left.startsWith("活动开始倒计时：1天23小时"));
        VoteDetailActivtiy after = open(list, "19");
        assertEquals(View.GONE, after.findViewById(R.id.join).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.leavetime).getVisibility());
        // An ended post hides its countdown but still lists its entries.
        assertEquals(Arrays.asList("1 夏日泳装|8"), entries(after));
    }

    @Test
    public void voteFromGridAndFromEntryPage() {
        VoteDetailActivtiy vote = open(startLoggedIn(), "17");
        assertTrue(cell(vote, "3 K的外景").findViewById(R.id.vote).performClick());
        // A vote from the grid button raises that cell's count from 5 to 6 in place.
        waitFor(() -> entries(vote).contains("3 K的外景|6"), 5_000);
        assertEquals("投票成功", ShadowToast.getTextOfLatestToast());
        assertTrue(cell(vote, "1 小樱的初音").performClick());
        VoteUserDetailActivity entry = next(vote, VoteUserDetailActivity.class);
        click(entry, R.id.vote);
        waitFor(() -> text(entry, R.id.number).equals("当前票数：13"), 5_000);
        assertEquals("当前票数：13", text(entry, R.id.number));
        // Reloading the activity screen is what brings the entry page's vote, 12 to 13, into the
        // grid.
        vote.onRefresh();
        waitFor(() -> entries(vote).contains("1 小樱的初音|13"), 5_000);
        assertEquals(Arrays.asList("2 阿狸的鸣人|30", "1 小樱的初音|13", "3 K的外景|6"), entries(vote));
    }

    @Test
    public void refusedVoteShowsServerMessageAndLeavesCount() {
        VoteDetailActivtiy vote = open(startLoggedIn(), "17");
        cell(vote, "3 K的外景").findViewById(R.id.vote).performClick();
        waitFor(() -> entries(vote).contains("3 K的外景|6"), 5_000);
        // A second vote for the same entry on the same day is refused; the toast shows the
        // server's text.
        cell(vote, "3 K的外景").findViewById(R.id.vote).performClick();
        waitFor(() -> "今天已经为TA投过票了".equals(ShadowToast.getTextOfLatestToast()), 5_000);
        assertEquals("今天已经为TA投过票了", ShadowToast.getTextOfLatestToast());
        vote.onRefresh();
        idle();
        // After a reload the count is still 6, so the refused vote was not counted.
        assertTrue(entries(vote).contains("3 K的外景|6"));
    }

    @Test
    public void entryPageShowsItsPhotosAndVotes() {
        VoteDetailActivtiy vote = open(startApp(), "17");
        assertTrue(cell(vote, "1 小樱的初音").performClick());
        VoteUserDetailActivity entry = next(vote, VoteUserDetailActivity.class);
        assertEquals("1 小樱的初音", text(entry, R.id.title));
        assertEquals("当前票数：12", text(entry, R.id.number));
        ListView photos = entry.findViewById(R.id.lv_img);
        assertEquals(2, photos.getAdapter().getCount());
        // Adapter items are compared as strings, so only the URL endings red.png and blue.png are
        // checked, in that order.
        assertTrue(String.valueOf(photos.getAdapter().getItem(0)).endsWith("red.png"));
        assertTrue(String.valueOf(photos.getAdapter().getItem(1)).endsWith("blue.png"));
    }

    @Test
    public void joinUploadsPhotosAndListsTheNewEntry() throws Exception {
        VoteDetailActivtiy vote = open(startLoggedIn(), "17");
        JoinActivity join = openJoin(vote, photo("a.png"));
        click(join, R.id.join);
        waitFor(join::isFinishing, 10_000);
        assertTrue(join.isFinishing());
        vote.onRefresh();
        waitFor(() -> entries(vote).contains("4 我的初音|0"), 5_000);
        assertTrue(entries(vote).contains("4 我的初音|0"));
        // The new entry gets the next number, 4, starts at 0 votes, and raises the participant
        // count from 3 to 4.
        assertTrue(text(vote, R.id.info).contains("已有4人参赛"));
    }

    @Test
    public void joinRetryAfterFailedUploadSendsEveryPhoto() throws Exception {
        VoteDetailActivtiy vote = open(startLoggedIn(), "17");
        JoinActivity join = openJoin(vote, photo("a.png"), photo("b.png"));
        // Uploads fail from the first tap on, so that attempt must end in a toast with the form
        // still open.
        server.failUploads(1);
        click(join, R.id.join);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertFalse(join.isFinishing());
        click(join, R.id.join);
        waitFor(join::isFinishing, 10_000);
        vote.onRefresh();
        waitFor(() -> entries(vote).contains("4 我的初音|0"), 5_000);
        assertTrue(cell(vote, "4 我的初音").performClick());
        ListView photos = next(vote, VoteUserDetailActivity.class).findViewById(R.id.lv_img);
        assertEquals(2, photos.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Both photos of the new entry must carry "/news/u" in their URLs, so the retry has to
            // send every photo, not only the one the failed try left out.
            assertTrue(String.valueOf(photos.getAdapter().getItem(i)).contains("/news/u"));
        }
    }

    @Test
    public void joinWithAPhotoThatCannotBeReadEndsInAnError() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device, which decodes no such file
        VoteDetailActivtiy vote = open(startLoggedIn(), "17");
        File big = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "big.png");
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]); // 3 MB, not an image
        JoinActivity join = openJoin(vote, big.getAbsolutePath());
        click(join, R.id.join);
        // A file that cannot be decoded ends in "发表失败", and the form stays open for another try.
        waitFor(() -> "发表失败".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals("发表失败", ShadowToast.getTextOfLatestToast());
        assertFalse(join.isFinishing());
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndLeavingStopsTheCountdown() throws Exception {
        ActivityController<VoteDetailActivtiy> screen = screen(startApp(), "17");
        VoteDetailActivtiy vote = screen.get();
        SwipeRefreshLayout swipe = vote.findViewById(R.id.swipe_refresh);
        // With the server stopped, the refresh can only fail; the spinner must still be turned
        // off.
        server.stop();
        swipe.setRefreshing(true);
        vote.onRefresh();
        waitFor(() -> !swipe.isRefreshing(), 5_000);
        assertFalse(swipe.isRefreshing());
        // The controller is kept so the lifecycle can be run to destroy; after that three seconds
        // of looper time must leave the countdown unchanged, so leaving stops the timer.
        screen.pause().stop().destroy();
        String left = text(vote, R.id.leavetime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, text(vote, R.id.leavetime));
    }

    @Test
    public void shareOpensBoardAndReportsResult() {
        VoteDetailActivtiy vote = open(startApp(), "17");
        click(vote, R.id.share);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(board);
        // Item 3 of the share board leads to a plain ACTION_SEND intent whose text carries the
        // share link for post 17 with type 3.
        shadowOf(board).clickOnItem(3);
        idle();
        Intent sent = nextIntent(vote);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("BSMgr/Share/Share?id=17&type=3"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    // --- paths through the app ---

    /** Discover tab, then the 活动 icon: the list of ItemType 3 and 4 posts. */
    private NormalActivity activityList(MainActivity main) {
        // The discover tab; icon 3 of its grid opens the activity list, with the position also
        // used as the id.
        click(main, R.id.ly_search);
        AdapterView<?> icons = main.findViewById(R.id.gv);
        icons.performItemClick(null, 3, 3);
        return next(main, NormalActivity.class);
    }

    /** Taps the row of post cyjId in a list of the host's window, once the list has it. */
    private VoteDetailActivtiy open(Activity host, String cyjId) {
        return screen(host, cyjId).get();
    }

    private ActivityController<VoteDetailActivtiy> screen(Activity host, String cyjId) {
        // One-element arrays let the polling lambda hand back the row position and list, since
        // captured locals must be effectively final.
        int[] at = new int[1];
        ListView[] list = new ListView[1];
        waitFor(() -> (list[0] = find(host.getWindow().getDecorView(), cyjId, at)) != null, 10_000);
        assertNotNull("no row for post " + cyjId, list[0]);
        // The row position doubles as the item id.
        list[0].performItemClick(null, at[0], at[0]);
        Intent intent = nextIntent(host);
        assertEquals(VoteDetailActivtiy.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its loading starts as a
        // real launch would.
        ActivityController<VoteDetailActivtiy> screen = Robolectric.buildActivity(VoteDetailActivtiy.class, intent).setup();
        VoteDetailActivtiy vote = screen.get();
        // The screen counts as ready only when both the grid has cells and the title is filled.
        waitFor(() -> !entries(vote).isEmpty() && text(vote, R.id.title).length() > 0, 10_000);
        return screen;
    }

    /**
     * Depth-first over the view tree: a ListView's own rows are checked before its children, and
     * the first match wins. at[0] is written only on a match. A ListView without an adapter is
     * skipped, and items that are not Contents are ignored.
     */
    private static ListView find(View v, String cyjId, int[] at) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object item = lv.getAdapter().getItem(i);
                if (item instanceof Contents && cyjId.equals(((Contents) item).getCYJ_Id())) {
                    at[0] = i;
                    return lv;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((ViewGroup) v).getChildAt(i), cyjId, at);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens JoinActivity, picks the photos as the picker returns them, and fills in title and phone. */
    private JoinActivity openJoin(VoteDetailActivtiy vote, String... paths) {
        click(vote, R.id.join);
        JoinActivity join = next(vote, JoinActivity.class);
        ViewGroup grid = join.findViewById(R.id.gv_pic);
        // The first cell of the photo grid holds the add button that starts the picker.
        assertTrue(grid.getChildAt(0).findViewById(R.id.iv_add).performClick());
        Intent pick = nextIntent(join);
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's reply is faked with a "select_result" list, so the picker itself never runs
        // and its MediaStore listing plays no part.
        Intent result = new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths)));
        shadowOf(join).receiveResult(pick, Activity.RESULT_OK, result);
        type(join, R.id.userid, "我的初音");
        type(join, R.id.phone, PHONE);
        return join;
    }

    /** A photo on the device, as the gallery holds it. */
    private static String photo(String name) throws Exception {
        // A real 30×50 PNG written with ImageIO, so it decodes when the app reads it, unlike the
        // zero-filled big.png.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }

    private void sort(VoteDetailActivtiy vote, int which) {
        click(vote, R.id.order);
        // Picks item `which` from the order dialog; idle() lets the grid redraw before the caller
        // reads it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    // --- what the user sees ---

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The grid's cells as "number title|votes", in grid order. */
    private static List<String> entries(VoteDetailActivtiy vote) {
        List<String> out = new ArrayList<>();
        for (View c : cells(vote)) {
            // The title view holds "number title", e.g. "2 阿狸的鸣人", and the number view the votes,
            // e.g. "30", giving "2 阿狸的鸣人|30".
            out.add(((TextView) c.findViewById(R.id.title)).getText() + "|" + ((TextView) c.findViewById(R.id.number)).getText());
        }
        return out;
    }

    private static View cell(VoteDetailActivtiy vote, String title) {
        for (View c : cells(vote)) {
            // contentEquals compares the text whatever CharSequence type the view holds.
            if (title.contentEquals(((TextView) c.findViewById(R.id.title)).getText())) {
                return c;
            }
        }
        // The failure message lists the grid as it stands, to show which cells were there.
        throw new AssertionError("no cell " + title + " in " + entries(vote));
    }

    private static List<View> cells(VoteDetailActivtiy vote) {
        RecyclerView rv = vote.findViewById(R.id.vote_list);
        // Slots are indexed by adapter position, because the order of attached children need not
        // match it.
        View[] byPosition = new View[rv.getAdapter().getItemCount()];
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            int p = rv.getChildAdapterPosition(c);
            // Views without a valid position (for example -1) and children without a vote button
            // are left out.
            if (p >= 0 && p < byPosition.length && c.findViewById(R.id.vote) != null) {
                byPosition[p] = c;
            }
        }
        List<View> out = new ArrayList<>();
        for (View c : byPosition) {
            // Positions with no attached view stay null and are dropped, so an entry laid out off
            // screen is simply missing.
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }
}
