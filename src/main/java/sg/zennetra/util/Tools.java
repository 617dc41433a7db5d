/*
 * Collects static helpers used across the app: network traffic and size formatting, a User-Agent
 * string, asset copying, CDN host rewriting for video URLs, relative-time labels, analytics events
 * with a shared parameter set, query-string parsing, system UI and keyboard control, input
 * filters, and styled, clickable text for hashtags and @mentions. Most methods read global state
 * through JoyoApp (application context, preferences, typefaces, cached user) and AppConstants
 * (device, locale and CDN settings) instead of taking it as arguments. The mention helpers first
 * rewrite "@<user id>" to "@<name>" and only then place spans, so every span offset refers to the
 * rewritten string. The few static fields are the time zones and formatter used by formatTimeAgo
 * and a shared input filter.
 */
package sg.zennetra.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kwai.player.qos.PlayerStats;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.velbeno.utility.network.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.JoyoApp;
import sg.zennetra.Login;
import sg.zennetra.WebActivity;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.splash.WelcomeActivity;
import sg.zennetra.widget.StyledTypefaceSpan;
import sg.zennetra.widget.TagIndexUrlSpan;
import sg.zennetra.widget.TagUrlSpan;

/**
 * Holds only static members, so callers use Tools.method(...) without creating an instance.
 */
public class Tools {
    /**
     * Device time zone, captured once when the class loads.
     */
    static private final TimeZone systemTimeZone = TimeZone.getDefault();
    /**
     * Fixed UTC+8 zone that formatTimeAgo attaches to the server timestamp.
     */
    static private final TimeZone serverTimeZone = TimeZone.getTimeZone("GMT+8");
    /**
     * Shared SimpleDateFormat, which is not thread-safe; it is used only to print times into the
     * debug logs of formatTimeAgo.
     */
    static private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Returns the bytes received on all interfaces since boot in whole kilobytes, using integer
     * division, so 2047 bytes gives 1. TrafficStats.UNSUPPORTED maps to 0, so callers do not get
     * the negative sentinel.
     */
    static public long getTotalRxKilobytes() {
        if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        return TrafficStats.getTotalRxBytes() / 1024;
    }

    /**
     * Same as getTotalRxKilobytes but counts only mobile-network traffic.
     */
    static public long getMobileRxKilobytes() {
        if (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        return TrafficStats.getMobileRxBytes() / 1024;
    }

    /**
     * Formats a count with one decimal place in powers of 1000: 1500 gives "1.5K", 2500000 gives
     * "2.5M" and 999 gives "999". The first test is strictly greater, so exactly 1000000 takes the
     * K branch and prints "1000.0K". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    static public String formatBytesDecimal(long size) {
        if (size > 1000000) {
            return String.format("%.1fM", size / (1000f * 1000));
        } else if (size >= 1000) {
            return String.format("%.1fK", size / (1000f));
        } else {
            return String.valueOf(size);
        }
    }

    /**
     * Like formatBytesDecimal but rounds to whole units, since %.0f rounds half up: 1500 gives
     * "2K" and 1499 gives "1K".
     */
    static public String formatBytesRounded(long size) {
        if (size > 1000000) {
            return String.format("%.0fM", size / (1000f * 1000));
        } else if (size >= 1000) {
            return String.format("%.0fK", size / (1000f));
        } else {
            return String.valueOf(size);
        }
    }

    /**
     * Builds a browser-style User-Agent with the shape "Mozilla/5.0 <app>-<version>-Android
     * (Linux; U; Android <release>; <model>; <language> Build/<id> Dalvik/<vm version>)", where
     * the app version and language come from AppConstants.
     */
    public static String buildUserAgent() {
        StringBuilder result = new StringBuilder(64);
        result.append("Mozilla/5.0 JoYo-" + AppConstants.versionName + "-Android");
        result.append(" (Linux; U; Android ");

        final String version = Build.VERSION.RELEASE;
        // An empty release string falls back to "1.0", so the field is never blank.
        result.append(version.length() > 0 ? version : "1.0");

        // add the model for the release build
        if ("REL".equals(Build.VERSION.CODENAME)) {
            final String model = Build.MODEL;
            if (model.length() > 0) {
                result.append("; ");
                result.append(model);
            }
        }
        // The language always follows "; ", even when the model was skipped, so a non-release
        // build reads "Android <release>; <language>".
        result.append("; ");
        result.append(AppConstants.language);
        // The whole " Build/<id>" segment is left out when Build.ID is empty.
        final String id = Build.ID;
        if (id.length() > 0) {
            result.append(" Build/");
            result.append(id);
        }
        // System.getProperty returns null for an unknown key, and StringBuilder would append that
        // as the text "null".
        result.append(" Dalvik/");
        result.append(System.getProperty("java.vm.version"));
        result.append(")");
        return result.toString();
    }


    /**
     * Recursively copies an asset path to the file system. When AssetManager.list returns entries,
     * src is treated as a directory: dest is created and each child is copied with "/"-joined
     * paths. An empty list is treated as a file and streamed in 1 KB chunks, so an empty asset
     * directory also takes the file branch. Every exception is caught and printed, so callers get
     * no failure signal and may be left with a partly copied tree.
     */
    public static void copyAssetsToFile(Context context, final String src, final String dest) {
        try {
            logWarn("LOGIN", "copyFilesFromAssets " + src + " " + dest);
            //使用AssetManager中的List()方法来获取assets文件下的所有文件与文件名
            String[] files = context.getAssets().list(src);

            //判断如果files数组的长度大于0，表示assets文件下还是文件夹，进行递归
            if (files.length > 0) {
                logWarn("LOGIN", "dir");
                //实例化文件对象
                File file = new File(dest);
                //创建该文件夹
                file.mkdirs();

                for (String file_name : files) {
                    //进行递归
                    copyAssetsToFile(context, src + "/" + file_name, dest + "/" + file_name);
                }
            } else {
                //否则表示不是文件夹，是文件。
                logWarn("LOGIN", "file");
                //使用AssetManager管理器，获取一个输入流
                InputStream is = context.getAssets().open(src);
                //使用输入流，定义到该目录下的同名文件里
                FileOutputStream fos = new FileOutputStream(new File(dest));
                byte[] buffer = new byte[1024];
                int bytes = 0;
                //开始拷贝
                while ((bytes = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytes);
                }
                fos.flush();
                is.close();
                fos.close();
                logWarn("LOGIN", "write bytes "+bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws when the package is absent, and the empty catch turns that or any
     * other failure into false.
     */
    public static boolean isPackageInstalled(String packageName) {
        boolean ret = false;
        try {
            ret = JoyoApp.getInstance().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 将给定url中的host换成给定的host
     * @param url
     * @param host
     * @return 新的url
     */
    public static String replaceUrlHost(String url, String host) {
        logWarn("UUU", "replaceUrlHost: url="+url+" with host="+host);
        int index = url.indexOf("://");
        if (index > 0) {
            String oldHost = url.substring(index+3, url.indexOf('/', index+3));
            if (!TextUtils.isEmpty(oldHost)) {
                // String.replace changes every occurrence of the old host text, including any
                // copies of it later in the URL.
                url = url.replace(oldHost, host);
            }
        }
        logWarn("UUU", "replaceUrlHost: return url="+url);
        return url;
    }

    /**
     * Chooses between the main_origin_mv_urls and main_mv_urls lists of a video item. The origin
     * list is used when AppConstants.forceLowQuality is off and either the network type is "WIFI"
     * or the mobile_video_hd preference is set. The first URL of the chosen list is then rewritten
     * for the configured CDN. A missing list yields "", which the rewrite leaves as "" because it
     * contains no "://".
     */
    public static String pickMvUrl(JsonObject mainMap) {
        boolean mobileVideoHd = JoyoApp.getPreferences().getBoolean("mobile_video_hd", false);
        boolean mustPlaywithWiFi = TextUtils.equals("WIFI", DeviceUtils.getNetworkType(JoyoApp.getInstance()));
        boolean isHighQuality = !AppConstants.forceLowQuality && (mustPlaywithWiFi || mobileVideoHd);
        JsonArray mvUrls = isHighQuality ? mainMap.getJsonArray("main_origin_mv_urls") : mainMap.getJsonArray("main_mv_urls");
        return applyRegionHost(getFirstUrl(mvUrls));
    }

    /**
     * Rewrites the host according to AppConstants.cdnServer: 0 leaves the URL unchanged, 1 to 3
     * use extraHosts at the same index, and any other value also leaves it unchanged. An exception
     * from the array lookup or the rewrite is printed, and the URL passed in is returned.
     */
    public static String applyRegionHost(String url) {
        try {
            switch (AppConstants.cdnServer) {
                case 0:
                    // do nothing
                    break;
                case 1:
                    url = replaceUrlHost(url, AppConstants.extraHosts[1]);
                    break;
                case 2:
                    url = replaceUrlHost(url, AppConstants.extraHosts[2]);
                    break;
                case 3:
                    url = replaceUrlHost(url, AppConstants.extraHosts[3]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Maps the same cdnServer values as applyRegionHost to a two-letter code. Values outside 0 to
     * 3 give an empty string.
     */
    public static String getRegionCode() {
        String ret = "";
        switch (AppConstants.cdnServer) {
            case 0:
                ret = "ak";
                break;
            case 1:
                ret = "vn";
                break;
            case 2:
                ret = "ws";
                break;
            case 3:
                ret = "tx";
                break;
        }
        return ret;
    }

    /**
     * Returns the "url" field of the first element, or "" when the array is null or empty; later
     * entries are ignored.
     */
    public static String getFirstUrl(JsonArray urlArr) {
        return (urlArr != null && urlArr.size() > 0) ? urlArr.getJsonObjectAt(0).getStringOrEmpty("url") : "";
    }

    /**
     * Returns a short relative label for a timestamp. The argument is passed to setTimeInMillis,
     * so it is read as epoch milliseconds.
     */
    public static String formatTimeAgo(long tmSeconds) {
        long now = System.currentTimeMillis();
        logWarn("Tools", "local tm: "+now);
        logWarn("Tools", "sg tm: "+tmSeconds);
        logWarn("Tools", "origin diff seconds "+(now - tmSeconds)/1000);

        GregorianCalendar localGc = new GregorianCalendar();
        localGc.setTimeInMillis(now);
        localGc.setTimeZone(systemTimeZone);
        logWarn("Time zone: ", localGc.getTimeZone().getDisplayName());
        logWarn("Tools", "local time: "+dateFormat.format(localGc.getTime()));

        GregorianCalendar sgGc = new GregorianCalendar();
        sgGc.setTimeInMillis(tmSeconds);
        sgGc.setTimeZone(serverTimeZone);
        logWarn("Time zone: ", sgGc.getTimeZone().getDisplayName());
        logWarn("Tools", "server time "+dateFormat.format(sgGc.getTime()));
        // Setting a time zone on a GregorianCalendar changes only its field view, not the instant
        // it holds. So actualDiff equals (now - tmSeconds) / 1000, and the two zones affect only
        // the logged text.
        long actualDiff = (localGc.getTimeInMillis() - sgGc.getTimeInMillis()) / 1000;
        logWarn("Tools", "actual diff seconds "+actualDiff);
        String ret = null;
        // Sample results: 59 s gives the just-now string; 3599 s gives "59m"; 7200 s gives "2h"; 3
        // days gives "3d"; 45 days gives "1m", because that branch divides by 30-day units; 400
        // days gives "1y". A negative difference, from a timestamp in the future, also takes the
        // just-now branch.
        if (actualDiff >= 60) {
            if (actualDiff < 60 * 60) {
                ret = String.format("%dm", actualDiff / 60);
            } else if (actualDiff < 60 * 60 * 24) {
                ret = String.format("%dh", actualDiff / (60 * 60));
            } else if (actualDiff < 60 * 60 * 24 * 31) {
                ret = String.format("%dd", actualDiff / (60 * 60 * 24));
            } else if (actualDiff < 60 * 60 * 24 * 365) {
                ret = String.format("%dm", actualDiff / (60 * 60 * 24 * 30));
            } else {
                ret = String.format("%dy", actualDiff / (60 * 60 * 24 * 365));
            }
        } else {
            ret = JoyoApp.getInstance().getString(R.string.KS_JUST_NOW);
        }
        logWarn("Tools", "getTime ret "+ret);
        return ret;
    }

    /**
     * Adds the shared user, device, locale, location and network fields to params and returns the
     * same object, creating one when params is null. A key the caller already set under one of
     * these names is overwritten. "tm" is the current time in whole seconds, and numeric ids and
     * screen sizes are converted with String.valueOf.
     */
    public static JsonObject addCommonParams(JsonObject params) {
        if (params == null) {
            params = new JsonObject();
        }
        params.put("user_id", String.valueOf(JoyoApp.userId));
        params.put("did", AppConstants.clientId);
        params.put("lang", AppConstants.language);
        params.put("tz", AppConstants.timeZone);
        params.put("tm", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("ver", AppConstants.versionName);
        params.put("os", AppConstants.osVersion);
        params.put("lat", AppConstants.latitude);
        params.put("lon", AppConstants.longitude);
        params.put("mod", AppConstants.deviceModel);
        params.put("chn", AppConstants.did);
        params.put("net", AppConstants.networkType);
        params.put("country", AppConstants.country);
        params.put("dgpv", String.valueOf(AppConstants.gmsVersionCode));
        params.put("w", String.valueOf(AppConstants.screenWidth));
        params.put("h", String.valueOf(AppConstants.screenHeight));
        params.put("imsi", AppConstants.subscriberId);
        // The carrier name is URL-encoded as UTF-8. If encoding throws, "op" is left unset, or
        // keeps a value the caller supplied.
        try {
            params.put("op", URLEncoder.encode(AppConstants.carrierName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Entry point for analytics: adds the common parameters, mutating a non-null params object,
     * and forwards the result to sendFirebaseEvent.
     */
    public static void logEvent(String eventName, JsonObject params) {
        sendFirebaseEvent(eventName, addCommonParams(params));
    }

    /**
     * Copies every key of params into a Bundle as a string, then logs the event under a name with
     * '-' turned into '_', so "video-play" becomes "video_play". When JoyoApp has no
     * FirebaseAnalytics instance, the event is dropped without any log.
     */
    public static void sendFirebaseEvent(String eventName, JsonObject params) {
        Bundle bundle = new Bundle();
        for (String key : (Set<String>) params.keySet()) {
            bundle.putString(key, params.getString(key, null));
        }
        // eventName contains -(dash), needs to be replaced with underline
        eventName = eventName.replace("-", "_");
        FirebaseAnalytics firebaseAnalytics = JoyoApp.getFirebaseAnalytics();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }


    /**
     * Writes a warning to logcat only when AppConstants.debugMode is set. The message string is
     * still built at every call site.
     */
    public static void logWarn(String tag, String msg) {
        if (AppConstants.debugMode) {
            Log.w(tag, msg);
        }
    }

    /**
     * Behaves exactly like logWarn.
     */
    public static void logWarnIfDebug(String tag, String msg) {
        if (AppConstants.debugMode) {
            Log.w(tag, msg);
        }
    }

    /**
     * Key type for the mention TreeMap in setCommentTextForMsgCenter, with end exclusive as
     * toString shows. Ranges are ordered by start alone, so two ranges with the same start compare
     * equal. A later put with such a range keeps the first key and replaces its span.
     */
    private static class TextRange implements Comparable {
        public int start;
        public int end;

        @Override
        public int compareTo(@NonNull Object o) {
            return this.compareByStart((TextRange) o);
        }

        /**
         * Returns the difference of the starts: negative when this range starts first and zero
         * when both start at the same offset.
         */
        public int compareByStart(@NonNull TextRange o) {
            return o == null ? this.start : this.start - o.start;
        }

        @Override
        public String toString() {
            return "[" + start + "," + end + ")";
        }
    }

    /**
     * Applies hashtag spans to the text and shows it in textView. Newlines become spaces first, so
     * every index below refers to plainText. Each "#tag" found gets a TagIndexUrlSpan on the '#'
     * and a TagUrlSpan on the tag word, both sharing callback; the remaining plain stretches get
     * the regular typeface. Without tags, the whole text just gets the regular typeface.
     * LinkMovementMethod is set first so the clickable spans receive taps.
     */
    public static void setTagSpans(final Context ctx, TextView textView, String text, JsonArray tags, final Callback callback) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String plainText = text.replace("\n", " ");
        Typeface typeface = JoyoApp.getTypeface();
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        if (tags != null && tags.size() != 0) {
            ArrayList<String> tagsInfo = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                tagsInfo.add(tags.getJsonObjectAt(i).getStringOrEmpty("tag"));
            }
            // Reverse lexicographic order puts a longer tag ahead of any shorter tag that is its
            // prefix, e.g. "dance2" before "dance", so the longer one is searched first.
            Collections.sort(tagsInfo, Collections.reverseOrder());
            SpannableString string = new SpannableString(plainText);
            String tag;

            //match tag using best match
            for (int i = 0; i < tagsInfo.size(); i++) {
                tag = "#" + tagsInfo.get(i);
                int idx = plainText.indexOf(tag);
                int oldIdx;
                int endIdx;
                // Worked example for "hi #fun now" and tag "fun": tag is "#fun", idx is 3, oldIdx
                // 4 and endIdx 3+4=7. The '#' at [3,4) gets a TagIndexUrlSpan storing the range
                // (3,7), and "fun" at [4,7) gets a TagUrlSpan. The search resumes at endIdx, so
                // overlapping repeats are not matched.
                while (idx != -1) {
                    oldIdx = idx + 1;
                    endIdx = oldIdx + tag.length() - 1;
                    TagIndexUrlSpan span = new TagIndexUrlSpan(tag, tag);
                    span.setRange(idx, endIdx);
                    string.setSpan(span, idx, idx + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    span.setClickListener(callback);
                    TagUrlSpan span2 = new TagUrlSpan(tag, tag);
                    string.setSpan(span2, oldIdx, endIdx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    span2.setClickListener(callback);
                    // A closing '#' right after the tag, as in "#fun#", gets its own
                    // TagIndexUrlSpan with range (7,8) in the example, and the search moves past
                    // it.
                    if (endIdx < plainText.length() && plainText.charAt(endIdx) == '#') {
                        span = new TagIndexUrlSpan(tag, tag);
                        span.setRange(endIdx, endIdx + 1);
                        string.setSpan(span, endIdx, endIdx + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        span.setClickListener(callback);
                        endIdx++;
                    }
                    idx = plainText.indexOf(tag, endIdx);
                }
            }
            // The second pass fills the gaps between tag spans with the regular typeface. Spans
            // are ordered by TagIndexUrlSpan.PositionComparator, and endIdx holds a span's end
            // plus one, the first offset after the last tag handled. In the example, the gap [0,3)
            // is styled, endIdx becomes 8, and the tail [8,11) is styled after the loop.
            List<TagIndexUrlSpan> tagSpans = Arrays.asList(string.getSpans(0, string.length(), TagIndexUrlSpan.class));
            Collections.sort(tagSpans, new TagIndexUrlSpan.PositionComparator());
            int endIdx = 0;
            int startIdx;
            for (int i = 0; i < tagSpans.size(); i++) {
                TagIndexUrlSpan span = tagSpans.get(i);
                startIdx = span.getStart();
                if (startIdx > endIdx) {
                    string.setSpan(new StyledTypefaceSpan(false, typeface), endIdx, startIdx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                if (span.getEnd() > endIdx) {
                    endIdx = span.getEnd() + 1;
                }
            }
            int len = string.length();
            if (endIdx < string.length()) {
                string.setSpan(new StyledTypefaceSpan(false, typeface), endIdx, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textView.setText(string);
        } else {
            int len = plainText.length();
            SpannableString string = new SpannableString(plainText);
            string.setSpan(new StyledTypefaceSpan(false, typeface), 0, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(string);
        }


    }

    /**
     * Asks the input method to show the soft keyboard for view. A missing InputMethodManager makes
     * the call do nothing.
     */
    public static void showKeyboard(final Context ctx, final View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Hides the soft keyboard through the view's window token. HIDE_NOT_ALWAYS leaves it open if
     * the user explicitly forced it open.
     */
    public static void hideKeyboard(final Context ctx, final View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Listener handed to the tag spans in setTagSpans; those span classes decide when onComplete
     * is called.
     */
    public interface Callback {
        void onComplete();
    }


    /**
     * Parses "a=1&b&c=x%20y" into the insertion-ordered map {a=1, c=x y}. Pairs without '=' are
     * logged and skipped. Only the first '=' splits, so values may contain '=', and both sides are
     * URL-decoded. A repeated key keeps its first position but takes the last value. Returns null
     * for null or empty input, and also for a string made only of '&', where split yields no
     * elements.
     */
    public static Map<String, String> splitQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            Log.e("Tools", "splitQuery: empty arg");
            return null;
        }
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        if (pairs.length == 0) {
            Log.e("Tools", "splitQuery: pairs.length is empty query=" + query);
            return null;
        }
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx == -1) {
                Log.e("Tools", "splitQuery: cant find '=' " + pair);
                continue;
            }
            try {
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e("Tools", "splitQuery: pair", e);
            }
        }
        return query_pairs;
    }

    /**
     * Searches everything after the first '?', or the whole string when there is none. The first
     * '&'-separated parameter whose text contains key anywhere is returned raw and undecoded, with
     * "key=" deleted from it. Returns "" when nothing matches.
     */
    public static String getQueryParam(String url, String key) {
        String ret = "";
        String params = url.substring(url.indexOf("?") + 1);
        for (String param : params.split("&")) {
            if (param.contains(key)) {
                ret = param.replace(key + "=", "");
                break;
            }
        }
        return ret;
    }

    /**
     * Parses the matching parameter as an int: "v?id=12" with key "id" yields 12. With key "page",
     * the empty result throws NumberFormatException, which is printed, and def is returned.
     */
    public static int getIntQueryParam(String url, String key, int def) {
        int ret = def;
        try {
            ret = Integer.parseInt(getQueryParam(url, key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Long counterpart of getIntQueryParam, with the same fallback to def on any parse failure.
     */
    public static long getLongQueryParam(String url, String key, long def) {
        long ret = def;
        try {
            ret = Long.parseLong(getQueryParam(url, key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Reports whether the screen is on through PowerManager.isScreenOn.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * Starts from the framework's config_showNavigationBar resource, then lets the
     * qemu.hw.mainkeys system property override it. "1" means no bar, "0" forces a bar, and any
     * other value keeps the resource answer. SystemProperties is reached by reflection, and any
     * failure there is ignored, so the resource value stands.
     */
    public static boolean hasNavigationBar(Context ctx) {
        Resources resources = ctx.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        if (id > 0) {
            hasNav = resources.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        } catch (Exception e) {
        }
        return hasNav;
    }

    /**
     * Hides the status and navigation bars. From KitKat on, IMMERSIVE_STICKY lets a swipe reveal
     * the bars for a moment; before KitKat, LOW_PROFILE is used instead. The listener reapplies
     * the same flags on every visibility change, so bars that reappear are hidden again. Calling
     * this again replaces the listener.
     */
    public static void keepImmersive(final Window window) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        window.getDecorView().setSystemUiVisibility(flags);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                keepImmersive(window);
            }
        });
    }

    /**
     * Checks Google Play services and acts only on result code 2. For that code, if the library
     * reports the error as user-resolvable, a non-cancelable error dialog is shown with request
     * code 2404. Other results and any exception leave the activity untouched.
     */
    public static void checkGooglePlayServices(Activity _this) {
        try {
            GoogleApiAvailability objGPAPI = GoogleApiAvailability.getInstance();
            int checkRet = objGPAPI.isGooglePlayServicesAvailable(_this);
            // 2: Google Play services needs an update
            if (checkRet == 2) {
                if (objGPAPI.isUserResolvableError(checkRet)) {
                    Dialog dialog = objGPAPI.getErrorDialog(_this, checkRet, 2404);
                    // Not cancelable, so Back or an outside tap cannot dismiss the dialog.
                    dialog.setCancelable(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the launcher broadcast that adds a home-screen shortcut to Home, at most once. The
     * short_cut preference is set right after sending, whether or not the launcher accepted it, so
     * later calls do nothing while that preference stays set.
     */
    public static void createShortcut(Activity activity) {
        //创建快捷图标
        boolean shortcut = JoyoApp.getPreferences().getBoolean("short_cut", false);
        if (!shortcut) {
            Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            //不允许重复创建
            shortcutintent.putExtra("duplicate", false);
            //需要现实的名称
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
            //快捷图片
            Parcelable icon = Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(), R.drawable.icon);
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            //点击快捷图片，运行的程序主入口
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(activity.getApplicationContext(), Home.class));
            //发送广播。OK
            activity.sendBroadcast(shortcutintent);
            JoyoApp.getPreferences().putBoolean("short_cut", true);
        }

    }

    /**
     * Replaces in place every element of arr whose long value under key equals obj's, so several
     * matching elements all become the same obj reference. A null arr or obj, or an empty key,
     * makes the call do nothing.
     */
    public static void replaceJsonItemByKey(JsonArray arr, JsonObject obj, String key) {
        if (arr != null && obj != null && !TextUtils.isEmpty(key)) {
            for (int i = 0; i < arr.size(); i++) {
                if (arr.getJsonObjectAt(i).getLongOrZero(key) == obj.getLongOrZero(key)) {
                    arr.set(i, obj);
                }
            }
        }
    }

    /**
     * Mention text for comments: delegates with source "comment_mention", which becomes the "from"
     * extra of the profile screen.
     */
    public static void setCommentText(TextView tv, String comment, JsonObject userNames, final Activity activity) {
        setCommentTextWithLinks(tv, comment, userNames, activity, "comment_mention");
    }

    public static void setCommentTextForMsgCenter(TextView tv, String comment, JsonObject userNames, final Activity activity,String source) {
        if (userNames != null && !userNames.isEmpty()) {
            logWarn("Tools", "setCommentTextFixedForMsgCenter() comment = [" + comment + "], userNames = [" + userNames+"]], size = ["+userNames.size()+"]");
            final TreeMap<TextRange, ClickableSpan> spansMap = new TreeMap<>();
            long uid;
            String userId;
            for (Map.Entry entry : (Set<Map.Entry>) userNames.entrySet()) {
                userId = (String) entry.getKey();
                if (userId == null) {
                    Log.e("Tools", "setCommentText: get a wrong uid in " + userNames);
                    continue;
                }
                // Only ids that appear somewhere in comment are parsed and replaced, and the
                // replacement targets "@" plus the id, so "hi @42" with {"42":"Ann"} becomes "hi
                // @Ann".
                if (comment.indexOf(userId) != -1) {
                    try {
                        uid = Long.parseLong(userId);
                    } catch (Exception e) {
                        Log.e("Tools", "setCommentText: get wrong uid", e);
                        tv.setText(comment);
                        return;
                    }
                    String k = "@" + entry.getKey();
                    String v = "@" + entry.getValue();
                    comment = comment.replace(k, v);
                }
            }

            // The second pass covers all entries, including those whose id was absent, and
            // searches the rewritten comment for "@name".
            for (Map.Entry entry : (Set<Map.Entry>) userNames.entrySet()) {
                userId = (String) entry.getKey();
                if (userId == null) {
                    Log.e("Tools", "setCommentText: get a wrong uid in " + userNames);
                    continue;
                }
                try {
                    uid = Long.parseLong(userId);
                } catch (Exception e) {
                    Log.e("Tools", "setCommentText: get wrong uid", e);
                    tv.setText(comment);
                    return;
                }
                String k = "@" + entry.getKey();
                String v = "@" + entry.getValue();

                int idx = 0;
                // Collects every non-overlapping occurrence, so "@Ann and @Ann" gives the ranges
                // [0,4) and [9,13), each with its own MentionSpan.
                while ((idx = comment.indexOf(v, idx)) != -1) {
                    TextRange range = new TextRange();
                    range.start = comment.indexOf(v, idx);
                    range.end = range.start + v.length();
                    spansMap.put(range, new MentionSpan(uid, activity,source));
                    idx = range.end;
                }
            }
            logWarn("Tools", spansMap.keySet().toString());
            SpannableString string = new SpannableString(comment);
            int prevIdx = 0;
            // Walks the ranges in start order. It styles [prevIdx, start) with the regular
            // typeface and places the mention span on [start, end). In the example, the plain "
            // and " stretch gets [4,9), and nothing is left after 13.
            for (Map.Entry<TextRange, ClickableSpan> entry : spansMap.entrySet()) {
                TextRange range = entry.getKey();
                if (range.start > 0) {
                    logWarn("Tools", "RegularTypeFace: from[" + prevIdx + "," + range.start + ")");
                    Typeface typeface = JoyoApp.getTypeface();
                    if (typeface == null) {
                        typeface = Typeface.DEFAULT;
                    }
                    string.setSpan(new StyledTypefaceSpan(false, typeface), prevIdx, range.start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                logWarn("Tools", "BoldTypeFace: from(" + range.start + "," + range.end + ")");
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its
                // edges.
                string.setSpan(entry.getValue(), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                prevIdx = range.end;
            }
            if (prevIdx < comment.length()) {
                logWarn("Tools", "RegularTypeFace: from[" + prevIdx + "," + comment.length() + ")");
                Typeface typeface = JoyoApp.getTypeface();
                if (typeface == null) {
                    typeface = Typeface.DEFAULT;
                }
                string.setSpan(new StyledTypefaceSpan(false, typeface), prevIdx, comment.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            tv.setText(string);
            // Handles taps directly. The touch point is shifted by padding and scroll into layout
            // coordinates, mapped to a line and a character offset, and any ClickableSpan at that
            // offset is looked up. A DOWN on a span is consumed so the following UP arrives here,
            // and the UP calls onClick on the first span found. Everywhere else false is returned,
            // so the view keeps its normal handling.
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View widget, MotionEvent motionEvent) {
                    TextView tv = (TextView) widget;
                    CharSequence text = tv.getText();
                    // newSpannable wraps the current text so getSpans can be queried whatever
                    // CharSequence type the view holds.
                    Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
                    int action = motionEvent.getAction();

                    if (action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_DOWN) {
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();

                        x -= tv.getTotalPaddingLeft();
                        y -= tv.getTotalPaddingTop();

                        x += tv.getScrollX();
                        y += tv.getScrollY();

                        Layout layout = tv.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        ClickableSpan[] link = stext.getSpans(off, off,
                                ClickableSpan.class);

                        if (link.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                link[0].onClick(tv);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        } else {
            tv.setText(comment);
        }
    }

    /**
     * Marks only the first occurrence of each mentioned name. For each id found in comment,
     * "@<id>" is replaced by "@<name>", and a ClickableSpan that opens that user's profile is
     * created. Its bounds are the first "@<name>" in the text as it stands at that moment.
     * clickSpans, starts and ends are filled in the order matched entries are visited, with i
     * counting only matches.
     */
    public static void setCommentTextWithLinks(TextView tv, String comment, JsonObject userNames, final Activity activity,final String source) {
        logWarn("Tools", "setCommentText() comment = [" + comment + "], userNames = [" + userNames+"]], size = ["+(userNames == null ? 0 : userNames.size())+"]");
        if (userNames != null && !userNames.isEmpty()) {
            int size = userNames.size();
            ClickableSpan[] clickSpans = new ClickableSpan[size];
            //span的起点
            int[] starts = new int[size];
            //nameSpans的结束点
            int[] ends = new int[size];
            int i = 0;
            for (Map.Entry entry : (Set<Map.Entry>) userNames.entrySet()) {
                String userId = (String) entry.getKey();
                if (userId == null) {
                    Log.e("Tools", "setCommentText: get a wrong uid in " + userNames);
                    continue;
                }
                if (comment.indexOf(userId) != -1) {
                    final long uid;
                    try {
                        uid = Long.parseLong(userId);
                    } catch (Exception e) {
                        Log.e("Tools", "setCommentText: get wrong uid", e);
                        tv.setText(comment);
                        return;
                    }
                    final String k = "@" + entry.getKey();
                    final String v = "@" + entry.getValue();
                    Log.d("Tools", "setCommentText before " + comment + " k=" + k + " v=" + v);
                    comment = comment.replace(k, v);
                    Log.d("Tools", "setCommentText after " + comment);
                    clickSpans[i] = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // A uid of 666 opens nothing. Any other uid starts ProfileActivity
                            // with the id, action=true and the source tag as "from".
                            if (uid != 666) {
                                Log.d("Tools", "onClick() called with: uid = [" + uid + "]");
                                Intent intent = new Intent(activity, ProfileActivity.class);
                                intent.putExtra("user_id", uid);
                                intent.putExtra("action", true);
                                intent.putExtra("from",source);
                                activity.startActivity(intent);
                            }
                        }

                        // Draws the mention in a fixed opaque colour without underline, using the
                        // app's bold typeface or, when none is loaded, synthetic bold.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(0xff4a4a4a);
                            ds.setUnderlineText(false);
                            Typeface typeface = JoyoApp.getBoldTypeface();
                            if (typeface != null) {
                                ds.setTypeface(typeface);
                            } else {
                                ds.setFakeBoldText(true);
                            }
                        }
                    };
                    // Offsets are taken after the replace, so they point into the rewritten
                    // comment that commentSpan is built from: "hey @7" with {"7":"Bo"} becomes
                    // "hey @Bo" with the span [4,7).
                    starts[i] = comment.indexOf(v);
                    ends[i] = starts[i] + v.length();
                    Log.d("Tools", "setCommentText start " + starts[i] + " end=" + ends[i]);
                    i++;
                }
            }
            SpannableString commentSpan = new SpannableString(comment);
            for (int j = 0; j < clickSpans.length; j++) {
                // 点击响应span
                commentSpan.setSpan(clickSpans[j], starts[j], ends[j], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tv.setText(commentSpan);
            // dispatch taps on the mention spans by hand
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View widget, MotionEvent motionEvent) {
                    TextView tv = (TextView) widget;
                    CharSequence text = tv.getText();
                    Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
                    int action = motionEvent.getAction();

                    if (action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_DOWN) {
                        // Same hit test as in setCommentTextForMsgCenter: padding and scroll turn
                        // view coordinates into layout coordinates before the offset lookup.
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();

                        x -= tv.getTotalPaddingLeft();
                        y -= tv.getTotalPaddingTop();

                        x += tv.getScrollX();
                        y += tv.getScrollY();

                        Layout layout = tv.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        ClickableSpan[] link = stext.getSpans(off, off,
                                ClickableSpan.class);

                        if (link.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                link[0].onClick(tv);
                            }
                            return true;
                        }
                    }

                    return false;
                }
            });
        } else {
            tv.setText(comment);
        }
    }

    /**
     * Named profile-opening span used by setCommentTextForMsgCenter, with one instance per range
     * stored in the TreeMap. It keeps the activity reference for as long as the text holds the
     * span.
     */
    private static class MentionSpan extends ClickableSpan {
        private long uid;
        private Activity activity;
        private String source;

        MentionSpan(long uid, Activity activity, String source) {
            this.uid = uid;
            this.activity = activity;
            this.source = source;
        }

        /**
         * Same behaviour as the anonymous span in setCommentTextWithLinks: uid 666 is ignored, and
         * other ids open ProfileActivity with action=true and the stored source as "from".
         */
        @Override
        public void onClick(View view) {
            if (uid != 666) {
                Log.d("Tools", "onClick() called with: uid = [" + uid + "]");
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("user_id", uid);
                intent.putExtra("action", true);
                intent.putExtra("from",source);
                activity.startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xff4a4a4a);
            ds.setUnderlineText(false);
            Typeface typeface = JoyoApp.getBoldTypeface();
            if (typeface != null) {
                ds.setTypeface(typeface);
            } else {
                ds.setFakeBoldText(true);
            }
        }
    }

    /**
     * Length limiter that rejects an insertion as a whole rather than truncating it, and shows a
     * toast when it does.
     */
    private static class MaxLengthFilter implements InputFilter {
        private int maxLength;
        private int getMaxLength(){
            return maxLength;
        }
        public MaxLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            //判断光标输入位置  -->  源 + 新 = 目的
            logWarn("lengthfilter:", dest + "-->" + source + "; dend=" + dend + "; end=" + end+"; max="+getMaxLength());
            // Accepts, by returning null, when both dend + end and end fit within maxLength. dend
            // is the end of the replaced range in dest and end the end of source. With max 400,
            // typing one character at offset 398 passes (399), while pasting five characters there
            // is refused (403). The sum uses the offset dend rather than dest.length().
            if (dend + end <= getMaxLength() && end <= getMaxLength()) {
                return null;
            }
            Toast.makeText(JoyoApp.getInstance(), JoyoApp.getInstance().getText(R.string.KS_EXCEED_MAX_LENGTH_LIMIT), Toast.LENGTH_SHORT).show();
            // Returning "" drops the whole source and leaves the existing text unchanged.
            return "";
        }
    }

    /**
     * "@".contains(source) is true only when source is exactly "@" or empty. So typing a lone '@'
     * is blocked, while pasted text that contains '@' among other characters passes. An empty
     * source, as in a deletion, returns "", which has the same effect.
     */
    private static InputFilter mentionFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Log.d("Tools", "filter() called with: source = [" + source + "], start = [" + start + "], end = [" + end + "], dest = [" + dest + "], dstart = [" + dstart + "], dend = [" + dend + "]");
            if (source != null && "@".contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    /**
     * setFilters replaces any filters already on the view. The 400-character check runs before the
     * mention filter.
     */
    public static void limitCommentInput(EditText editText) {
        editText.setFilters(new InputFilter[]{new MaxLengthFilter(400),mentionFilter});
    }

    /**
     * Also replaces the existing filters, so calling it after limitCommentInput drops the mention
     * filter.
     */
    public static void limitInputLength(EditText editText,int length){
        editText.setFilters(new InputFilter[]{new MaxLengthFilter(length)});
    }

    /**
     * True when the lowercased AppConstants.deviceModel contains either of the two literals.
     */
    public static boolean isVivoOrOppo(){
        String model = AppConstants.deviceModel.toLowerCase();
        return model.contains("vivo") || model.contains("oppo");
    }

    /**
     * Sends the user to Login when no auth data is cached. Login, WelcomeActivity and WebActivity
     * are exempt, so they can open without credentials and Login does not redirect to itself. The
     * current activity is finished before Login starts, so Back does not return to it.
     */
    public static void redirectToLoginIfNeeded(Activity activity){
        if (JoyoApp.authCache == null &&
                !(activity instanceof Login) &&
                !(activity instanceof WelcomeActivity) &&
                !(activity instanceof WebActivity)) {
            activity.finish();
            activity.startActivity(new Intent(activity, Login.class));
        }
    }

    /**
     * Builds a JsonObject shaped like a feed item for an upload task: counters start at zero, and
     * both main_mv_urls and main_origin_mv_urls hold the task's file URI. So getFirstUrl returns
     * that URI whichever list pickMvUrl selects. The thumbnail URL goes into both
     * cover_thumbnail_urls and local_thumbnail. Returns null for a null task.
     */
    public static JsonObject uploadTaskToJson(VideoUploader.Task task){
        if (task == null) return null;
        JsonObject json = new JsonObject();
        json.put("upload_state",task.getState().name());
        json.put("user_id",JoyoApp.userId);
        json.put("video_id",task.getVideoId());
        json.put("task_id",task.getTaskId());
        json.put("featured",false);
        json.put("video_caption",task.getTitle());
        json.put("like_count",0L);
        json.put("comment_count",0L);
        json.put("following",0L);
        json.put("liked",0L);
        // user_sid is copied from the cached user when there is one; otherwise the key is left out
        // and an error is logged.
        if (JoyoApp.userCache!=null) json.put("user_sid",JoyoApp.userCache.getString("user_sid", null));
        else Log.e("Tools", "uploadTaskToJsonObject: JoyoApp.USER  is null " );
        JsonArray mainMVUrls = new JsonArray();
        JsonObject uri = new JsonObject();
        uri.put("url",task.getFileUri());
        mainMVUrls.add(uri);
        json.put("main_mv_urls",mainMVUrls);
        JsonArray mainOriginMVUrls = new JsonArray();
        JsonObject originUri = new JsonObject();
        originUri.put("url",task.getFileUri());
        mainOriginMVUrls.add(originUri);
        json.put("main_origin_mv_urls",mainOriginMVUrls);
        JsonArray thumbnailUrls = new JsonArray();
        JsonObject thumbnailUri = new JsonObject();
        thumbnailUri.put("url",task.getThumbnailUrl());
        thumbnailUrls.add(thumbnailUri);
        json.put("cover_thumbnail_urls",thumbnailUrls);
        json.put("local_thumbnail",task.getThumbnailUrl());
        JsonArray userHeadUrls = new JsonArray();
        JsonObject userHeadUri = new JsonObject();
        // Any failure reading the cached user's first head URL, including a null userCache, is
        // logged and leaves an empty object in headurls.
        try {
            userHeadUri.put("url",JoyoApp.userCache.getJsonArray("headurls").getJsonObjectAt(0).getString("url", null));
        } catch (Exception e) {
            Log.e("Tools", "uploadTaskToJsonObject: ", e);
        }
        userHeadUrls.add(userHeadUri);
        json.put("headurls",userHeadUrls);
        // The music entry carries only name and artist.
        JsonObject musicJson = new JsonObject();
        musicJson.put("name",task.getMusicName());
        musicJson.put("artist",task.getArtist());
        JsonArray musicUrls = new JsonArray();
        JsonObject musicUri = new JsonObject();
        musicUri.put("url",task.getCoverUrl());
        musicUrls.add(musicUri);
        json.put("music",musicJson);
        return json;
    }
    /**
     * Copies the player statistics fields into a JsonObject and returns its string form. A null
     * argument yields the string form of an object with no fields.
     */
    public static String playerStatsToJson(PlayerStats playerStats){
        JsonObject json = new JsonObject();
        if (playerStats!=null){
            json.put("audioBufferByteLength",playerStats.audioBufferByteLength);
            json.put("audioBufferTimeLength",playerStats.audioBufferTimeLength);
            json.put("audioTotalDataSize",playerStats.audioTotalDataSize);
            json.put("videoBufferByteLength",playerStats.videoBufferByteLength);
            json.put("videoBufferTimeLength",playerStats.videoBufferTimeLength);
            json.put("videoTotalDataSize",playerStats.videoTotalDataSize);
            json.put("totalDataSize",playerStats.totalDataSize);
            json.put("audioDelay",playerStats.audioDelay);
            json.put("videoDelayRecv",playerStats.videoDelayRecv);
            json.put("videoDelayBefDec",playerStats.videoDelayBefDec);
            json.put("videoDelayAftDec",playerStats.videoDelayAftDec);
            json.put("videoDelayRender",playerStats.videoDelayRender);
            json.put("firstScreenTimeTotal",playerStats.firstScreenTimeTotal);
            json.put("firstScreenTimeDnsAnalyze",playerStats.firstScreenTimeDnsAnalyze);
            json.put("firstScreenTimeHttpConnect",playerStats.firstScreenTimeHttpConnect);
            json.put("firstScreenTimeInputOpen",playerStats.firstScreenTimeInputOpen);
            json.put("firstScreenTimeStreamFind",playerStats.firstScreenTimeStreamFind);
            json.put("firstScreenTimeCodecOpen",playerStats.firstScreenTimeCodecOpen);
            json.put("firstScreenTimePktReceive",playerStats.firstScreenTimePktReceive);
            json.put("firstScreenTimePreDecode",playerStats.firstScreenTimePreDecode);
            json.put("firstScreenTimeDecode",playerStats.firstScreenTimeDecode);
            json.put("firstScreenTimeRender",playerStats.firstScreenTimeRender);
            json.put("firstScreenTimeDroppedDuration",playerStats.firstScreenTimeDroppedDuration);
            json.put("totalDroppedDuration",playerStats.totalDroppedDuration);
            json.put("hostInfo",playerStats.hostInfo);
            json.put("vencInit",playerStats.vencInit);
            json.put("aencInit",playerStats.aencInit);
            json.put("vencDynamic",playerStats.vencDynamic);
            json.put("comment",playerStats.comment);
        }
        return json.toString();
    }

    /**
     * Returns the directory holding copies of the bundled sdk_assets, creating and filling it on
     * first use. Only the directory's existence is checked, so once it exists no copy is attempted
     * again, even if an earlier copy stopped partway. Returns null when the copy throws.
     */
    public static String getSdkAssetDir(){
        File sdkAssetDir = new File(JoyoApp.getInstance().getFilesDir().getAbsolutePath() + "/sdk_assets_new");
        if (!sdkAssetDir.exists()) {
            sdkAssetDir.mkdirs();
            try {
                copyAssetDir(JoyoApp.getInstance().getAssets(), "sdk_assets", sdkAssetDir.getAbsolutePath());
            } catch (IOException e) {
                Log.e("Tools", "getSdkAssetFile: ", e);
                return null;
            }
        }
        return sdkAssetDir.getPath();
    }

    /**
     * Copies the files directly inside assetDirName into dstDirName. Each file is written under a
     * temporary name with a millisecond suffix and renamed to its real name only after its stream
     * is closed, so a partly written file never carries the final name. An open or read failure
     * propagates as IOException once the finally block has closed the streams, and the remaining
     * files are not copied.
     */
    public static void copyAssetDir(AssetManager am, String assetDirName, String dstDirName) throws IOException {
        String[] files = am.list(assetDirName);
        File dstDir = new File(dstDirName);
        if (!dstDir.exists()) {
            if (!dstDir.mkdirs()) {
                throw new IOException("Unable to create SDK assets folder");
            }
        }
        for (String file : files) {
            InputStream is = null;
            FileOutputStream fos = null;
            File dstFile = null;
            String tempFileName = file + "_" + System.currentTimeMillis();
            try {
                is = am.open(assetDirName + "/" + file);
                dstFile = new File(dstDir, tempFileName);
                // The timestamped temporary name almost never exists already; if it does, that
                // asset is skipped.
                if (!dstFile.exists()) {
                    fos = new FileOutputStream(dstFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    //重命名一下，表示文件已经拷贝完毕
                    dstFile.renameTo(new File(dstDir, file));
                }
            } finally {
                try {
                    if (is != null)
                        is.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Shows a toast through the application context, so no activity is needed. len is a Toast
     * duration such as Toast.LENGTH_SHORT.
     */
    public static void showToast(int res,int len){
        Context ctx = JoyoApp.getInstance();
        if (ctx!=null){
            Toast.makeText(ctx, ctx.getText(res), len).show();
        }
    }

    /**
     * Hands the download to the system DownloadManager and returns at once. A notification stays
     * visible during and after the download, and the result is saved to the file path dest, where
     * the media scanner may pick it up. Empty arguments are logged and ignored, and any exception
     * from building or enqueuing the request is logged.
     */
    public static void downloadFile(String downloadUrl, String dest) {
        if (TextUtils.isEmpty(downloadUrl)){
            Log.e("Tools", "download: downloadUrl is null");
            return;
        }
        if (TextUtils.isEmpty(dest)){
            Log.e("Tools", "download: dest is null");
            return;
        }
        try {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(JoyoApp.getInstance().getResources().getString(R.string.KS_DOWNLOAD_TITLE));
            request.allowScanningByMediaScanner();
            request.setDestinationUri(Uri.fromFile(new File(dest)));
            DownloadManager downloadManager = (DownloadManager) JoyoApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception e) {
            Log.e("Tools", "downloadFileWithDownloadManager: ",e);
        }
    }
}
