/*
 * Drives MainActivity through Robolectric against a StandInServer running on a temporary data
 * folder, with one group of tests per job of the app: launch, sign-in, Facebook login, user info
 * and licence, the unfriends search, tab pages, the menu and the language rule. setUp resets the
 * activity's static state, writes one user and an empty friends folder, then starts the server, so
 * each test begins signed out, unlicensed and with no searches. Tests set cookies, build the
 * activity with launch, call the web view clients' callbacks by hand, and wait with settle or
 * idleUntil, because user info and search work runs on AsyncTask threads and posts back to the
 * main looper.
 */
package com.lorvavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /**
     * TOKEN matches the single users.txt line that setUp writes (user id 42, first name Ann), and
     * FACEBOOK_ID names the file that writeFriends writes, so the server can find both.
     */
    static final String TOKEN = "token-ann";
    static final String FACEBOOK_ID = "100";

    /**
     * A new folder for each test, deleted afterwards, holds the server's data files; tests can
     * rewrite them mid-test because the server reads them again at each request.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Path data;
    /**
     * Tests that stop the server set this to null, so tearDown doesn't stop it a second time.
     */
    StandInServer standIn;
    MainActivity activity;
    /**
     * Captured when the test instance is made, before any test changes it; the language test sets
     * the default locale and tearDown puts it back, so later tests run under the same locale.
     */
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // MainActivity keeps its state in static fields, which outlive one activity and one test
        // in the same JVM, so each field is set back to its starting value; otherwise a token or
        // licence from an earlier test would carry into this one. userID starts as "UNKNOWN",
        // which the launch test expects in the first hit.
        MainActivity.token = null;
        MainActivity.facebookID = null;
        MainActivity.userID = "UNKNOWN";
        MainActivity.connected = false;
        MainActivity.licensed = false;
        MainActivity.availableChecks = 0;
        MainActivity.running = false;
        MainActivity.cancelled = false;
        data = folder.getRoot().toPath();
        // One line per user (token, user id, first name), split on commas by the server's user
        // lookup.
        Files.write(data.resolve("users.txt"), (TOKEN + ",42,Ann\n").getBytes(StandardCharsets.UTF_8));
        // An empty friends folder: until writeFriends runs, the friends pages list no one.
        Files.createDirectory(data.resolve("friends"));
        standIn = StandInServer.start(data);
    }

    @After
    public void tearDown() throws Exception {
        // Lets any user info task this test queued finish while its server is still up, before the
        // server stops and the next test starts.
        settle();
        if (standIn != null) {
            standIn.stop();
        }
        Locale.setDefault(locale);
    }

    // --- helpers -------------------------------------------------------------------------------

    void signIn() {
        // The app's session cookie; after the sign-in test sets it, MainActivity.token equals
        // TOKEN.
        CookieManager.getInstance().setCookie("https://app.social-monitor.example/", "user=" + TOKEN);
    }

    void logInOnFacebook() {
        // Acts as a Facebook login; the friends pages use the c_user value to choose the file
        // friends/FACEBOOK_ID.txt.
        CookieManager.getInstance().setCookie("https://www.facebook.com/", "c_user=" + FACEBOOK_ID);
    }

    void launch() throws InterruptedException {
        // setup() creates, starts and resumes the activity and makes it visible; settle then waits
        // out whatever user info request launching queued, so the test sees its reply.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Lets the user info tasks queued so far end, replies included. */
    static void settle() throws InterruptedException {
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, in order, so this marker runs only
        // after every task queued before it has finished its background work. Idling the main
        // looper afterwards runs those tasks' replies on the main thread.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        // The 30-second bound makes a task stuck on the network fail the test here instead of
        // hanging it.
        assertTrue("user info tasks still running", queued.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the condition holds: it runs all posted main-looper work, checks the condition,
     * and sleeps 10 ms so background threads can advance. It fails after 60000 ms, one minute from
     * the first call. Unlike settle, it suits conditions that are reached only after several
     * rounds of posting.
     */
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
        // Matches a substring, because the text has several lines; for example, "Welcome Ann" is
        // the first of the three lines checked in the licence test.
        idleUntil(() -> MainActivity.userInfoTextView.getText().toString().contains(text));
    }

    Fragment fragment(int page) {
        // The adapter's fragmentName tags find the fragment currently attached for a page,
        // including one rebuilt after sign-in, a search or log off.
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.fragmentPagerAdapter.fragmentName[page]);
    }

    WebView tab(int page) {
        // Each tab fragment's root view is its WebView; tests compare these views by identity to
        // tell whether a tab was rebuilt.
        return (WebView) fragment(page).getView();
    }

    static WebViewClient client(WebView webView) {
        // Pages don't load under Robolectric, so tests take the client the app set from the shadow
        // and call its callbacks directly.
        return shadowOf(webView).getWebViewClient();
    }

    static String lastUrl(WebView webView) {
        // The last URL passed to loadUrl, whether or not any page would have loaded.
        return shadowOf(webView).getLastLoadedUrl();
    }

    static String shownHtml() {
        // The HTML last shown in the home view through loadDataWithBaseURL, that is, the search
        // result or its error; this fails if nothing has been shown yet, which is why the cancel
        // test reads the shadow itself.
        return shadowOf(MainActivity.homeWebView).getLastLoadDataWithBaseURL().data;
    }

    String string(int id) {
        return activity.getString(id);
    }

    /** Whether the tracker was sent a hit with all these fields. */
    static boolean tracked(String... fields) {
        // The Tracker logs each hit as one line holding all its fields as key=value, such as
        // "&cd=Opened application". A hit matches only when a single line contains every given
        // fragment, so fragments spread across different hits don't match.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> Arrays.stream(fields).allMatch(log.msg::contains));
    }

    void writeFriends(String... names) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String name : names) {
            // Each line is the lower-cased name as the id, then the name: "Friend0" becomes
            // friend0,Friend0. The server compares lists by id, so replacing a name replaces an
            // id.
            lines.append(name.toLowerCase()).append(',').append(name).append('\n');
        }
        // Overwrites the whole file; the server reads it again for each friends page request.
        Files.write(data.resolve("friends").resolve(FACEBOOK_ID + ".txt"), lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Presses Analyze and waits for the search's list task to end. */
    void search() throws InterruptedException {
        MainActivity.analyzeButton.performClick();
        // The status becomes FINISHED only after the task's result or cancel handler has run on
        // the main thread, and idleUntil keeps the looper running until then.
        idleUntil(() -> MainActivity.loadFacebookFriendsListTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    // --- job 1: launch ------------------------------------------------------------------------

    @Test
    public void launchShowsFiveTabsTheSignInPageAndTracksTheOpening() throws Exception {
        launch();

        // Five pages; the loop checks that every page, visible or not, already has its view after
        // launch.
        assertEquals(5, MainActivity.viewPager.getAdapter().getCount());
        String[] titles = new String[5];
        for (int page = 0; page < 5; page++) {
            titles[page] = MainActivity.viewPager.getAdapter().getPageTitle(page).toString();
            assertTrue(fragment(page).getView() != null);
        }
        assertEquals(Arrays.asList("Home", "All friends", "New friends", "Unfriended", "Account"), Arrays.asList(titles));
        // With no user cookie, the home view is sent to the registration page.
        assertEquals("https://app.social-monitor.example/signin/index.php?route=users/register",
                lastUrl(MainActivity.homeWebView));
        // The uid is setUp's "UNKNOWN", because no user info has arrived yet.
        assertTrue(tracked("&cd=Opened application", "&uid=UNKNOWN"));
    }

    // --- job 2: sign in to the app's web service ----------------------------------------------

    @Test
    public void reachingTheFriendsPageWithAUserCookieSignsIn() throws Exception {
        launch();
        // The client is kept before signing in because the sign-in rebuilds the tabs; the old All
        // friends view is kept so it can be compared with the new one.
        WebViewClient signIn = client(MainActivity.homeWebView);
        WebView allFriends = tab(MainActivity.PAGE_ALL_FRIENDS);

        signIn();
        // Reaching friends.html while the user cookie is set counts as a completed sign-in.
        signIn.shouldOverrideUrlLoading(MainActivity.homeWebView, "https://app.social-monitor.example/friends.html");
        idleUntilUserInfo("Welcome Ann");

        assertEquals(TOKEN, MainActivity.token);
        assertEquals(string(R.string.successfully_logged_in_facebook_friends_tracker), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.PAGE_ALL_FRIENDS, MainActivity.viewPager.getCurrentItem());
        assertNotSame(allFriends, tab(MainActivity.PAGE_ALL_FRIENDS));
        // requestedUrl is checked rather than lastUrl because a new tab loads the loading page
        // first and asks for its real page only when that finishes (see the tab page test).
        assertEquals("https://app.social-monitor.example/friends.html?type=all",
                ((MainActivity.CustomWebViewClient) client(tab(MainActivity.PAGE_ALL_FRIENDS))).requestedUrl);
        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());
    }

    @Test
    public void theSignInPageHidesOnCloseAndOpensTheFacebookLogin() throws Exception {
        launch();
        WebViewClient signIn = client(MainActivity.homeWebView);

        // close.html on the http host hides the home view; fblogin.html shows it again and loads
        // Facebook's mobile login.
        signIn.shouldOverrideUrlLoading(MainActivity.homeWebView, "http://www.social-monitor.example/close.html");
        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());

        signIn.shouldOverrideUrlLoading(MainActivity.homeWebView, "http://www.social-monitor.example/fblogin.html");
        assertEquals(View.VISIBLE, MainActivity.homeWebView.getVisibility());
        assertEquals("https://m.facebook.com/", lastUrl(MainActivity.homeWebView));
    }

    // --- job 3: Facebook login ------------------------------------------------------------------

    @Test
    public void theCheckBoxOpensTheFacebookLoginAndIsCheckedOnceLoggedIn() throws Exception {
        launch();
        assertFalse(MainActivity.loginOnFacebookCheckBox.isChecked());

        // A click while logged off opens the login page but leaves the box unchecked; it becomes
        // checked only after the login is detected.
        MainActivity.loginOnFacebookCheckBox.performClick();
        assertFalse(MainActivity.loginOnFacebookCheckBox.isChecked());
        assertEquals("https://m.facebook.com/", lastUrl(MainActivity.homeWebView));

        WebViewClient login = client(MainActivity.homeWebView);
        // The start page finishing without a c_user cookie keeps the view visible.
        login.onPageFinished(MainActivity.homeWebView, "https://m.facebook.com/");
        assertEquals(View.VISIBLE, MainActivity.homeWebView.getVisibility());

        logInOnFacebook();
        // Once the cookie exists, the next finished page counts as logged in: the box is checked,
        // the view is hidden and a toast is shown.
        login.onPageFinished(MainActivity.homeWebView, "https://m.facebook.com/home.php");
        assertTrue(MainActivity.loginOnFacebookCheckBox.isChecked());
        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());
        assertEquals(string(R.string.successfully_logged_in_facebook), ShadowToast.getTextOfLatestToast());

        // A second click doesn't log out; the box stays checked and a toast says the user is
        // already logged in.
        MainActivity.loginOnFacebookCheckBox.performClick();
        assertTrue(MainActivity.loginOnFacebookCheckBox.isChecked());
        assertEquals(string(R.string.already_logged_in_facebook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFacebookLoginPageThatFailsToLoadToastsAndHides() throws Exception {
        launch();
        MainActivity.showFacebookLogin();

        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the error for an unreachable host.
        client(MainActivity.homeWebView).onReceivedError(MainActivity.homeWebView, -2, "no host", "https://m.facebook.com/");

        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());
        assertEquals(string(R.string.internet_connection_issues) + ": " + string(R.string.unable_to_load_facebook_login_page),
                ShadowToast.getTextOfLatestToast());
    }

    // --- job 4: user info and licence status ----------------------------------------------------

    @Test
    public void userInfoShowsTheFreeLicenceExpiredInRedThenSearchesLeftInBlue() throws Exception {
        // The cookie is set before launch so that the launch's own user info request carries the
        // token.
        signIn();
        launch();

        idleUntilUserInfo("Welcome Ann");
        // The server's default account has 0 free searches and no licence, which shows as expired,
        // in red.
        assertEquals("Welcome Ann\nYou are using a free license (expired)\nFree unfriends searches included: 0 - Used searches: 0",
                MainActivity.userInfoTextView.getText().toString());
        assertEquals(Color.RED, MainActivity.userInfoTextView.getCurrentTextColor());
        // The button shows first_load_button_text here and analyze_button_text after a search has
        // been used (see the search test).
        assertEquals(string(R.string.first_load_button_text), MainActivity.analyzeButton.getText().toString());

        // grantFreeSearches adds to the account the server keeps for TOKEN; getUserInfo asks
        // again, and with 3 searches the "expired" mark goes and the text turns blue.
        standIn.grantFreeSearches(TOKEN, 3);
        MainActivity.getUserInfo();
        idleUntilUserInfo("included: 3");
        assertFalse(MainActivity.userInfoTextView.getText().toString().contains("expired"));
        assertEquals(Color.BLUE, MainActivity.userInfoTextView.getCurrentTextColor());
        // The same reply sets the static availableChecks and userID, here 3 and users.txt's id 42.
        assertEquals(3, MainActivity.availableChecks);
        assertEquals("42", MainActivity.userID);
    }

    @Test
    public void anUnknownTokenSignsOutToTheSignInAndLoggedOffPages() throws Exception {
        // A token that isn't in users.txt gets an error reply; the app clears its token and sends
        // both the home view and the account tab to signed-out pages.
        CookieManager.getInstance().setCookie("https://app.social-monitor.example/", "user=nobody");
        launch();
        idleUntilUserInfo("Unknown user");

        assertNull(MainActivity.token);
        assertEquals("https://app.social-monitor.example/signin/index.php?route=users/register",
                lastUrl(MainActivity.homeWebView));
        assertEquals("file:///android_asset/html/logged-off.html",
                ((MainActivity.CustomWebViewClient) client(tab(MainActivity.PAGE_ACCOUNT))).requestedUrl);
    }

    // --- job 5: unfriends search ----------------------------------------------------------------

    void readyToSearch(String... friends) throws Exception {
        // Sets up everything Analyze checks for: a friends file, 2 free searches granted before
        // launch so the first request sees them, and both cookies. It then waits until user info
        // shows the 2 searches, so the licence is known before a search starts.
        writeFriends(friends);
        standIn.grantFreeSearches(TOKEN, 2);
        signIn();
        logInOnFacebook();
        launch();
        idleUntilUserInfo("included: 2");
    }

    @Test
    public void theSearchUploadsEveryFriendOfEveryPageAndShowsWhoCameAndWent() throws Exception {
        // FRIENDS_PER_PAGE is 5, so this makes 14 friends: two full pages and a part page. The
        // count comes out right only if all three pages are read.
        String[] friends = new String[3 * StandInServer.FRIENDS_PER_PAGE - 1];
        for (int i = 0; i < friends.length; i++) {
            friends[i] = "Friend" + i;
        }
        readyToSearch(friends);
        // Kept to check that the account tab is rebuilt after the search.
        WebView account = tab(MainActivity.PAGE_ACCOUNT);

        search();
        assertTrue(shownHtml(), shownHtml().contains("Friends: " + friends.length));
        // This is the first upload for the token, so the server has no earlier list to compare
        // with.
        assertTrue(shownHtml().contains("nothing to compare"));
        assertTrue(shownHtml().contains(string(R.string.elapsed_time) + ": 00:"));
        assertEquals(View.VISIBLE, MainActivity.homeWebView.getVisibility());
        assertNotSame(account, tab(MainActivity.PAGE_ACCOUNT));
        // Both hits carry uid=42, the user id from user info.
        assertTrue(tracked("&cd=Unfriends search started", "&uid=42"));
        assertTrue(tracked("&cd=Unfriends search succesfully completed", "&uid=42"));
        // The app reloads user info after the search; "Used searches: 1" comes from the server's
        // checksCounter, which each upload increases.
        idleUntilUserInfo("Used searches: 1");
        assertEquals(string(R.string.analyze_button_text), MainActivity.analyzeButton.getText().toString());

        // Replacing Friend0 with Newcomer keeps the count the same but drops one id and adds one.
        // The "<" after each name shows it is the only name in its list.
        friends[0] = "Newcomer";
        writeFriends(friends);
        search();
        assertTrue(shownHtml(), shownHtml().contains("Friends: " + friends.length));
        assertTrue(shownHtml().contains("New friends: Newcomer<"));
        assertTrue(shownHtml().contains("Unfriended: Friend0<"));

        WebViewClient result = client(MainActivity.homeWebView);
        // In the result, the unfriended link moves to that tab, and a plain friends.html moves to
        // All friends and hides the home view.
        result.shouldOverrideUrlLoading(MainActivity.homeWebView, "https://app.social-monitor.example/friends.html?type=unfriended");
        assertEquals(MainActivity.PAGE_UNFRIENDED, MainActivity.viewPager.getCurrentItem());
        result.shouldOverrideUrlLoading(MainActivity.homeWebView, "https://app.social-monitor.example/friends.html");
        assertEquals(MainActivity.PAGE_ALL_FRIENDS, MainActivity.viewPager.getCurrentItem());
        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());
    }

    @Test
    public void theStopButtonCancelsTheSearch() throws Exception {
        readyToSearch("Ann", "Bo");

        MainActivity.analyzeButton.performClick();
        // The search shows a ProgressDialog; its negative button stops the search.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The test waits directly instead of calling search(), which would press Analyze again.
        idleUntil(() -> MainActivity.loadFacebookFriendsListTask.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(MainActivity.loadFacebookFriendsListTask.isCancelled());
        assertEquals(string(R.string.unfriends_search_cancelled), ShadowToast.getTextOfLatestToast());
        // A cancelled search never shows result HTML, so no loadDataWithBaseURL call was made.
        assertNull(shadowOf(MainActivity.homeWebView).getLastLoadDataWithBaseURL());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFailingFriendsPageShowsTheErrorWithItsCloseLink() throws Exception {
        readyToSearch("Ann");
        // With the server stopped, every friends page request fails.
        standIn.stop();
        standIn = null;

        // The ten tasks race: each try must show the failure, not a task that it stopped.
        for (int tries = 0; tries < 3; tries++) {
            search();
            assertTrue(shownHtml(), shownHtml().contains(string(R.string.unable_to_load_facebook_friends_list_page)));
            assertTrue(shownHtml().contains("href=\"http://www.social-monitor.example/close.html\""));
        }
        // The failure is also sent as an exception hit.
        assertTrue(tracked("&t=exception"));
        client(MainActivity.homeWebView).shouldOverrideUrlLoading(MainActivity.homeWebView, "http://www.social-monitor.example/close.html");
        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());
    }

    @Test
    public void aRefusedUploadShowsTheErrorCodeAndRebuildsNoTab() throws Exception {
        readyToSearch("Ann");
        // users.txt is emptied after user info has loaded, so the app still holds the token but
        // the upload is answered with 403.
        Files.write(data.resolve("users.txt"), new byte[0]);
        WebView account = tab(MainActivity.PAGE_ACCOUNT);
        // Holds back the user info reload that follows the search: its reply for the unknown user
        // rebuilds the tabs by a path of its own.
        CountDownLatch reload = new CountDownLatch(1);
        // This task blocks the serial executor, so the user info reload queued after it waits
        // until the latch counts down or 20 seconds pass.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                reload.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        search();

        // The HTTP code is shown alongside the connection-issues text.
        assertTrue(shownHtml(), shownHtml().contains(string(R.string.internet_connection_issues) + " (Error code: 403)"));
        // The same view means the refused upload left the account tab as it was.
        assertEquals(account, tab(MainActivity.PAGE_ACCOUNT));
        // Frees the blocked executor so that tearDown's settle can finish.
        reload.countDown();
    }

    @Test
    public void theSearchWaitsForAnAnswerALicenceAndAFacebookLogin() throws Exception {
        // With no server, user info can't load, and Analyze answers with the connection toast
        // before any other check.
        standIn.stop();
        standIn = null;
        signIn();
        launch();
        idleUntilUserInfo(string(R.string.internet_connection_issues));
        MainActivity.analyzeButton.performClick();
        assertEquals(string(R.string.internet_connection_issues), ShadowToast.getTextOfLatestToast());

        // A new server on the same data starts with no accounts, so the user is back to 0 free
        // searches.
        standIn = StandInServer.start(data);
        MainActivity.getUserInfo();
        idleUntilUserInfo("expired");
        MainActivity.analyzeButton.performClick();
        assertEquals(string(R.string.sorry_your_free_license_has_expired__you_need_to_purchase_a_premium_license_to_continue),
                ShadowToast.getTextOfLatestToast());
        // An expired licence gives a toast and moves to the account tab.
        assertEquals(MainActivity.PAGE_ACCOUNT, MainActivity.viewPager.getCurrentItem());

        standIn.grantFreeSearches(TOKEN, 1);
        MainActivity.getUserInfo();
        idleUntilUserInfo("included: 1");
        MainActivity.analyzeButton.performClick();
        // With a search available but no c_user cookie, Analyze asks for a Facebook login, opens
        // it, and shows no progress dialog, so no search starts.
        assertEquals(string(R.string.please_login_on_facebook_first), ShadowToast.getTextOfLatestToast());
        assertEquals("https://m.facebook.com/", lastUrl(MainActivity.homeWebView));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // --- job 6: tab pages -----------------------------------------------------------------------

    @Test
    public void aTabLoadsItsPageThroughTheLoadingPageAndHandlesItsLinks() throws Exception {
        launch();
        WebView unfriended = tab(MainActivity.PAGE_UNFRIENDED);
        WebViewClient client = client(unfriended);
        // A tab first loads the local loading page; the page it actually wants is loaded only when
        // that page finishes.
        assertEquals("file:///android_asset/html/loading.html", lastUrl(unfriended));

        client.onPageFinished(unfriended, "file:///android_asset/html/loading.html");
        // While signed out, the page this tab wants is the logged-off page.
        assertEquals("file:///android_asset/html/logged-off.html", lastUrl(unfriended));

        client.onReceivedError(unfriended, -2, "no host", "https://app.social-monitor.example/friends.html");
        assertEquals("file:///android_asset/html/connection-issues.html", lastUrl(unfriended));

        // true means the app handled close.html itself, here by reloading the logged-off page.
        assertTrue(client.shouldOverrideUrlLoading(unfriended, "http://www.social-monitor.example/close.html"));
        assertEquals("file:///android_asset/html/logged-off.html", lastUrl(unfriended));

        // The tab is made current first so that the move to PAGE_HOME below shows the link changed
        // the page.
        MainActivity.viewPager.setCurrentItem(MainActivity.PAGE_UNFRIENDED);
        client.shouldOverrideUrlLoading(unfriended, "http://www.social-monitor.example/fblogin.html");
        assertEquals(MainActivity.PAGE_HOME, MainActivity.viewPager.getCurrentItem());
        assertEquals("https://m.facebook.com/", lastUrl(MainActivity.homeWebView));

        // Links on the app's own https host load in the tab (false); other hosts are handled
        // (true) by starting a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(unfriended, "https://app.social-monitor.example/account.html"));
        assertTrue(client.shouldOverrideUrlLoading(unfriended, "https://example.org/help"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/help", intent.getDataString());
    }

    // --- job 7: menu ----------------------------------------------------------------------------

    void select(int itemId) {
        // Builds a real menu through the activity's onCreateOptionsMenu so the item ids resolve as
        // in the app, then idles the looper for any work the item posts.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logOffClearsTheCookiesAndRebuildsEveryTab() throws Exception {
        signIn();
        logInOnFacebook();
        launch();
        idleUntilUserInfo("Welcome Ann");
        assertTrue(MainActivity.loginOnFacebookCheckBox.isChecked());
        WebView account = tab(MainActivity.PAGE_ACCOUNT);

        // Log off clears both sites' cookies, unchecks the box, rebuilds every tab as signed out
        // and sends the home view to registration.
        select(R.id.log_off);

        assertNull(CookieManager.getInstance().getCookie("https://app.social-monitor.example/"));
        assertNull(CookieManager.getInstance().getCookie("https://www.facebook.com/"));
        assertFalse(MainActivity.loginOnFacebookCheckBox.isChecked());
        assertEquals(string(R.string.logged_off_both_from_facebook_and_facebook_friends_tracker), ShadowToast.getTextOfLatestToast());
        assertNotSame(account, tab(MainActivity.PAGE_ACCOUNT));
        assertEquals("file:///android_asset/html/logged-off.html",
                ((MainActivity.CustomWebViewClient) client(tab(MainActivity.PAGE_ACCOUNT))).requestedUrl);
        assertEquals("https://app.social-monitor.example/signin/index.php?route=users/register",
                lastUrl(MainActivity.homeWebView));
    }

    @Test
    public void termsAndFaqOpenInTheHomeViewAndCloseHidesThem() throws Exception {
        launch();

        // The FAQ is checked through requestedUrl; the terms go through the loading page, whose
        // finish loads terms.html.
        select(R.id.faq);
        assertEquals("https://app.social-monitor.example/faq.html",
                ((MainActivity.CustomWebViewClient) client(MainActivity.homeWebView)).requestedUrl);

        select(R.id.terms);
        WebViewClient terms = client(MainActivity.homeWebView);
        assertEquals(View.VISIBLE, MainActivity.homeWebView.getVisibility());
        assertEquals("file:///android_asset/html/loading.html", lastUrl(MainActivity.homeWebView));
        terms.onPageFinished(MainActivity.homeWebView, "file:///android_asset/html/loading.html");
        assertEquals("https://app.social-monitor.example/terms.html", lastUrl(MainActivity.homeWebView));
        terms.shouldOverrideUrlLoading(MainActivity.homeWebView, "http://www.social-monitor.example/close.html");
        assertEquals(View.GONE, MainActivity.homeWebView.getVisibility());
    }

    @Test
    public void versionToastsTheManifestsVersionName() throws Exception {
        launch();
        select(R.id.version);
        // Only the end of the toast is checked, so the text before " version" is left open.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" version 1.0"));
    }

    // --- the language rule ----------------------------------------------------------------------

    @Test
    public void onlyItalianAndFrenchPagesAndUrlsCarryTheLanguage() throws Exception {
        // The URLs checked below are those of the activity launched after the locale is set; the
        // German launch further down shows they change with the locale.
        Locale.setDefault(Locale.ITALIAN);
        launch();
        assertEquals("https://app.social-monitor.example/signin/index.php?route=users/register&language=it",
                lastUrl(MainActivity.homeWebView));
        assertEquals("https://app.social-monitor.example/friends.html?type=all&language=it", MainActivity.FFTAllFriendsPageUrl);
        assertEquals("https://app.social-monitor.example/account.html?language=it", MainActivity.FFTAccountPageUrl);
        for (String page : new String[] {MainActivity.loggedOffPageUrl, MainActivity.connectionIssuesPageUrl}) {
            assertTrue(page, page.endsWith("-it.html"));
            // open throws if the asset is missing, so each Italian page must be packaged; removing
            // the assetUrl prefix leaves a path inside the assets folder.
            activity.getAssets().open(page.substring(MainActivity.assetUrl.length())).close();
        }
        activity.getAssets().open("css/bootstrap.css").close();

        // German gets no parameter and no suffix; only Italian and French carry the language.
        Locale.setDefault(Locale.GERMAN);
        launch();
        assertEquals("https://app.social-monitor.example/friends.html?type=all", MainActivity.FFTAllFriendsPageUrl);
        assertEquals("file:///android_asset/html/logged-off.html", MainActivity.loggedOffPageUrl);
    }
}
