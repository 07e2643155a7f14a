package com.lorvavex.app;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    static Context applicationContext;
    static Tracker gaTracker;

    static String language;

    static String assetUrl;
    static String assetHtmlUrl;
    static String loadingPageUrl;
    static String loggedOffPageUrl;
    static String connectionIssuesPageUrl;

    static String FFTSigninRegisterUrl;
    static String FFTSigninLoginUrl;
    static String FFTSigninProfileUrl;
    static String FFTHomePageUrl;
    static String FFTAllFriendsPageUrl;
    static String FFTNewFriendsPageUrl;
    static String FFTUnfriendedPageUrl;
    static String FFTFriendsPageUrl;
    static String FFTAccountPageUrl;
    static String FFTPostDataUrl;
    static String FFTUserInfoUrl;
    static String FFTTermsPageUrl;
    static String FFTFaqPageUrl;

    static String FacebookUrl;
    static String FacebookMobileUrl;
    static String FacebookMobileRedirUrl;
    static String FacebookMobileRefUrl;
    static String FacebookFriendsPageUrl;

    static String token = null ;
    static String facebookID = null ;
    static String userID = "UNKNOWN";

    static WebView homeWebView;
    static TextView userInfoTextView;
    static Button analyzeButton;

    static boolean connected = false;

    static boolean licensed = false;
    static int availableChecks = 0;

    static boolean running = false;
    static boolean cancelled = false;

    static HashSet friendsList;
    static long startTime;

    static MyPagerAdapter fragmentPagerAdapter;
    static LockableViewPager viewPager;

    static CheckBox loginOnFacebookCheckBox;

    static LoadFacebookFriendsListTask loadFacebookFriendsListTask;
    static LoadFacebookFriendsPageTask[] loadFacebookFriendsPageTask;

    static int NUM_PAGES = 5;
    static final int PAGE_HOME = 0;
    static final int PAGE_ALL_FRIENDS = 1;
    static final int PAGE_NEW_FRIENDS = 2;
    static final int PAGE_UNFRIENDED = 3;
    static final int PAGE_ACCOUNT = 4;

    static final int PARALLEL_TASKS = 10;

    static final int CPU_COUNT = Runtime.getRuntime().availableProcessors() * 3;
    static final int CORE_POOL_SIZE = 11;
    static final int MAXIMUM_POOL_SIZE = 11;
    static final int KEEP_ALIVE = 1;

    /**
     * Only Italian and French have localized pages. Any other language gets URLs with no language
     * suffix or parameter.
     */
    public static boolean translatedLanguage() {
        switch (language)
        {
            case "it" :
            case "fr" :
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        applicationContext = getApplicationContext();

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        gaTracker = application.getDefaultTracker();

        language = Locale.getDefault().getLanguage();

        assetUrl="file:///android_asset/";
        assetHtmlUrl = assetUrl + "html/";
        loadingPageUrl = assetHtmlUrl + "loading.html";
        // With language "it" this gives .../html/logged-off-it.html, and otherwise
        // .../html/logged-off.html.
        loggedOffPageUrl = assetHtmlUrl + "logged-off" + (translatedLanguage() ? "-" + language : "") + ".html";
        connectionIssuesPageUrl = assetHtmlUrl + "connection-issues" + (translatedLanguage() ? "-" + language : "" )+ ".html";

        FacebookUrl = "https://www.facebook.com/" ;
        FacebookMobileUrl = "https://m.facebook.com/" ;
        FacebookMobileRedirUrl = FacebookMobileUrl + "?_rdr" ;
        FacebookMobileRefUrl = FacebookMobileUrl + "home.php?refsrc" ;
        FacebookFriendsPageUrl = FacebookMobileUrl + "friends/center/friends/" ;

        FFTHomePageUrl = "https://app.social-monitor.example/";
        FFTSigninRegisterUrl = FFTHomePageUrl + "signin/index.php?route=users/register" ;
        FFTSigninLoginUrl = FFTHomePageUrl + "signin/index.php?route=users/login" ;
        FFTSigninProfileUrl = FFTHomePageUrl + "signin/index.php?route=users/profile" ;

        // With no query, this URL is a prefix of the three friends URLs, and the web view clients
        // match on that prefix.
        FFTFriendsPageUrl = FFTHomePageUrl + "friends.html" ;
        // URLs that already have a query take "&language=" and the rest take "?language=", so "fr"
        // gives ...friends.html?type=all&language=fr.
        FFTAllFriendsPageUrl = FFTHomePageUrl + "friends.html?type=all" + (translatedLanguage() ? "&language=" + language : "" ) ;
        FFTNewFriendsPageUrl = FFTHomePageUrl + "friends.html?type=new" + (translatedLanguage() ? "&language=" + language : "" ) ;
        FFTUnfriendedPageUrl = FFTHomePageUrl + "friends.html?type=unfriended" + (translatedLanguage() ? "&language=" + language : "" ) ;
        FFTAccountPageUrl = FFTHomePageUrl + "account.html" + (translatedLanguage() ? "?language=" + language : "" ) ;
        FFTPostDataUrl = FFTHomePageUrl + "postdata.php" + (translatedLanguage() ? "?language=" + language : "" ) ;
        FFTUserInfoUrl = FFTHomePageUrl + "userinfo.php" + (translatedLanguage() ? "?language=" + language : "" ) ;
        FFTTermsPageUrl = FFTHomePageUrl + "terms.html";
        FFTTermsPageUrl += (translatedLanguage() ? "?language=" + language : "");
        FFTFaqPageUrl = FFTHomePageUrl + "faq.html";
        FFTFaqPageUrl += (translatedLanguage() ? "?language=" + language : "");

        // The URLs above must be set before the adapter, since the fragments read them when they
        // are created.
        fragmentPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(fragmentPagerAdapter);
        // A limit equal to the page count keeps all five fragments created, which refreshFragment
        // needs in order to find them by tag.
        viewPager.setOffscreenPageLimit(NUM_PAGES);

        Log.i("GoogleAnalytics", "Opened application");
        gaTracker.setScreenName("Opened application");
        // The uid stays "UNKNOWN" until user info arrives.
        gaTracker.set("&uid", userID);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        getUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("GoogleAnalytics", "Resumed application");
        gaTracker.setScreenName("Resumed application");
        gaTracker.set("&uid", userID);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.log_off) {

            // Clears the cookies of every site, so both the Facebook session and the "user" cookie
            // go.
            CookieManager.getInstance().removeAllCookie();

            facebookID = getCookie(FacebookUrl, "c_user");
            loginOnFacebookCheckBox.setChecked(facebookID != null );

            Toast toast = Toast.makeText(getApplicationContext(), R.string.logged_off_both_from_facebook_and_facebook_friends_tracker, Toast.LENGTH_LONG);
            toast.show();

            // Detaches and reattaches each page so its view is rebuilt.
            fragmentPagerAdapter.refreshFragment(PAGE_HOME);
            fragmentPagerAdapter.refreshFragment(PAGE_ALL_FRIENDS);
            fragmentPagerAdapter.refreshFragment(PAGE_NEW_FRIENDS);
            fragmentPagerAdapter.refreshFragment(PAGE_UNFRIENDED);
            fragmentPagerAdapter.refreshFragment(PAGE_ACCOUNT);

            return true;
        }

        if (itemId == R.id.terms) {

            viewPager.setCurrentItem(PAGE_HOME);

            WebSettings webSettings = MainActivity.homeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // false makes close.html hide the view instead of reloading the terms page.
            homeWebView.setWebViewClient(new CustomWebViewClient(FFTTermsPageUrl, false));
            homeWebView.setVisibility(View.VISIBLE);
            homeWebView.loadUrl(loadingPageUrl);

            return true;
        }

        if (itemId == R.id.faq) {

            viewPager.setCurrentItem(PAGE_HOME);

            WebSettings webSettings = MainActivity.homeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            homeWebView.setWebViewClient(new CustomWebViewClient(FFTFaqPageUrl, false));
            homeWebView.setVisibility(View.VISIBLE);
            homeWebView.loadUrl(loadingPageUrl);

            return true;
        }

        if (itemId == R.id.version) {
            String version;
            try {
                PackageManager manager = applicationContext.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        applicationContext.getPackageName(), 0);
                version = info.versionName;

                Toast toast = Toast.makeText(getApplicationContext(), "Friends Tracker"+" version "+version, Toast.LENGTH_LONG);
                toast.show();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        if (itemId == R.id.exit) {
            finish();
            // Ends the whole process after finishing the activity.
            System.exit(0);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins the cookie pairs without their ';' separators, so "a=1; b=2" gives "a=1 b=2". Returns
     * "" when the site has no cookies.
     */
    public static String getCookies(String SiteName) {

        String CookieValue = "";

        CookieSyncManager.createInstance(applicationContext);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(SiteName);

        if (cookies != null) {
            String pairs[] = cookies.split(";");

            for (String pair : pairs) {

                CookieValue += pair;
            }

        }
        return CookieValue;
    }

    static public String getLocalizedString(int stringID) {
        return applicationContext.getString(stringID);
    }

    /**
     * Shows the sign-in page in the home view and watches its navigations. Reaching the friends
     * page means signed in, and the "user" cookie becomes the token. Reaching m.facebook.com with
     * a c_user cookie means the Facebook login worked. The two sentinel URLs either hide the view
     * or switch to the Facebook login.
     */
    public static void showFFTSignin () {

        if (homeWebView != null) {

            homeWebView.setWebViewClient(new WebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {


                    if (url.trim().startsWith(FFTFriendsPageUrl.trim())) {
                        // A redirect without the cookie leaves the view alone and lets the page
                        // load.
                        token = getCookie(FFTHomePageUrl, "user");

                        if (token != null) {
                            Toast toast = Toast.makeText(view.getContext(), R.string.successfully_logged_in_facebook_friends_tracker, Toast.LENGTH_LONG);
                            toast.show();

                            fragmentPagerAdapter.refreshFragment(PAGE_ALL_FRIENDS);
                            fragmentPagerAdapter.refreshFragment(PAGE_NEW_FRIENDS);
                            fragmentPagerAdapter.refreshFragment(PAGE_UNFRIENDED);
                            fragmentPagerAdapter.refreshFragment(PAGE_ACCOUNT);

                            MainActivity.viewPager.setCurrentItem(PAGE_ALL_FRIENDS);

                            view.stopLoading();
                            view.loadUrl(loadingPageUrl);
                            view.setVisibility(View.GONE);

                            getUserInfo();
                        }

                    } else if (url.trim().startsWith(FacebookMobileUrl.trim())) {

                        facebookID = getCookie(FacebookUrl, "c_user");

                        if (facebookID != null) {

                            loginOnFacebookCheckBox.setChecked(facebookID != null);

                            Toast toast = Toast.makeText(view.getContext(), R.string.successfully_logged_in_facebook, Toast.LENGTH_LONG);
                            toast.show();

                            view.stopLoading();
                            view.loadUrl(loadingPageUrl);
                            view.setVisibility(View.GONE);
                        }

                    } else if (url.trim().equals("http://www.social-monitor.example/close.html")) {
                        view.stopLoading();
                        view.loadUrl(loadingPageUrl);
                        view.setVisibility(View.GONE);
                    } else if (url.trim().equals("http://www.social-monitor.example/fblogin.html")) {
                        view.stopLoading();
                        showFacebookLogin();
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    // false lets the WebView go on loading url in this view. The branches that
                    // hide the view have already stopped and replaced that load.
                    return false;
                }
            });

            final WebSettings webSettings = homeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            homeWebView.setVisibility(View.VISIBLE);

            // The register URL already has a query, so the language is appended with "&".
            homeWebView.loadUrl(FFTSigninRegisterUrl + (translatedLanguage() ? "&language=" + language : "") );
        }
    }

    /**
     * Login is detected by the c_user cookie after any page finishes, and the view then hides. A
     * load failure hides it as well and shows a toast.
     */
    public static void showFacebookLogin () {

        if (homeWebView != null) {

            homeWebView.setWebViewClient(new WebViewClient(){

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.stopLoading();
                    view.loadUrl(loadingPageUrl);
                    view.setVisibility(View.GONE);

                    Toast toast = Toast.makeText(view.getContext(), getLocalizedString(R.string.internet_connection_issues) + ": " + getLocalizedString(R.string.unable_to_load_facebook_login_page), Toast.LENGTH_LONG);
                    toast.show();
                }

                @Override
                public void onPageFinished(WebView view, final String url) {

                    facebookID = getCookie(FacebookUrl, "c_user");
                    if (facebookID != null) {
                        view.setVisibility(View.GONE);

                        Toast toast = Toast.makeText(view.getContext(), R.string.successfully_logged_in_facebook, Toast.LENGTH_LONG);
                        toast.show();

                        loginOnFacebookCheckBox.setChecked(facebookID != null);
                    }
                    super.onPageFinished(view, url);

                }

            });

            final WebSettings webSettings = homeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            homeWebView.setVisibility(View.VISIBLE);

            homeWebView.loadUrl(FacebookMobileUrl);
        }

    }

    /**
     * Returns the value of the last "name=value" pair whose text contains CookieName anywhere, so
     * "user" also matches a pair named "c_user". The value is the text between the first and
     * second '=', so " t=ab=c" gives "ab". Returns null when the site has no cookies or no pair
     * matches.
     */
    public static String getCookie(String SiteName,String CookieName){

        String CookieValue = null;

        CookieSyncManager.createInstance(applicationContext);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(SiteName);

        if (cookies != null) {
            String pairs[] = cookies.split(";");

            for (String pair : pairs) {

                if(pair.contains(CookieName))
                {
                    String nameAndValue[] = pair.split("=");

                    if(nameAndValue.length>1)
                        CookieValue = nameAndValue[1];

                }
            }

        }
        return CookieValue;
    }

    public static  void getUserInfo() {
        GetUserInfoTask getUserInfoTask = new GetUserInfoTask();
        getUserInfoTask.execute();
    }

    /**
     * Keys and values are form-encoded as UTF-8, so "a b" becomes "a+b". Pairs follow HashMap
     * iteration order, and an entry with a null value writes no pair.
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) first = false; else result.append("&");
            if (entry.getValue() != null) {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return result.toString();
    }

    /**
     * Starts one search. It resets the shared friend set, shows the dialog, starts PARALLEL_TASKS
     * page tasks, then starts the list task that waits for them and uploads.
     */
    public static void loadFacebookFriendsList(WebView webView, Context context) {

        friendsList = new HashSet() ;

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(getLocalizedString(R.string.searching_for_friends));
        progress.setMessage(getLocalizedString(R.string.number_of_friends_found) + ": " + 0);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches do not close the dialog, so the stop button is the only way out
        // while the search runs.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressNumberFormat(null);
        // The bar runs from 0 to 5300 and starts at 100. Friend counts are shown added to that
        // 100, and the list task's 5101 and 5300 mark the start and end of the upload. A null
        // number format hides the "n/max" text.
        progress.setMax(5300);
        progress.setProgress(100);

        // Setup and show a button to exit the loop
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getLocalizedString(R.string.stop_search), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {

                // Cancel the loop
                Log.d("Task Cancellation","Cancelled");
                // The flag ends the page loops. Cancelling the list task then cancels every page
                // task from its onCancelled.
                cancelled = true;
                loadFacebookFriendsListTask.cancel(true);

                // Dismiss the dialog
                dialog.dismiss();

            }
        });

        progress.show();

        Log.d("CPU_COUNT",""+CPU_COUNT);
        Log.d("CORE_POOL_SIZE",""+CORE_POOL_SIZE);
        Log.d("MAXIMUM_POOL_SIZE",""+MAXIMUM_POOL_SIZE);


        loadFacebookFriendsListTask = new LoadFacebookFriendsListTask();

        loadFacebookFriendsPageTask = new LoadFacebookFriendsPageTask[PARALLEL_TASKS];

        for (int i = 0; i < PARALLEL_TASKS; i++) {
            loadFacebookFriendsPageTask[i] = new LoadFacebookFriendsPageTask();
        }

        // Page tasks start before the list task that polls their status.
        for (int i = 0; i < PARALLEL_TASKS; i++) {
            loadFacebookFriendsPageTask[i].setStartPage(i);
            loadFacebookFriendsPageTask[i].setProgressDialog(progress);
            StartFacebookFriendsPageTask(loadFacebookFriendsPageTask[i]);
            Log.d("Task #" + i, "Executed!");
        }

        loadFacebookFriendsListTask.setWebView(webView);
        loadFacebookFriendsListTask.setProgressDialog(progress);

        StartFacebookFriendsListTask(loadFacebookFriendsListTask);

    }

    /**
     * Each call builds its own ThreadPoolExecutor, so every page task gets a thread of its own. On
     * API 11 and later plain execute() runs tasks one at a time on a shared serial executor. There
     * the list task, which loops until all page tasks finish, would keep them from ever starting.
     * Thread names restart at "AsyncTask #1" in each pool.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void StartFacebookFriendsPageTask(LoadFacebookFriendsPageTask task) {
        BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(MainActivity.CORE_POOL_SIZE, MainActivity.MAXIMUM_POOL_SIZE, MainActivity.KEEP_ALIVE,
                    TimeUnit.SECONDS, poolWorkQueue, threadFactory);
            task.executeOnExecutor(executor);
            executor.shutdown();
        } else
            task.execute();

    }

    /**
     * The list task blocks in doInBackground until the page tasks end, so it too runs on a pool of
     * its own.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void StartFacebookFriendsListTask(LoadFacebookFriendsListTask task) {

        BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(MainActivity.CORE_POOL_SIZE, MainActivity.MAXIMUM_POOL_SIZE, MainActivity.KEEP_ALIVE,
                    TimeUnit.SECONDS, poolWorkQueue, threadFactory);
            task.executeOnExecutor(executor);
            executor.shutdown();
        } else
            task.execute();
    }

    /**
     * Every load goes through the local loading page first, and when that finishes requestedUrl is
     * loaded. Pages under FFTHomePageUrl stay in the view, while any other URL except the two
     * sentinels opens in another app.
     */
    public static class CustomWebViewClient extends WebViewClient {

        public String requestedUrl;
        public boolean onCloseRestoreRequestedUrl;

        public CustomWebViewClient(String requestedUrl, boolean onCloseRestoreRequestedUrl) {
            this.requestedUrl = requestedUrl;
            this.onCloseRestoreRequestedUrl = onCloseRestoreRequestedUrl;
        }

        /**
         * By default close.html reloads requestedUrl instead of hiding the view.
         */
        public CustomWebViewClient(String requestedUrl) {
            this.requestedUrl = requestedUrl;
            this.onCloseRestoreRequestedUrl = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The connection-issues page is not the loading page, so it does not chain on to
            // requestedUrl.
            view.loadUrl(connectionIssuesPageUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The comparison is exact after trimming, so a loading URL with a query or fragment
            // would not chain.
            if (url.trim().equals(loadingPageUrl.trim())) {
                view.loadUrl(requestedUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A sentinel URL that is never fetched. Pages link to it to ask the app to close the
            // view.
            if (url.trim().equals("http://www.social-monitor.example/close.html".trim())) {

                if (onCloseRestoreRequestedUrl) {
                    view.loadUrl(requestedUrl);
                    return true;
                } else {
                    view.stopLoading();
                    view.loadUrl(loadingPageUrl);
                    view.setVisibility(View.GONE);
                }

            } else if (url.trim().equals("http://www.social-monitor.example/fblogin.html")) {

                viewPager.setCurrentItem(PAGE_HOME);

                if (facebookID == null) {
                    showFacebookLogin();
                } else {
                    Toast toast = Toast.makeText(view.getContext(), R.string.already_logged_in_facebook, Toast.LENGTH_LONG);
                    toast.show();
                }

                view.stopLoading();
            }

            else if (url.trim().startsWith(FFTHomePageUrl.trim())) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                // Returning true keeps the WebView from loading the URL itself.
                return true;
            }

            return false;
        }

    }

    public static class MyFragment extends Fragment {

        private int page;

        /**
         * The page index travels in the fragment arguments, so it survives re-creation. A missing
         * value falls back to the home page.
         */
        public static MyFragment newInstance(int page) {
            MyFragment myFragment = new MyFragment();
            Bundle args = new Bundle();
            args.putInt("someInt", page);
            myFragment.setArguments(args);
            return myFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = getArguments().getInt("someInt", PAGE_HOME);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return page == PAGE_HOME ? createHomeWebView(inflater, container) : createOtherWebView(inflater, container, page);
        }

        public View createHomeWebView (LayoutInflater inflater, ViewGroup container) {

            View rootView = inflater.inflate(R.layout.fragment_home, container, false);

            // The home fragment publishes its views through statics, and each rebuild points them
            // at the new views.
            homeWebView = rootView.findViewById(R.id.webview);
            loginOnFacebookCheckBox = rootView.findViewById(R.id.loginOnFacebookCheckBox);
            userInfoTextView = rootView.findViewById(R.id.userInfo);

            // A token means signed in, so user info is fetched. Without one the sign-in page is
            // shown in place.
            token = getCookie(FFTHomePageUrl, "user");

            if (token == null) {
                showFFTSignin();
            } else {
                getUserInfo();
            }

            facebookID = getCookie(FacebookUrl, "c_user");

            loginOnFacebookCheckBox.setChecked(facebookID != null );

            loginOnFacebookCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Resets the checkbox to the real login state, so a click never changes it by
                    // itself.
                    loginOnFacebookCheckBox.setChecked(facebookID != null);

                    if (facebookID == null) {
                        showFacebookLogin();
                    } else {
                        Toast toast = Toast.makeText(v.getContext(), R.string.already_logged_in_facebook, Toast.LENGTH_LONG);
                        toast.show();
                    }

                }

            });

            analyzeButton = rootView.findViewById(R.id.analyze_button);

            analyzeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // licensed and availableChecks come from GetUserInfoTask. Before its first
                    // reply they are false and 0, so this branch runs. connected separates an
                    // expired licence from a failed request.
                    if ( ! licensed && availableChecks <= 0) {

                        if (connected) {

                            Toast toast = Toast.makeText(v.getContext(), R.string.sorry_your_free_license_has_expired__you_need_to_purchase_a_premium_license_to_continue, Toast.LENGTH_LONG);
                            toast.show();

                            viewPager.setCurrentItem(PAGE_ACCOUNT);

                            getUserInfo();

                        } else {

                            Toast toast = Toast.makeText(v.getContext(), R.string.internet_connection_issues, Toast.LENGTH_LONG);
                            toast.show();

                            getUserInfo();
                        }

                    } else {

                        if (facebookID != null) {

                            running = true ;
                            cancelled = false ;

                            Log.i("GoogleAnalytics", "Unfriends search started");
                            gaTracker.setScreenName("Unfriends search started");
                            gaTracker.set("&uid", userID);
                            gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            // The unfriended URL is tested before the friends prefix because it
                            // also starts with FFTFriendsPageUrl.
                            homeWebView.setWebViewClient(new WebViewClient() {

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                    if (url.trim().equals("http://www.social-monitor.example/close.html".trim())) {
                                        // cancelled is set before cancel so the page tasks stop
                                        // too. Cancelling a task that has already finished has no
                                        // effect.
                                        cancelled = true;
                                        loadFacebookFriendsListTask.cancel(true);
                                        view.stopLoading();
                                        view.loadUrl(loadingPageUrl);
                                        view.setVisibility(View.GONE);
                                    } else if (url.trim().startsWith(FFTUnfriendedPageUrl)) {
                                        viewPager.setCurrentItem(PAGE_UNFRIENDED);
                                        view.stopLoading();
                                        view.loadUrl(loadingPageUrl);
                                        view.setVisibility(View.GONE);
                                    } else if (url.trim().startsWith(FFTFriendsPageUrl)) {
                                        viewPager.setCurrentItem(PAGE_ALL_FRIENDS);
                                        view.stopLoading();
                                        view.loadUrl(loadingPageUrl);
                                        view.setVisibility(View.GONE);
                                    } else {
                                        return super.shouldOverrideUrlLoading(view, url);
                                    }

                                    return false;
                                }

                            });

                            // This plain client does not chain from the loading page, which stays
                            // shown until the list task writes its result.
                            homeWebView.loadUrl(loadingPageUrl);

                            loadFacebookFriendsList(homeWebView, getContext());

                        } else {
                            showFacebookLogin();

                            Toast toast = Toast.makeText(v.getContext(), getLocalizedString(R.string.please_login_on_facebook_first), Toast.LENGTH_LONG);
                            toast.show();

                        }

                    }

                }
            });

            return rootView;

        }

        public View createOtherWebView (LayoutInflater inflater, ViewGroup container, int page) {

            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            WebView webView = rootView.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);

            String url;

            // The page URL is chosen from the token when the view is created. refreshFragment
            // rebuilds it after sign-in, log off or a search.
            if (token == null) {
                url = loggedOffPageUrl;
            }
            else {
                switch (page) {
                    case PAGE_ALL_FRIENDS:
                        url = FFTAllFriendsPageUrl;
                        break;
                    case PAGE_NEW_FRIENDS:
                        url = FFTNewFriendsPageUrl;
                        break;
                    case PAGE_UNFRIENDED:
                        url = FFTUnfriendedPageUrl;
                        break;
                    case PAGE_ACCOUNT:
                        url = FFTAccountPageUrl;
                        break;
                    default:
                        // Reached only for a page index outside the four named ones.
                        url = "about:blank";
                }
            }

            webView.setWebViewClient(new CustomWebViewClient(url));
            webView.loadUrl(loadingPageUrl);

            return rootView;

        }

    }

    /**
     * Posts the token to userinfo.php and reads a JSON reply with error, facebook_id, first_name,
     * user_id and licensed, plus free_checks and checks_counter for free licences. A missing key
     * or an unparsable reply lands in the generic handler and reads as a connection issue.
     */
    static class GetUserInfoTask extends AsyncTask<Void, Void, String> {

        boolean loginError = false;
        /**
         * Shadows MainActivity.facebookID. Inside this class the name means this task's copy,
         * which only picks the button text.
         */
        String facebookID = "undefined";

        @Override
        protected String doInBackground(Void... params) {
            String result;
            try {

                token = MainActivity.getCookie(FFTHomePageUrl, "user");

                URL url = new URL(FFTUserInfoUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");

                HashMap<String, String> postDataParams = new HashMap<String, String>();

                postDataParams.put("token", token );

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                String responseString = "";
                int responseCode = urlConnection.getResponseCode();
                // A non-200 body is plain text, so the JSON parse below throws and the result
                // becomes the generic connection message.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        responseString += line;
                    }
                    br.close();
                }
                else {
                    responseString =  getLocalizedString(R.string.internet_connection_issues) + " (code: " + responseCode + ")" ;
                }
                urlConnection.disconnect();

                JSONObject json = new JSONObject(responseString);

                // An empty "error" means success. Any other text is shown and treated as a failed
                // login.
                if (json.getString("error").equals("")) {

                    facebookID = !json.getString("facebook_id").equals("") ? json.getString("facebook_id") : "undefined";
                    result = getLocalizedString(R.string.welcome) + " " + json.getString("first_name");

                    if (!json.getString("user_id").equals("")) {
                        userID = json.getString("user_id");
                    }

                    licensed = json.getBoolean("licensed");

                    if (licensed) {
                        result +=   "\n" +
                                getLocalizedString(R.string.you_are_using_a_premium_license)
                        ;
                    } else {

                        // Remaining free searches: 3 free with 1 used gives 2. Zero or less counts
                        // as expired.
                        availableChecks = json.getInt("free_checks") - json.getInt("checks_counter");

                        result += "\n" +
                                getLocalizedString(R.string.you_are_using_a_free_license) +
                                (availableChecks > 0 ? "" : " (" + getLocalizedString(R.string.expired) + ")" ) ;

                        result +=   "\n" +
                                getLocalizedString(R.string.free_unfriends_searches_included) + ": " + json.getString("free_checks") +
                                " - " + getLocalizedString(R.string.used_searches) + ": " + json.getString("checks_counter")
                        ;

                    }
                }
                else {

                    result = json.getString("error");
                    loginError = true;

                }

                // Set only when the server answered with parsable JSON, including a login error.
                connected = true;
            }
            catch (UnknownHostException e) {
                e.printStackTrace();

                Log.e("GetUserInfoTask", "Exception: " + e.getMessage());

                result = getLocalizedString(R.string.internet_connection_issues);

                connected = false;
            }
            catch(Exception e){
                e.printStackTrace();

                Log.e("GetUserInfoTask", "Exception: " + e.getMessage());

                result = getLocalizedString(R.string.internet_connection_issues);

                connected = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (loginError) {

                // Clears the token so the pages rebuilt below show the logged-off page.
                token = null ;

                MainActivity.showFFTSignin();

                if (fragmentPagerAdapter != null) {
                    fragmentPagerAdapter.refreshFragment(PAGE_ALL_FRIENDS);
                    fragmentPagerAdapter.refreshFragment(PAGE_NEW_FRIENDS);
                    fragmentPagerAdapter.refreshFragment(PAGE_UNFRIENDED);
                    fragmentPagerAdapter.refreshFragment(PAGE_ACCOUNT);
                }

            } else {

                // Black for premium, blue for free with searches left, red for expired. The colour
                // is unchanged after a login error.
                if (licensed) {
                    if (userInfoTextView != null) {
                        userInfoTextView.setTextColor(Color.BLACK);
                    }
                }
                else {
                    if (availableChecks > 0) {
                        if (userInfoTextView != null) {
                            userInfoTextView.setTextColor(Color.BLUE);
                        }
                    }
                    else {
                        if (userInfoTextView != null) {
                            userInfoTextView.setTextColor(Color.RED);
                        }
                    }
                }

            }

            if (userInfoTextView != null) {
                userInfoTextView.setText(result);
            }

            // Stays "undefined" unless the server returns a non-empty facebook_id, and that choice
            // picks the first-load button text.
            if (facebookID.equals("undefined")) {
                if (analyzeButton != null) {
                    analyzeButton.setText(getLocalizedString(R.string.first_load_button_text));
                }
            } else {
                if (analyzeButton != null) {
                    analyzeButton.setText(getLocalizedString(R.string.analyze_button_text));
                }

            }

        }
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {

        private final FragmentManager mFragmentManager;
        /**
         * Indexed by page position, so positions must stay below NUM_PAGES.
         */
        public String fragmentName [] = new String[NUM_PAGES] ;

        public MyPagerAdapter (FragmentManager mFragmentManager) {
            super(mFragmentManager);
            this.mFragmentManager = mFragmentManager;
        }

        public void refreshFragment (int position) {

            // Nothing happens for a page whose fragment has not been instantiated yet.
            Fragment fragment = mFragmentManager.findFragmentByTag(fragmentName[position]);

            if (fragment != null) {
                // Detaching and reattaching rebuilds the fragment's view, which reloads its URL.
                // commitAllowingStateLoss lets this run from task callbacks even after the
                // activity state is saved.
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.detach(fragment);
                transaction.attach(fragment);
                transaction.commitAllowingStateLoss();
            }

        }

        /**
         * The same "android:switcher:viewId:itemId" tag FragmentPagerAdapter gives its fragments,
         * so findFragmentByTag can find them.
         */
        private static String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        @Override
        public Object instantiateItem (ViewGroup container, int position){
            // Recorded before super, so the tag is known even when super reuses an existing
            // fragment.
            fragmentName[position] = makeFragmentName(container.getId(), getItemId(position));
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            return MyFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return getPageTitleString(position);
        }

        public String getPageTitleString (int position) {

            String title ;

            switch (position) {
                case PAGE_HOME :
                    title = getLocalizedString(R.string.title_section_home);
                    break;
                case PAGE_ALL_FRIENDS :
                    title = getLocalizedString(R.string.title_section_all_friends);
                    break;
                case PAGE_NEW_FRIENDS :
                    title = getLocalizedString(R.string.title_section_new_friends);
                    break;
                case PAGE_UNFRIENDED :
                    title = getLocalizedString(R.string.title_section_unfriended);
                    break;
                case PAGE_ACCOUNT :
                    title = getLocalizedString(R.string.title_section_account);
                    break;
                default:
                    title = "Page " + position;
            }

            return title;
        }

    }

    /**
     * Reads friend list pages with the WebView's session cookies and adds entries to the shared
     * set. The result is "SUCCESS" on reaching an empty page, and an HTML error message otherwise.
     */
    static class LoadFacebookFriendsPageTask extends AsyncTask<Void, Integer, String> {

        ProgressDialog progress;

        int startPage =  0 ;
        String result;

        public void setProgressDialog(ProgressDialog progress) {
            this.progress = progress ;
        }

        public void setStartPage(int startPage) {
            this.startPage = startPage ;
        }

        public String getResult() {
            return result;
        }

        int page ;

        @Override
        protected String doInBackground(Void... params) {

            // Task i reads pages i, i+10, i+20 and so on, so task 3 reads 3, 13, 23. The step is
            // PARALLEL_TASKS, so together the tasks cover each page once.
            page = startPage ;

            result = "Ooops... no results";

            boolean friendsListEmpty = false ;

            int FriendsSearchAttempts = 0 ;

            HttpsURLConnection urlConnection = null;

            // The loop ends on this task's first page with no friends, on a non-200 reply, on a
            // failure after retries, or once the shared cancelled flag is set. A task stopped by
            // that flag keeps its initial result text. Only the stop button, the search view's
            // close link and the list task set the flag, the list task once it has taken a failed
            // task's text, so that text is never replaced by the initial one.
            while ( ! friendsListEmpty && ! cancelled) {
                // The handlers below retry the same page up to 3 times on a timeout, an
                // interrupted read, a TLS protocol error or an unknown host, so one page is
                // requested at most 4 times. Any other exception gives up at once.
                // SocketTimeoutException extends InterruptedIOException, so its handler must stay
                // before that one or this does not compile.
                try {

                    URL url = new URL(FacebookFriendsPageUrl + "?ppk=" + page);
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
                    urlConnection.setRequestProperty("charset", "utf-8");

                    CookieManager cookieManager = CookieManager.getInstance();
                    // HttpsURLConnection does not read the WebView cookie store, so the Facebook
                    // session cookies are copied into the header by hand.
                    String facebookCookie = cookieManager.getCookie("https://facebook.com");
                    urlConnection.setRequestProperty("Cookie", facebookCookie);

                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String responseString = "";
                        while ((line = br.readLine()) != null) {
                            responseString += line;
                        }
                        urlConnection.disconnect();

                        Document document = Jsoup.parse(responseString);

                        Elements container = document.select("#friends_center_main");

                        // Only elements carrying all three classes at once match, and only inside
                        // #friends_center_main.
                        Elements elements = container.select("._55wp._4g33._5pxa");

                        // The id is everything after "id=" up to the next '&'. That also stops at
                        // the '&' of an escaped "&amp;" in the element's HTML.
                        Pattern friend_id_re = Pattern.compile("add_friend\\.php\\?id=([^&]+)");
                        Pattern friend_name_re = Pattern.compile("aria\\-label=\"([^\"]+)");

                        ArrayList<String> friendsArray = new ArrayList<>();

                        for (Element element : elements) {

                            String friendElement = element.html();

                            String friend_id, friend_name, friend_active;

                            Matcher friendIdMatcher = friend_id_re.matcher(friendElement);
                            if (friendIdMatcher.find()) {
                                friend_id = friendIdMatcher.group(1);

                                Matcher friendNameMatcher = friend_name_re.matcher(friendElement);

                                if (friendNameMatcher.find()) {
                                    friend_name = friendNameMatcher.group(1);
                                    friend_active = "true";

                                    // Each friend becomes a string shaped like a JSON array, for
                                    // example ["123","Ann",true]. The name pattern stops at the
                                    // first double quote, so a name never contains one. The same
                                    // id and name found twice collapse into one entry of the
                                    // HashSet.
                                    friendsArray.add("[\"" + friend_id + "\",\"" + friend_name + "\"," + friend_active + "]");
                                    Log.d("Task #" + startPage, "Added friend from page: " + page + " (" + friend_id + " - " + friend_name + ")");

                                }

                            }

                        }

                        synchronized (friendsList) { friendsList.addAll(friendsArray); }

                        Log.d("Task #" + startPage, "Added (" + friendsArray.size() + ") friends from page: " + page);

                        // An empty page ends only this task. The others go on until their own
                        // first empty page.
                        if (friendsArray.size() == 0) {
                            result = "SUCCESS";
                            friendsListEmpty = true;

                        }
                        else {
                            // each task reads every PARALLEL_TASKS-th page
                            page += PARALLEL_TASKS;
                            // friendsList.size() is the total across all tasks so far, not this
                            // task's own count.
                            publishProgress(MainActivity.friendsList.size());

                        }

                        // Retries are counted per page. A page that loads resets the count for the
                        // next one.
                        FriendsSearchAttempts = 0;

                    }
                    else {

                        urlConnection.disconnect();

                        friendsListEmpty = true;
                        result = "<div class=\"alert alert-danger\">" +
                                getLocalizedString(R.string.internet_connection_issues) + " (" + getLocalizedString(R.string.unable_to_load_facebook_friends_list_page) + ")" +
                                "</div>" +
                                "<br />" +
                                "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                                "<br />" ;

                    }
                }
                catch (SocketTimeoutException e) {

                    int maxAttempts = 3 ;

                    // With maxAttempts 3, failures 0, 1 and 2 retry, and the fourth failure on the
                    // same page ends the whole search.
                    if (FriendsSearchAttempts < maxAttempts) {

                        Log.d("SocketTimeoutException", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page + " - retry attempt: " + FriendsSearchAttempts);

                        FriendsSearchAttempts++;

                        // page is unchanged, so the next pass requests the same page again.
                        continue;

                    }

                    Log.d("SocketTimeoutException", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page );
                    e.printStackTrace();

                    if (urlConnection != null)
                        urlConnection.disconnect();

                    friendsListEmpty = true ;
                    result = "<div class=\"alert alert-danger\">" +
                            getLocalizedString(R.string.internet_connection_issues) + " (" + getLocalizedString(R.string.unable_to_load_facebook_friends_list_page) + ")" +
                            "</div>" +
                            "<br />" +
                            "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                            "<br />" ;

                    Log.i("GoogleAnalytics", "SocketTimeoutException: " + e.getMessage());
                    gaTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(new StandardExceptionParser(applicationContext, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                                    .setFatal(false)
                                    .build()
                    );

                }
                catch (InterruptedIOException | SSLProtocolException e) {

                    int maxAttempts = 3 ;

                    if (FriendsSearchAttempts < maxAttempts) {

                        Log.d("InterruptedIOException", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page + " - retry attempt: " + FriendsSearchAttempts);

                        FriendsSearchAttempts++;

                        continue;

                    }

                    Log.d("InterruptedIOException", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page );
                    e.printStackTrace();

                    if (urlConnection != null)
                        urlConnection.disconnect();

                    friendsListEmpty = true;
                    result =
                            "<div class=\"alert alert-danger\">" +
                                    getLocalizedString(R.string.internet_connection_issues) + " (" + getLocalizedString(R.string.unable_to_load_facebook_friends_list_page) + ")" +
                                    "</div>" +
                                    "<br />" +
                                    "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                                    "<br />";

                    Log.i("GoogleAnalytics", "InterruptedIOException | SSLProtocolException: " + e.getMessage());
                    gaTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(new StandardExceptionParser(applicationContext, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                                    .setFatal(false)
                                    .build()
                    );

                }
                catch (UnknownHostException e) {

                    int maxAttempts = 3 ;

                    if (FriendsSearchAttempts < maxAttempts) {

                        Log.d("UnknownHostException", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page + " - retry attempt: " + FriendsSearchAttempts);

                        FriendsSearchAttempts++;

                        continue;

                    }

                    Log.d("UnknownHostException", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page);
                    e.printStackTrace();

                    if (urlConnection != null)
                        urlConnection.disconnect();

                    friendsListEmpty = true ;
                    result = "<div class=\"alert alert-danger\">" +
                            getLocalizedString(R.string.internet_connection_issues) + " (" + getLocalizedString(R.string.unable_to_load_facebook_friends_list_page) + ")" +
                            "</div>" +
                            "<br />" +
                            "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                            "<br />"
                    ;


                    Log.i("GoogleAnalytics", "UnknownHostException: " + e.getMessage());
                    gaTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(new StandardExceptionParser(applicationContext, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                                    .setFatal(false)
                                    .build()
                    );

                }
                catch (Exception e) {
                    Log.d("Exception", e.getMessage() + " on url: " + FacebookFriendsPageUrl + "?ppk=" + page );
                    e.printStackTrace();

                    if (urlConnection != null)
                        urlConnection.disconnect();

                    friendsListEmpty = true;
                    result = "<div class=\"alert alert-danger\">" +
                            getLocalizedString(R.string.internet_connection_issues) + " (" + getLocalizedString(R.string.unable_to_load_facebook_friends_list_page) + ")" +
                            "</div>" +
                            "<br />" +
                            "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                            "<br />"
                    ;

                    Log.i("GoogleAnalytics", "Exception: " + e.getMessage());
                    gaTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(new StandardExceptionParser(applicationContext, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                                    .setFatal(false)
                                    .build()
                    );

                }

            }

            return result ;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The shown progress is the friend count plus 100, so 250 friends show as 350.
            progress.setProgress(values[0] + 100) ;
            progress.setMessage(getLocalizedString(R.string.number_of_friends_found) + ": " + values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Waits for all page tasks, then posts the collected set to postdata.php and shows the reply
     * in the web view.
     */
    static class LoadFacebookFriendsListTask extends AsyncTask<Void, Integer, String> {

        ProgressDialog progress;
        WebView webView;

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        public void setProgressDialog(ProgressDialog progress) {
            this.progress = progress ;
        }

        boolean successfullyCompleted ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts the clock for the elapsed time shown at the end. Swiping stays locked until
            // the search ends by either path.
            startTime = SystemClock.elapsedRealtime();

            viewPager.setSwipeable(false);

        }

        @Override
        protected String doInBackground(Void... params) {

            successfullyCompleted = false ;

            String result = "Ooops... no results";

            boolean allLoadFacebookFriendsPageTasksCompleted = false ;

            try {
                // Loops over all page task statuses until every one is FINISHED. The first
                // finished task, by index, whose result is not "SUCCESS" cancels the others, and
                // its text becomes the result with no upload.
                while (!allLoadFacebookFriendsPageTasksCompleted) {

                    allLoadFacebookFriendsPageTasksCompleted = true;

                    for (int i = 0; i < PARALLEL_TASKS; i++) {

                        // A task reports FINISHED only after its onPostExecute has run on the main
                        // thread.
                        if (loadFacebookFriendsPageTask[i].getStatus() == Status.FINISHED) {

                            result = loadFacebookFriendsPageTask[i].getResult();

                            if (result != "SUCCESS") {
                                cancelled = true;
                                for (int n = 0; n < PARALLEL_TASKS; n++) {

                                    loadFacebookFriendsPageTask[n].cancel(true);

                                }

                                return result;
                            }

                        } else {
                            allLoadFacebookFriendsPageTasksCompleted = false;

                        }
                    }

                    // After one upload attempt the while condition is true whether it worked or
                    // not, so the upload is never repeated.
                    if (allLoadFacebookFriendsPageTasksCompleted) {

                        // progress values from 5100 on mark the upload phase
                        publishProgress(5101);

                        try {

                            URL url = new URL(FFTPostDataUrl);
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                            urlConnection.setReadTimeout(10000);
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);
                            urlConnection.setUseCaches(false);

                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("charset", "utf-8");

                            HashMap<String, String> postDataParams = new HashMap<String, String>();

                            postDataParams.put("token", token);
                            postDataParams.put("facebookid", facebookID);

                            // HashSet.toString wraps the entries in brackets and joins them with
                            // ", ", so the field reads like a JSON array of arrays, for example
                            // [["1","Ann",true], ["2","Bo",true]]. The order of the entries is not
                            // defined.
                            postDataParams.put("friends", friendsList.toString());

                            OutputStream os = urlConnection.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            writer.write(getPostDataString(postDataParams));

                            writer.flush();
                            writer.close();
                            os.close();

                            int responseCode = urlConnection.getResponseCode();

                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                result = "";
                                String line;
                                while ((line = br.readLine()) != null) {
                                    result += line;
                                }
                                br.close();
                                // Only a 200 reply counts as success, and only then are the pages
                                // refreshed below.
                                successfullyCompleted = true;

                                Log.i("GoogleAnalytics", "Unfriends search succesfully completed");
                                gaTracker.setScreenName("Unfriends search succesfully completed");
                                gaTracker.set("&uid", userID);
                                gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            } else {
                                result = "<div class=\"alert alert-danger\">" +
                                        getLocalizedString(R.string.internet_connection_issues) + " (Error code: " + responseCode + ")" +
                                        "</div>" +
                                        "<br />" +
                                        "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                                        "<br />";

                            }
                            urlConnection.disconnect();

                            // Published after either reply branch, but not after an IOException.
                            publishProgress(5300);

                        } catch (IOException e) {
                            result = "<div class=\"alert alert-danger\">" +
                                    getLocalizedString(R.string.internet_connection_issues) + ": " + getLocalizedString(R.string.unable_to_update_your_friends_list) +
                                    "</div>" +
                                    "<br />" +
                                    "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                                    "<br />";

                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {

                result = "<div class=\"alert alert-danger\">" +
                        getLocalizedString(R.string.internet_connection_issues) + ": " + getLocalizedString(R.string.unable_to_update_your_friends_list) +
                        "</div>" +
                        "<br />" +
                        "<a href=\"http://www.social-monitor.example/close.html\" type=\"button\" class=\"btn btn-danger btn-md\">" + getLocalizedString(R.string.close_page) + "</a>" +
                        "<br />";

                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only this task publishes here, and only 5101 (upload started, shown as 5201) and
            // 5300 (done, shown as 5400, which the bar clamps to its maximum of 5300).
            progress.setProgress(values[0] + 100);

            if (values[0] >= 5100) {
                progress.setTitle(getLocalizedString(R.string.uploading_friends_list));
                progress.setMessage(getLocalizedString(R.string.number_of_friends_found) + ": " + friendsList.size() + "\n" +
                                getLocalizedString(R.string.now_uploading_friends_list) + ", " +
                                getLocalizedString(R.string.please_wait) + " ..."
                );
            }
            else
                progress.setMessage(getLocalizedString(R.string.number_of_friends_found) + ": " + friendsList.size());
        }

        /**
         * The result is either the server's reply or an error message built here. The relaxed
         * whitelist, plus class and style on every tag and type on links, keeps the close button's
         * styling. Its absolute link to close.html survives cleaning, and the home view client
         * intercepts it. A null input gives "".
         */
        private static String sanitizeResultHtml(String html) {
            if (html == null) {
                return "";
            }
            Whitelist whitelist = Whitelist.relaxed()
                    .addAttributes(":all", "class", "style")
                    .addAttributes("a", "type");
            return Jsoup.clean(html, whitelist);
        }

        /**
         * fieldValue goes in as raw HTML, and callers pass it through sanitizeResultHtml first.
         */
        String formatMessage(String fieldValue) {
            return
                    "<html>" +
                            "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/bootstrap.css\" />" +
                            "<body>" +
                            "<div id=\"facebook_friends_tracker_loading\" style=\"background:#3B5997;margin:5px;padding:10px\">" +
                            "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGkAAAAtCAMAAACalbVyAAAA2FBMVEUAAAD////////////////////////////////////////////////////////////////6HQD////////////////////////6HQD6HQD////6HgH6IAT////6HQD9t676HQD6HQD6HQD////6HQD6HQD6HQD////6HQD6HQD6HQD7STL6LBH7VkD9urH+29b7OiH9pZn7X0v8inv8bVr+4d39raL8Yk7////6HQD6Kg7/8e/+1M/+xr/8cF79nZH7Ry/7OB/9qp/8jn/8Y0/7VT/8eWf6HwOTvsS+AAAAOHRSTlMAd++73RBAM4iqzJkhZkSgkPHAVeBgUDBAMNDBgoBQ/ODQoHBgIBCwsJBw79/W0Mi4oIh8fHlYLtghYPAAAAOOSURBVFjD7ZbndtswDIXBZQ1L8o4zO7K69wITZ3W+/xsVIBnJdsJ6nDQ/enpPYgKGrO8QhK8F/3VHSiXqBG5VqRDilVVVIilSE2tUnOKfuQ+SQlbCixYAFQWyMkKjbBu+XyYxTwBEjjKjNaGcA0dSqM2KpBzQaVC4pUoRlcSM7+fLqVtlUcgQMGmAWK7VPYMoKEkokpjy+QGnTAHGJqF+HYBGBauTEsEfFgGLqFXuSf4CKgHUdR/QX7U6KUFWQ2ItIpVrkNyLgaZ7iCnQ4msZytu7l2O+OmmAmGtEESai7RZ1PRHt2yeicjuF4+NVSJDSVOcoYOCnPCWsbkOZu+E3kSmn3fKUH8I96egp3JM2LczqAfwlbdm5W+8v9vK4mSktYE5mr99puejRPphuv//EZ3Dc21ro5XESopjj9JHV4fhZr+i4bASs53ZzoStXQixL6qDXhjuohyEr3BZ7cYf1JtAWDG1svJ0qlCWwzWsmmTYtyve5wKAhZ73vIetSsmv3F3q5YtKcjWvIfCD4HaWkAVYXcWpTb+1pTTrquebFu8dOkHA4ZeOCvQLYmYwn5QaCtmvSHmUf7YVPWgA79jEsIAkXxm2cE8wFOGGtPmUbJ1c+GdE42MPlSHEbBygziVjWpOZo9s7tmR/FrZ7dgWVJjY03bwQvdZc13asn+2Bif7jk0yNrt5YlBRuvSc1EpJLbOpibiDFP4vDSbWq4Y+0uLEsKNt6QEkVpxuekZH1OT2b2BJ2vblOvLI3DHetgeH1MY06L0xP69l5YS0Z01yoOmLPdMj7Fb/aKQPZv2PgGk2QAtZA2RdqFteQMPKbxduOwYKiXPwl0vrfm/RAjFTPq177XLYq+RLenXxOUnSJOQlyVNJY4rdGIQJeWdDJBlK3I3arr5zwlNPCAY5b4Sc+YxHVR27u7CGCIsyo6eE4Y/j8jVITkfhNU4py7EsjK/bdXOVKOetbeK5qFOXXGF7wft69v3t3jPRLEKw1l9VM4GK6459TG3t1FXZzXF2vZIyY8f5dn3UUkCk0phAqm6irURTX7lE7q47w+WPsVMaDsiweLScHiGpLwJFZDwht6Z899MLmyrN7T3c0/kpxti5nuDdhSg73HSa9fYtDpdxsEN8Ujm/ib5CgVZdMToVCbYO9x0pvPTfzwKkoaaNSBlGjMeSJMu57yhF6m7Z3UuqGxmc7eP3ake9HR4bMd+If1G/ICA0LtQyyPAAAAAElFTkSuQmCC\">" +
                            "<div id=\"facebook_friends_tracker_message\" style=\"margin-top:10px;color:#FFF;font-family:Helvetica,Arial,sans-serif;font-weight:bold;font-size:16px\">" +
                            fieldValue +
                            "</div>" +
                            "</div>" +
                            "</body>" +
                            "</html>";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (successfullyCompleted) {
                fragmentPagerAdapter.refreshFragment(PAGE_ALL_FRIENDS);
                fragmentPagerAdapter.refreshFragment(PAGE_NEW_FRIENDS);
                fragmentPagerAdapter.refreshFragment(PAGE_UNFRIENDED);
                fragmentPagerAdapter.refreshFragment(PAGE_ACCOUNT);
            }

            long elapsedTime = SystemClock.elapsedRealtime() - startTime;

            long timeInSeconds = elapsedTime / 1000;

            webView.loadDataWithBaseURL(assetUrl, formatMessage(sanitizeResultHtml(result) + "<br />" + getLocalizedString(R.string.elapsed_time) + ": " + DateUtils.formatElapsedTime(timeInSeconds)), "text/html", "UTF-8", null);
            webView.setVisibility(View.VISIBLE);

            // Each search builds a new dialog, so this one is done with.
            progress.dismiss();

            running = false;

            viewPager.setSwipeable(true);

            // Reloads the licence text and check count after the search.
            getUserInfo();

        }

        /**
         * Runs instead of onPostExecute, so no result is written to the web view. The dialog has
         * already been dismissed by the button that cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            for (int n = 0; n < PARALLEL_TASKS; n++) {
                loadFacebookFriendsPageTask[n].cancel(true);
                Log.d("Task #" + n, "Cancelled");
            }

            running = false;

            viewPager.setSwipeable(true);

            Toast toast = Toast.makeText(applicationContext, R.string.unfriends_search_cancelled, Toast.LENGTH_SHORT);
            toast.show();

        }
    }

}
