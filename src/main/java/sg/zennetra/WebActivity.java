/*
 * Shows a web page in a WebView under a toolbar. onCreate reads the url, title and flags from the
 * launching intent, clears the WebView cache, history and cookies, and sets a user agent that
 * carries the app version. Unless enable_args is false, it also appends auth, extra and cookie
 * parameters to the query before loading. JoyoWebViewClient intercepts the app's own scheme. It
 * saves images, broadcasts and reports follow changes, returns an Instagram login result to the
 * caller, hands other app links to the system and closes the screen on a back link.
 */
package sg.zennetra;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lib.json.Json;
import com.lib.json.JsonObject;
import com.lib.json.parser.ParseException;
import com.velbeno.router.RouteType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.api.CookieParamsProvider;
import sg.zennetra.event.FeedItem;
import sg.zennetra.event.MusicItem;
import sg.zennetra.event.UserItem;
import sg.zennetra.event.VideoItem;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.PageName;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;

public class WebActivity extends JoyoActivity {
    @BindView(R.id.web) WebView mWebView;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.toolbar_title) JoyoTextView mToolbarTitle;
    /**
     * Stays -1 unless the final url carries user_id; it is passed into the following and follower
     * list reports.
     */
    private long _visitedUid;
    private PageName listType;
    String url;
    int pageFlag = 0;

    /**
     * Null for any page other than the three list pages.
     */
    public PageName getListType(){
        return listType;
    }

    // Maps the known list pages to their page names.
    private PageName parseListType(String u){
        PageName result = null;
        // Compares the raw intent url for exact equality, before any parameters are appended, so a
        // url that already has a query returns null.
        if (!TextUtils.isEmpty(u)){
            if (AppConstants.fansUrl.equals(u)){
                result = PageName.FOLLOWER_LIST;
            }else if(AppConstants.followingUrl.equals(u)){
                result = PageName.FOLLOWING_LIST;
            }else if(AppConstants.findPeopleUrl.equals(u)){
                result = PageName.RECOMMEND_FOLLOW_LIST;
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true. When false, there is no login redirect and the url is loaded exactly
        // as given.
        boolean enableArgs = getIntent().getBooleanExtra("enable_args", true);
        if (enableArgs){
            Tools.redirectToLoginIfNeeded(this);
        }
        setContentView(R.layout.act_web);

        // Must follow setContentView, because the bound views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        _visitedUid = -1;

        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        // disable zoom control
        settings.setDisplayZoomControls(false);

        // Each open starts with no cached pages, history or cookies, so the page state comes from
        // the query parameters built below.
        try {
            mWebView.clearCache(true);
            mWebView.clearHistory();
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        int screenWidth = AppConstants.getScreenWidth(this);
        int screenHeight = AppConstants.getScreenHeight(this);
        // Fills the screen below the app bar; getDimension returns a float that is truncated to
        // whole pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight - (int)  getResources().getDimension (R.dimen.app_bar_height));
        mWebView.setLayoutParams(layoutParams);

        String defaultUserAgent = "";
        try {
            defaultUserAgent = WebSettings.getDefaultUserAgent(this);
        } catch (NoSuchMethodError e) {
        }
        // Inserts an app token before "(Linux" in the system agent, e.g. "Mozilla/5.0 (Linux; ..."
        // becomes "Mozilla/5.0 JoYo-1.2-Android (Linux; ...". It falls back to
        // Tools.buildUserAgent when the default is empty or getDefaultUserAgent is missing on
        // older platforms.
        defaultUserAgent = TextUtils.isEmpty(defaultUserAgent) ? Tools.buildUserAgent() : defaultUserAgent.replace("(Linux", String.format("JoYo-%s-Android (Linux", AppConstants.versionName));
        settings.setUserAgentString(defaultUserAgent);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        listType = parseListType(url);
        Tools.logWarn("WebActivity", "mUrl = " + url);
        mToolbarTitle.setText(title);
        mToolbar.setNavigationIcon(R.drawable.btn_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            if (enableArgs) {
                String extraArgs = getIntent().getStringExtra("args");
                // The first parameter uses ? or & depending on whether the url already has a
                // query. ssecurity is sent when authCache exists and au=1 otherwise, so later
                // parameters can always start with &. For a logged-in open of a list page, the
                // result looks like page?ssecurity=...&k=v&cookie parameters.
                StringBuffer sb = new StringBuffer(url);
                if (JoyoApp.authCache != null) {
                    if (url.contains("?")) {
                        sb.append("&ssecurity=");
                    } else {
                        sb.append("?ssecurity=");
                    }
                    sb.append(URLEncoder.encode(JoyoApp.authCache.getStringOrEmpty("ssecurity"), "UTF-8"));
                } else {
                    if (url.contains("?")) {
                        sb.append("&au=1");
                    } else {
                        sb.append("?au=1");
                    }
                }
                if (extraArgs != null) {
                    // args must be a JSON object whose values are strings, as the casts assume.
                    // Keys are appended as they are, and only values are URL-encoded.
                    JsonObject argO = (JsonObject) Json.parse(extraArgs);
                    for (Map.Entry parameterEntry : (Set<Map.Entry>) argO.entrySet()) {
                        String k = (String) parameterEntry.getKey();
                        String v = (String) parameterEntry.getValue();
                        sb.append("&").append(k).append("=").append(URLEncoder.encode(v, "UTF-8"));
                    }
                }
                url = sb.append("&").append(CookieParamsProvider.buildCookie(RouteType.API, true)).toString();
            }
            // The query may carry the session token, so only the part before it is logged.
            Tools.logWarn("WebActivity", "web load url=" + (url.contains("?") ? url.substring(0, url.indexOf('?')) : url));
            // Reads user_id from the final url, with -1 when it cannot be parsed.
            if (url.contains("user_id")){
                _visitedUid = Tools.getLongQueryParam(url, "user_id", -1L);
            }

            mWebView.loadUrl(url);
            mWebView.setWebViewClient(new JoyoWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String s) {
                    if (!TextUtils.isEmpty(s)) {
                        mToolbarTitle.setText(s);
                    }
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    android.util.Log.w("WebActivity", String.format("onConsoleMessage %s @ %d: %s", consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId()));
                    // Returning true marks the console message as handled.
                    return true;
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        String from = getIntent().getStringExtra("from");
        getIntent().getStringExtra("type");
        setResult(RESULT_OK);

        if (TextUtils.equals(from, "push")) {
            finish();
        } else {
            finish();
        }
    }

    class JoyoWebViewClient extends WebViewClient {
        public JoyoWebViewClient() {
        }

        /**
         * Checks run in this order: the app scheme prefix (download, then any url containing
         * webview, then Instagram login, then any other app link), then the back link, then
         * default handling. Returning true stops the WebView from loading the url itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Tools.logWarn("WebActivity", "shouldOverrideUrlLoading " + url);
            if (url.startsWith("joyo://app/")) {
                if (url.startsWith("joyo://app/download")) {
                    // Strips the prefix so only the query string is split into parameters.
                    Map<String, String> params = Tools.splitQuery(url.replace("joyo://app/download?", ""));
                    if (params != null) {
                        String srcType = params.get("src_type");
                        String src = params.get("src");
                        Log.d("WebActivity", "shouldOverrideUrlLoading: src_type=" + srcType + " src=" + src);
                        if (TextUtils.isEmpty(src)) {
                            Log.e("WebActivity", "shouldOverrideUrlLoading: cant get src from " + url);
                        } else {
                            File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            if (!picDir.exists()) {
                                picDir.mkdir();
                            }
                            // The file is named from the current time in milliseconds, so repeated
                            // saves don't collide. The toast is shown before the download starts.
                            String fileName = "joyo." + System.currentTimeMillis() + ".jpg";
                            Toast.makeText(JoyoApp.getInstance(), R.string.KS_SAVE_SUCCESS, Toast.LENGTH_SHORT).show();
                            Tools.downloadFile(src, picDir.getAbsolutePath() + "/" + fileName);
                        }
                    }
                } else if (url.contains("webview")) {
                    String uid = Tools.getQueryParam(url, "uid");
                    String following = Tools.getQueryParam(url, "follow");
                    if (!(TextUtils.isEmpty(uid) || TextUtils.isEmpty(following))) {
                        // Only follow=1 means following; any other non-empty value means not
                        // following.
                        boolean bRet = following.equals(String.valueOf(1));
                        try {
                            JsonObject jsonObject = new JsonObject();
                            // A non-numeric uid throws here and skips all four posts, but the
                            // report and the stored flag below still run.
                            jsonObject.put("user_id", Long.valueOf(uid).longValue());
                            jsonObject.put("following", bRet);
                            // The same payload is posted as four event types, so each list that
                            // holds users, videos, music or feed items can update its follow
                            // state.
                            VideoItem item = new VideoItem(105, jsonObject);
                            EventBus.getDefault().post(item);
                            UserItem item2 = new UserItem(105, jsonObject);
                            EventBus.getDefault().post(item2);
                            MusicItem musicItem = new MusicItem(105, jsonObject);
                            EventBus.getDefault().post(musicItem);
                            FeedItem feedItem = new FeedItem(105, jsonObject);
                            EventBus.getDefault().post(feedItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The key starts with a space, so uid 42 gives " user_following_42";
                        // anything reading the flag must build the same string.
                        String k = String.format(" user_following_%s", uid);
                        int index = Tools.getIntQueryParam(url, "index", -1);
                        long pickUserId = Tools.getLongQueryParam(url, "uid", -1L);
                        String from = Tools.getQueryParam(url, "from");
                        Tools.logWarn("WebActivity", "visited_uid=" + _visitedUid + "   " + url + " set following k=" + k + " following=" + bRet + " index=" + index);
                        // The from parameter picks the report to send; any other value sends none.
                        if ("findpeople".equals(from)) {
                            EventReporter.getInstance().reportRecommendFollow(bRet, pickUserId, index);
                        } else if ("following".equals(from)) {
                            EventReporter.getInstance().reportFollowingListAction(bRet, _visitedUid, pickUserId, index);
                        } else if ("fans".equals(from)) {
                            EventReporter.getInstance().reportFollowerListAction(bRet, _visitedUid, pickUserId, index);
                        }
                        JoyoApp.getPreferences().putBooleanExpiring(k, bRet, 600000L);
                    }
                } else if (url.startsWith("joyo://app/login") && url.contains("type=instagram")) {
                    String code = Tools.getQueryParam(url, "code");
                    Intent intent = new Intent();
                    if (!TextUtils.isEmpty(code)) {
                        intent.putExtra("instagram_auth_code", code);
                        Tools.logWarn("WebActivity", "instagram code received, to login");
                        setResult(RESULT_OK, intent);
                    } else {
                        String error = Tools.getQueryParam(url, "error");
                        String errDesc = Tools.getQueryParam(url, "error_description");
                        String errReason = Tools.getQueryParam(url, "error_reason");
                        intent.putExtra("error", error);
                        intent.putExtra("reason", errReason);
                        intent.putExtra("desc", errDesc);
                        setResult(RESULT_CANCELED, intent);
                    }
                    finish();
                } else {
                    // Any other app-scheme url is handed to the system as a view intent.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            }
            if (url.startsWith("joyo://back")) {
                finish();
                return true;
            }
            Tools.logWarn("WebActivity", "not processed call super");
            // Defers to the default handling, which lets the WebView load the url itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView web, String url) {
            Tools.logWarn("WebActivity", "onPageFinished " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Tools.logWarn("WebActivity", "onReceivedError " + errorCode + " error=" + description);
        }
    }
}
