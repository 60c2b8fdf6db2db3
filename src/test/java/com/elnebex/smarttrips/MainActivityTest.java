/*
 * Starts MainActivity under Robolectric and drives it the way the page would: through Cordova's
 * native bridge into the AndroidUtils plugin, through touches on the pull-to-refresh layout, and
 * through the package's last update time. The tests check several things. The start page and
 * onload plugins must load. App data may be wiped only shortly after an update, and lib must
 * survive. clearUserData must wipe data, schedule a relaunch and exit. Permission requests must
 * skip what is granted, unknown actions must be refused, and a pull must resize the layout and
 * reload. Each test calls start() first, because finishPage() and exec() need the web view it
 * finds.
 */
package com.elnebex.smarttrips;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebViewClient;

import com.elnebex.androidutils.AndroidUtils;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START_PAGE = "file:///android_asset/www/index.html";

    private MainActivity activity;
    private ViewGroup content;
    private android.webkit.WebView view;
    private PluginManager plugins;

    private void start() {
        // setup() runs the activity through create, start, resume and visible, so onCreate has
        // already loaded the start page when the view is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // The content view's first child is taken as Cordova's web view and its second as the
        // refresh layout, an order the other tests rely on.
        view = (android.webkit.WebView) content.getChildAt(0);
        // The system web view is Cordova's EngineView, which leads to its CordovaWebView and
        // plugin manager.
        plugins = ((CordovaWebViewEngine.EngineView) view).getCordovaWebView().getPluginManager();
        finishPage();
    }

    /** Tells Cordova the page has loaded, as a real WebView does, so its load watchdog stays quiet. */
    private void finishPage() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** Calls AndroidUtils through the bridge that cordova.js uses, and returns what goes back to JS. */
    private String exec(String action) throws Exception {
        // A default value of gap_init:0 asks Cordova's prompt handler for the bridge secret, which
        // it writes into this result. START_PAGE stands as the origin, which must pass Cordova's
        // URL check for the secret to be given.
        JsPromptResult init = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, START_PAGE, "", "gap_init:0", init);
        // Cordova adds its ExposedJsApi to the web view under the name _cordovaNative.
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        // The secret, plugin service, action, callback id and an empty JSON argument array make
        // one call. The string returned is whatever Cordova hands straight back to JS, such as an
        // error result.
        return bridge.exec(Integer.parseInt(init.getStringResult()), "AndroidUtils", action, "AndroidUtils1", "[]");
    }

    private File dataFile(String name) throws Exception {
        // The cache directory's parent is the app's data directory, so names such as files/... or
        // lib/... are taken relative to it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), name);
        // Parents are made first so that createNewFile can succeed; a file that already exists is
        // left as it is.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void startLoadsStartPageAndOnloadPlugins() {
        start();
        assertEquals(START_PAGE, shadowOf(view).getLastLoadedUrl());
        assertTrue(plugins.getPlugin("AndroidUtils") instanceof AndroidUtils);
        assertTrue(content.getChildAt(1) instanceof SwipeRefreshLayout);
    }

    @Test
    public void startWipesDataOnlyWithinTwoMinutesOfAnUpdate() throws Exception {
        // An update one minute ago falls inside the two-minute window, so start() wipes files but
        // keeps lib.
        updatedAgo(60 * 1000);
        File old = dataFile("files/trips.json");
        File lib = dataFile("lib/libnative.so");
        start();
        assertFalse(old.exists());
        assertTrue(lib.exists());

        // Three minutes is outside the window, so a freshly made file survives the second start().
        updatedAgo(3 * 60 * 1000);
        old = dataFile("files/trips.json");
        start();
        assertTrue(old.exists());
    }

    private void updatedAgo(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the time the package manager reports for the app's last update, counted back from
        // now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime = System.currentTimeMillis() - millis;
    }

    @Test
    @SuppressWarnings("removal")
    public void clearUserDataWipesSchedulesRelaunchAndExits() throws Exception {
        start();
        File old = dataFile("shared_prefs/session.xml");
        File lib = dataFile("lib/libnative.so");
        // A one-element array lets the anonymous SecurityManager record the status; -1 means no
        // exit was seen.
        int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes, so only exit is trapped, and throwing from checkExit
        // keeps the JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit trapped");
            }
        });
        // Taken before the call, so the alarm can be checked against now plus one second.
        long now = System.currentTimeMillis();
        try {
            exec("clearUserData");
        } finally {
            // Restored in finally so the exit trap never outlives this test.
            System.setSecurityManager(before);
        }
        assertEquals(0, exitStatus[0]);
        assertFalse(old.exists());
        assertTrue(lib.exists());
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The relaunch is due one second ahead; 500 ms of slack covers the time exec takes.
        assertEquals(now + 1000, alarm.triggerAtTime, 500);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void askPermissionsRequestsOnlyWhatIsNotGranted() throws Exception {
        start();
        // The request shows up after exec returns, so awaitRequest polls for it.
        exec("askMicPermission");
        PermissionsRequest mic = awaitRequest(null);
        assertArrayEquals(new String[] {RECORD_AUDIO}, mic.requestedPermissions);
        // The mic uses request code 1 and phone calls use 2.
        assertEquals(1, mic.requestCode);
        exec("askPhoneCallPermission");
        PermissionsRequest phone = awaitRequest(mic);
        assertArrayEquals(new String[] {CALL_PHONE}, phone.requestedPermissions);
        assertEquals(2, phone.requestCode);

        // With both permissions granted, the two asks below must request nothing new.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, CALL_PHONE);
        exec("askMicPermission");
        exec("askPhoneCallPermission");
        // Shutting the pool down and waiting for it lets any ask still on its threads finish, so a
        // late request cannot slip past the check below.
        ExecutorService pool = plugins.getPlugin("AndroidUtils").cordova.getThreadPool();
        pool.shutdownNow(); // also wakes Cordova's load watchdog, whose page has finished
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // The last request is still the same phone object, so the granted asks added none.
        assertSame(phone, shadowOf(activity).getLastRequestedPermission());
    }

    private PermissionsRequest awaitRequest(PermissionsRequest previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Compares by identity until a new request object appears, for at most five seconds. On
        // timeout it returns previous, and the caller's assertions fail.
        while (shadowOf(activity).getLastRequestedPermission() == previous && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void unknownActionIsReportedInvalid() throws Exception {
        start();
        // bookTrip is no AndroidUtils action, so Cordova answers on callback id AndroidUtils1 with
        // an Invalid action error.
        String answer = exec("bookTrip");
        assertNotNull(answer);
        assertTrue(answer, answer.contains("AndroidUtils1") && answer.contains("Invalid action"));
    }

    @Test
    public void pullToRefreshGrowsOnTouchShrinksAndReloads() {
        start();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) content.getChildAt(1);
        // The layout rests at 48 by 56 dp.
        assertSize(layout, 48, 56);
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        touch(layout, MotionEvent.ACTION_UP, 10);
        // A tap without movement still grows the layout to 130 dp tall.
        assertSize(layout, 48, 130);
        // Runs the main-thread tasks due within five seconds, which is when the layout shrinks
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSize(layout, 48, 56);

        // The page has moved on from the start page; a pull reloads where it is now.
        String tripsPage = "file:///android_asset/www/trips.html";
        // Moves the view to a second page so that the pull's reload can be told apart from the
        // start page.
        view.loadDataWithBaseURL(tripsPage, "", "text/html", "utf-8", tripsPage);
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // The release is 100 dp below the press, past the layout's 64 dp pull distance, so it
        // counts as a refresh.
        touch(layout, MotionEvent.ACTION_UP, 10 + 100 * activity.getResources().getDisplayMetrics().density);
        assertEquals(tripsPage, shadowOf(view).getLastLoadedUrl());
        assertSize(layout, 48, 56);
        // The reload is a new page load, so it is finished too, which keeps the load watchdog
        // quiet.
        finishPage();
    }

    private void touch(ViewGroup layout, int action, float y) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    private void assertSize(ViewGroup layout, int widthDp, int heightDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Expected pixels truncate dp times density, so a density of 1.5 gives 72 by 84 for 48 by
        // 56 dp.
        assertEquals((int) (widthDp * density), layout.getLayoutParams().width);
        assertEquals((int) (heightDp * density), layout.getLayoutParams().height);
    }
}
