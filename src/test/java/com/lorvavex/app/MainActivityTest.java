package com.lorvavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The app as Android starts it (manifest, AnalyticsApplication, MainActivity), against the
 * stand-in server of stubs/server. Web views don't load pages here, so the tests play the
 * page loads to the web view clients that the app sets.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String TOKEN = "token-ann";
    static final String FACEBOOK_ID = "100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Path data;
    StandInServer standIn;
    MainActivity activity;
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        MainActivity.token = null;
        MainActivity.facebookID = null;
        MainActivity.userID = "UNKNOWN";
        MainActivity.connected = false;
        MainActivity.licensed = false;
        MainActivity.availableChecks = 0;
        MainActivity.running = false;
        MainActivity.cancelled = false;
        data = folder.getRoot().toPath();
        Files.write(data.resolve("users.txt"), (TOKEN + ",42,Ann\n").getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(data.resolve("friends"));
        standIn = StandInServer.start(data);
    }

    @After
    public void tearDown() throws Exception {
        // Lets the user info tasks still queued end here, not in the next test.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        queued.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        if (standIn != null) {
            standIn.stop();
        }
        Locale.setDefault(locale);
    }

    // --- helpers -------------------------------------------------------------------------------

    void signIn() {
        CookieManager.getInstance().setCookie("https://app.social-monitor.example/", "user=" + TOKEN);
    }

    void logInOnFacebook() {
        CookieManager.getInstance().setCookie("https://www.facebook.com/", "c_user=" + FACEBOOK_ID);
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    void idleUntilUserInfo(String text) throws InterruptedException {
        idleUntil(() -> MainActivity.userInfoTextView.getText().toString().contains(text));
    }

    Fragment fragment(int page) {
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.fragmentPagerAdapter.fragmentName[page]);
    }

    WebView tab(int page) {
        return (WebView) fragment(page).getView();
    }

    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static String shownHtml() {
        return shadowOf(MainActivity.homeWebView).getLastLoadDataWithBaseURL().data;
    }

    String string(int id) {
        return activity.getString(id);
    }

    boolean tracked(String text) {
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains(text));
    }

    void writeFriends(String... names) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String name : names) {
            lines.append(name.toLowerCase()).append(',').append(name).append('\n');
        }
        Files.write(data.resolve("friends").resolve(FACEBOOK_ID + ".txt"), lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Presses Analyze and waits for the search's list task to end. */
    void search() throws InterruptedException {
        MainActivity.analyzeButton.performClick();
        idleUntil(() -> MainActivity.loadFacebookFriendsListTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    // --- job 1: launch ------------------------------------------------------------------------

    @Test
    public void launchShowsFiveTabsTheSignInPageAndTracksTheOpening() {
        launch();

        assertEquals(5, MainActivity.viewPager.getAdapter().getCount());
        String[] titles = new String[5];
        for (int page = 0; page < 5; page++) {
            titles[page] = MainActivity.viewPager.getAdapter().getPageTitle(page).toString();
            assertTrue(fragment(page).getView() != null);
        }
        assertEquals(Arrays.asList("Home", "All friends", "New friends", "Unfriended", "Account"), Arrays.asList(titles));
        assertEquals("https://app.social-monitor.example/signin/index.php?route=users/register",
                lastUrl(MainActivity.homeWebView));
        assertTrue(tracked("&cd=Opened application") && tracked("&uid=UNKNOWN"));
    }
}
