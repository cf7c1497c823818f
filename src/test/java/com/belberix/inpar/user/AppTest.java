package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.home.ACSplash;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;
import server.TestServer;

/** Runs the app from its launcher activity against a fresh stand-in server. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /** Phone and password of user 1 in stubs/server/data.json. */
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "123456";
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    protected StubServer server;

    @Before
    public void freshServer() throws Exception {
        server = TestServer.fresh();
        // Glide and its disk cache outlive a test in the sandbox, and a fresh server names its uploads
        // as the last one did
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        ReflectionHelpers.setStaticField(DiskLruCacheWrapper.class, "wrapper", null);
        ShadowLog.stream = System.getenv("SHOWLOG") != null ? System.out : null;
    }

    /** Starts the launcher activity and follows it to MainActivity. */
    protected MainActivity startApp() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what earlier screens started
        }
        ACSplash splash = Robolectric.buildActivity(ACSplash.class).setup().get();
        waitFor(() -> started(splash), 10_000);
        return next(splash, MainActivity.class);
    }

    /** Builds the activity that {@code from} started last, asserting its class. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextIntent(from);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Whether the activity has started another, past the system's permission requests. */
    protected static boolean started(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent != null && PERMISSIONS.equals(intent.getAction())) {
            shadowOf(from).getNextStartedActivity();
            return started(from);
        }
        return intent != null;
    }

    /** The next intent the activity started, past the system's permission requests. */
    protected static Intent nextIntent(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** Starts the app and logs in as user 1 through the screen that "+" opens when logged out. */
    protected MainActivity startLoggedIn() {
        MainActivity main = startApp();
        click(main, R.id.iv_add);
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.login_phone_number, PHONE);
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_button);
        waitFor(login::isFinishing, 10_000);
        assertEquals("1", UserUtil.getUserId(RuntimeEnvironment.getApplication()));
        return main;
    }

    /** Prints the activity on screen and its visible texts, as the user sees them. */
    protected static void show(Activity activity) {
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + visibleTexts(activity));
    }

    protected void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until nothing is due, then briefly lets HTTP answers arrive. */
    protected void idle() {
        waitFor(() -> false, 300);
    }

    /** Runs the main looper (and its clock) until done holds or timeoutMs pass. */
    protected void waitFor(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews under the activity's window, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
