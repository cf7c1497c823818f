/*
 * Robolectric tests that drive the app's launch path against a test server: a splash activity is
 * built, the test waits for it to start MainActivity, and then checks which tab fragment shows,
 * whether an update dialog appears, whether the unread count view turns visible and whether a push
 * device token lands in shared preferences. Several tests change the server first (start images,
 * latest version, or stopping it), so each such server call must come before the activity is
 * built. Tab checks go through current(), which finds the one visible fragment in the content
 * frame.
 */
package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.home.ACSplash;
import com.belberix.inpar.user.view.home.HomeFragment;
import com.belberix.inpar.user.view.personal.PersonalFragment;
import com.belberix.inpar.user.view.search.SearchFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start: splash, tabs, update prompt, unread badge, push registration. */
public class StartTest extends AppTest {

    @Test
    public void splashShowsStartImageThenMainActivityWithHomeTab() {
        ACSplash splash = Robolectric.buildActivity(ACSplash.class).setup().get();
        ImageView img = (ImageView) splash.findViewById(R.id.iv_img);
        // The drawable is not yet set when setup() returns, so polling up to the 10_000 bound
        // comes before the assert.
        waitFor(() -> img.getDrawable() != null, 10_000);
        assertNotNull("start image not shown", img.getDrawable());
        show(splash);
        waitFor(() -> started(splash), 10_000);
        MainActivity main = next(splash, MainActivity.class);
        show(main);
        assertTrue(current(main) instanceof HomeFragment);
    }

    @Test
    public void startImageWithoutUrlStillReachesMainActivity() {
        // An empty start-image value leaves the splash nothing to load; the test only requires
        // that MainActivity still follows.
        server.setStartImages("");
        ACSplash splash = Robolectric.buildActivity(ACSplash.class).setup().get();
        waitFor(() -> started(splash), 10_000);
        next(splash, MainActivity.class);
    }

    @Test
    public void serverUnreachableStillReachesMainActivity() {
        // With the server stopped every request fails, yet the splash must still hand off to
        // MainActivity and finish itself.
        server.stop();
        ACSplash splash = Robolectric.buildActivity(ACSplash.class).setup().get();
        waitFor(() -> started(splash), 10_000);
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabsShowTheirLayouts() {
        MainActivity main = startApp();
        // lv_contents belongs to the home tab shown first; each click swaps the visible fragment,
        // and current() also fails if more than one is left unhidden.
        assertNotNull(main.findViewById(R.id.lv_contents));
        click(main, R.id.ly_search);
        assertTrue(current(main) instanceof SearchFragment);
        assertNotNull(main.findViewById(R.id.banner));
        click(main, R.id.ly_personal);
        assertTrue(current(main) instanceof PersonalFragment);
        assertNotNull(main.findViewById(R.id.ll_message));
        show(main);
    }

    @Test
    public void newerVersionPromptsAndOpensDownload() {
        // Version "2.0" is expected to count as newer than the installed app, and the third
        // argument becomes the dialog message.
        server.setLatestVersion("2.0", "http://127.0.0.1/app.apk", "Faster feeds");
        MainActivity main = startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Faster feeds", shadowOf(dialog).getMessage().toString());
        // The positive button must start an ACTION_VIEW intent on exactly the apk link given to
        // the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = nextIntent(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
    }

    @Test
    public void sameVersionOrAReplyWithoutVersionAndLinkShowsNoPrompt() {
        // The server's default version gives no dialog, and a reply with empty version, link and
        // message must give none either.
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.setLatestVersion("", "", "");
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void recreatedMainActivityShowsOneHomeTab() {
        // Recreation can restore the old tab fragments from saved state, so current() checks that
        // only one visible HomeFragment remains, not a restored one plus a new one.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.recreate();
        idle();
        assertTrue(current(main.get()) instanceof HomeFragment);
    }

    @Test
    public void unreadBadgeFollowsTheServer() {
        MainActivity main = startApp();
        // Without a login the count view stays GONE; after startLoggedIn a fresh MainActivity must
        // turn it VISIBLE once the unread count arrives.
        assertEquals(View.GONE, main.findViewById(R.id.count).getVisibility());
        startLoggedIn();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.count).getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.count).getVisibility());
    }

    @Test
    public void pushDeviceTokenIsSavedAtStart() {
        // Only idle() runs before the check, so the token must come from work queued before the
        // test body rather than from an activity built here.
        idle();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(FinalData.APP_INFO, Context.MODE_PRIVATE);
        // The "" default makes a missing key fail the same way as an empty saved token.
        assertFalse(prefs.getString(FinalData.S_DEVICE_TOKEN, "").isEmpty());
    }

    /** The visible tab fragment, which must be the only one. */
    private static Fragment current(MainActivity main) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fl_content && !f.isHidden()) {
                shown.add(f);
            }
        }
        // Zero matches means no tab is showing and two means a duplicate, such as one left over
        // from recreation; both fail here.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
