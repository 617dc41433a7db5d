/*
 * Holds process-wide device, locale, build and server settings in static fields that other code
 * reads directly. Some are read from preferences when the class first loads. Most are filled once
 * by initConstants from the package manager, telephony, locale and time-zone services, so until it
 * runs they keep their defaults. The client id comes from a fallback chain: the system Android id,
 * then an id reconciled between a private preference and two files on external storage, then a
 * newly generated id written to all three. Screen sizes are measured on first request and cached.
 */
package sg.zennetra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velbeno.common.Preconditions;
import com.velbeno.utility.network.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.util.ChannelReader;
import sg.zennetra.util.Tools;

public class AppConstants {
    public static int unusedIntA = 0;
    public static String versionName = "";
    public static int versionCode = 0;
    public static String did = "";
    public static String userAgent = "";
    public static String clientId = "";
    public static String subscriberId = "";
    public static String imei = "";
    public static String unusedStringF = "";
    public static String carrierName = "";
    public static String deviceModel = "";
    public static String osVersion = "";
    public static String defaultZeroJ = "0";
    public static String defaultZeroK = "0";
    public static String networkType = "";
    public static String language = "";
    public static String locale = "";
    public static String country = "";
    public static String timeZone = "";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int gmsVersionCode = 0;
    public static int gmsAvailability = 0;
    public static String[] extraHosts;
    /**
     * These initializers run the first time AppConstants is touched, so the application's
     * preferences must already be available by then. Later changes to these keys are not seen
     * until the class loads again in a new process.
     */
    public static boolean debugMode = JoyoApp.getPreferences().getBoolean("debug", false);
    public static boolean debugEnv = JoyoApp.getPreferences().getBoolean("debug_env", false);
    public static boolean enabledD = true;
    public static boolean experimentFlag = false;
    public static boolean texturePlayer = JoyoApp.getPreferences().getBoolean("texture_player", true);
    public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean forceLowQuality = false;
    public static boolean proxyCacheEnabled = true;
    public static boolean skipWithoutSurface = false;
    public static boolean useLocalCache = false;
    public static String latitude = "0";
    public static String longitude = "0";
    public static String advertisingId = "";
    public static int prefetchSpeed = JoyoApp.getPreferences().getInt("prefetch_speed", 300);
    public static int prefetchQuickPercent = JoyoApp.getPreferences().getInt("prefetch_quick_percent", 30);
    public static int prefetchQuickSpeed = JoyoApp.getPreferences().getInt("prefetch_quick_speed", 500);
    public static int prefetchStartPercent = JoyoApp.getPreferences().getInt("prefetch_start_percent", 60);
    public static int prefetchTotalSize = JoyoApp.getPreferences().getInt("prefetch_total_size", 640 * 1024);
    public static int cdnServer = JoyoApp.getPreferences().getInt("cdn_server", 0);
    public static String apiServer = JoyoApp.getPreferences().getString("api_server", "http://api.example");
    /**
     * Chosen once from debugEnv at class load, so every URL derived below stays on the same
     * environment for the life of the process.
     */
    public static final String instagramCallbackUrl = debugEnv ? "http://" + "passport-test.example" + "/pass/joyo/sns/3rd/callback/ins" : "https://passport.example/pass/joyo/sns/3rd/callback/ins";
    public static final String passportUrl = debugEnv ? "http://" + "passport-test.example/" : "https://passport.example";
    public static final String webBaseUrl = debugEnv ? ("http://" + "web-test.example") : "http://web.example";
    public static final String findPeopleUrl = webBaseUrl + "/app/findpeople";
    public static final String fansUrl = webBaseUrl + "/app/fans";
    public static final String followingUrl = webBaseUrl + "/app/following";
    public static final String feedbackUrl = webBaseUrl + "/app/feedback";

    /**
     * Five placeholders, filled in this order: an integer id, an integer user id, a string fr
     * value, a string version and an integer oid. The format arguments must match these types.
     */
    public static final String shareUrlFormat = webBaseUrl + "/%d?user_id=%d&fr=%s&ver=%s&oid=%d";
    /**
     * Backup copies of the client id, kept outside app storage so resolveAndroidId can read them
     * back even when the preference is empty.
     */
    private static final File sdDidFile = new File(Environment.getExternalStorageDirectory(), "joyo/.joyo_did");
    private static final File didFile = new File(Environment.getExternalStorageDirectory(), ".joyo_did");
    /**
     * Anchored at both ends, so find() acts as a full match: exactly 16 hex digits in either case.
     */
    private static final Pattern androidIdPattern = Pattern.compile("^[0-9a-fA-F]{16}$");

    /**
     * Any code not listed, such as 0 to 3 or 11, yields "default".
     */
    public static final String getSourceTag(int i) {
        switch (i) {
            case 4:
                return "wow";
            case 5:
                return "myprofile-post";
            case 6:
                return "follow";
            case 7:
                return "explore";
            case 8:
                return "myprofile-liked";
            case 9:
                return "profile-post";
            case 10:
                return "profile-liked";
            case 100:
                return "music-popular";
            case 101:
                return "music-recent";
            case 102:
                return "tag-popular";
            case 103:
                return "tag-recent";
            default:
                return "default";
        }
    }

    public static void initConstants(Context context) {
        // One outer try wraps every step. An exception outside the inner guarded blocks, for
        // example from getPackageInfo or the client id chain, stops the rest and leaves the later
        // fields at their defaults.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            did = ChannelReader.readChannel(context);
            // Needs versionName and versionCode set just above: version 1.2 with code 12 gives a
            // user agent ending in "/1.2-12".
            userAgent = String.format("joyo-android/%s-%s", versionName, versionCode);
            clientId = buildClientId();

            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
            networkType = DeviceUtils.getNetworkType(context);
            Tools.logWarn("CONSTS", "NET=" + networkType);

            // Locale and language both start as the device language, and the SIM or network
            // country only extends locale. With language en and SIM country sg, locale becomes
            // en_SG and country becomes sg. With no SIM country, locale stays en and country falls
            // back to the lowercased device locale country. If that is empty too, country is th in
            // debug mode and us otherwise.
            String lang = Locale.getDefault().getLanguage();
            String country = getSimCountry(context);
            AppConstants.locale = lang;
            AppConstants.language = lang;
            if (!TextUtils.isEmpty(country)) {
                AppConstants.locale += "_" + country.toUpperCase();
            } else {
                country = Locale.getDefault().getCountry();
            }
            if (!TextUtils.isEmpty(country)) {
                AppConstants.country = country.toLowerCase();
            } else {
                AppConstants.country = debugMode ? "th" : "us";
            }
            // Only language is rewritten from in to id; locale keeps the in prefix, as in in_ID.
            if (TextUtils.equals(AppConstants.language, "in")) {
                AppConstants.language = "id";
            }
            if (debugMode) {
            }
            osVersion = Build.VERSION.RELEASE;
            Tools.logWarn("CONSTS", "country " + AppConstants.country);
            TimeZone tz = TimeZone.getDefault();
            // getRawOffset leaves out daylight saving, and the conversion truncates toward zero.
            // So 28800000 ms gives GMT+8, -18000000 ms gives GMT-5 with the minus coming from the
            // number, zero gives GMT0, and a +5:30 zone gives GMT+5.
            long offset = TimeUnit.HOURS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS);
            timeZone = (offset > 0 ? "GMT+" : "GMT") + offset;
            Tools.logWarn("CONSTS", "TIME_ZONE=" + timeZone + " offset=" + offset);

            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each telephony read has its own catch, so a failure leaves only that field unchanged
            // and the later steps still run.
            try {
                if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    carrierName = mTelephonyMgr.getSimOperatorName() == null ? "" : mTelephonyMgr.getSimOperatorName();
                } else {
                    carrierName = mTelephonyMgr.getNetworkOperatorName();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                subscriberId = mTelephonyMgr.getSubscriberId();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                imei = getImei();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This is the Play services version constant built into the client library, not
                // the installed one. The installed version comes from the package lookup below,
                // which throws and leaves gmsVersionCode at 0 when the package is absent.
                gmsAvailability = com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                PackageInfo gsmPkgInfo = pm.getPackageInfo("com.google.android.gms", 0);
                gmsVersionCode = gsmPkgInfo.versionCode;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a lowercase two-letter country from the SIM or, on non-CDMA phones, from the
     * registered network. Returns null when neither gives two letters or a telephony call throws.
     */
    public static String getSimCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Uses getImei on API 26 and later and getDeviceId before that. Any exception, including a
     * missing permission, yields an empty string.
     */
    public static String getImei() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) JoyoApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return telephonyManager.getImei();
            }
            return telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Tries three sources in order and stops at the first that passes isValidAndroidId: the system
     * Android id, the id from resolveAndroidId, then a freshly generated one. Only a generated id
     * is saved to the preference and both files here; resolveAndroidId does its own rewriting. For
     * example, 0123456789abcdef becomes ANDROID_0123456789abcdef.
     */
    public static String buildClientId() {
        String androidId = normalizeAndroidId(getAndroidId());
        if (!isValidAndroidId(androidId)) {
            androidId = normalizeAndroidId(resolveAndroidId());
            if (!isValidAndroidId(androidId)) {
                androidId = normalizeAndroidId(generateAndroidId());
                if (androidId != null) {
                    saveAndroidId(androidId);
                    writeFileAsync(sdDidFile, androidId);
                    writeFileAsync(didFile, androidId);
                }
            }
        }
        return "ANDROID_" + androidId;
    }

    /**
     * Null or empty maps to null. Input holding a newline throws instead of being cleaned, and
     * during initConstants that lands in its outer catch. Values read from files never reach that
     * case, because readStream drops line breaks.
     */
    private static String normalizeAndroidId(String anId) {
        if (TextUtils.isEmpty(anId)) {
            return null;
        }
        if (anId.indexOf(10) == -1) {
            return anId.trim().replace("\n", "");
        }
        throw new RuntimeException("wrong android id = " + anId);
    }

    @SuppressLint({"HardwareIds"})
    public static String getAndroidId() {
        try {
            // Returns null on any Throwable, so buildClientId moves on to the stored id.
            return Settings.Secure.getString(JoyoApp.getInstance().getContentResolver(), "android_id");
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    // Reconciles the id kept in the preferences and in the two backup files.
    private static String resolveAndroidId() {
        SharedPreferences share = JoyoApp.getInstance().getSharedPreferences("joyo", Context.MODE_PRIVATE);
        String anId = share.getString("android_id", null);
        String anId2 = readFile(sdDidFile);
        String anId3 = readFile(didFile);
        // Call the preference A, sdDidFile B and didFile C. If A is set and equals both files,
        // nothing is written. If A matches only one file, A is copied to the other. Otherwise, two
        // agreeing files win and are copied into the preference. A lone nonempty source is copied
        // to the rest, with B preferred over C when A is empty. A set A that matches neither file
        // overwrites both. Example: A empty, B x and C y returns x, saves it and writes it to
        // didFile.
        if (TextUtils.isEmpty(anId) || !anId.equals(anId2) || !anId.equals(anId3)) {
            if (TextUtils.isEmpty(anId) || !anId.equals(anId2)) {
                if (TextUtils.isEmpty(anId) || !anId.equals(anId3)) {
                    if (!TextUtils.isEmpty(anId2) && anId2.equals(anId3)) {
                        saveAndroidId(anId2);
                        anId = anId2;
                    } else if (TextUtils.isEmpty(anId)) {
                        if (TextUtils.isEmpty(anId2)) {
                            if (TextUtils.isEmpty(anId3)) {
                                anId = null;
                            } else {
                                saveAndroidId(anId3);
                                writeFileAsync(sdDidFile, anId3);
                                anId = anId3;
                            }
                        } else {
                            saveAndroidId(anId2);
                            writeFileAsync(didFile, anId2);
                            anId = anId2;
                        }
                    } else {
                        writeFileAsync(sdDidFile, anId);
                        writeFileAsync(didFile, anId);
                    }
                } else {
                    writeFileAsync(sdDidFile, anId);
                }
            } else {
                writeFileAsync(didFile, anId);
            }
        }
        // May return null or a value that fails the pattern; buildClientId checks the result.
        return anId;
    }

    private static String generateAndroidId() {
        try {
            // Zero-pads to at least 16 lowercase hex digits. Any Throwable yields null, and then
            // buildClientId saves nothing.
            return String.format(Locale.US, "%016x", Preconditions.generateId());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private static boolean isValidAndroidId(String anId) {
        return !TextUtils.isEmpty(anId) && androidIdPattern.matcher(anId).find();
    }

    private static void saveAndroidId(String anId) {
        // apply() commits in the background, so the new value is visible in memory at once but may
        // not be on disk yet.
        JoyoApp.getInstance().getSharedPreferences("joyo", Context.MODE_PRIVATE).edit().putString("android_id", anId).apply();
    }

    private static void writeFileAsync(final File file, final String content) {
        // Runs on the shared thread pool without waiting. The two writes of a pair may finish in
        // either order, and a read soon after may still see the old content.
        AsyncTask<Void, Void, Void> writeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                writeFile(file, content);
                return null;
            }
        };
        writeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Replaces the file's content using the platform default encoding. The parent directory is not
     * created here; when it is absent, the open fails and the error is only printed.
     */
    public static void writeFile(File file, String content) {
        try {
            Tools.logWarn("CONSTS", "write file: " + file.getAbsolutePath());
            FileOutputStream os = new FileOutputStream(file);
            os.write(content.getBytes());
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins lines with their terminators removed, so lines ab and cd come back as abcd. An
     * IOException midway returns what was read so far. The stream is left open, and readFile
     * closes it.
     */
    public static String readStream(InputStream is) {
        InputStreamReader input = null;
        try {
            input = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader buffreader = new BufferedReader(input);
        String line = "";
        StringBuilder result = new StringBuilder("");
        try {
            while ((line = buffreader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Returns null on any failure, including a missing file. An existing empty file gives an empty
     * string, which callers treat as empty through TextUtils.isEmpty.
     */
    private static String readFile(File file) {
        try {
            String str;
            Tools.logWarn("CONSTS", "read file " + file.getAbsolutePath());
            FileInputStream is = new FileInputStream(file);
            try {
                str = readStream(is);
            } finally {
                is.close();
            }
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getScreenHeight(Context context) {
        // Zero means not yet measured. The first call's value is kept for the process, so a later
        // rotation or resize is not reflected; getScreenWidth follows the same rule.
        if (screenHeight == 0) {
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth == 0) {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static int getGridItemWidth() {
        JoyoApp app = JoyoApp.getInstance();
        int screenWidth = getScreenWidth(app);
        // Three columns separated by four margins. A 1080 px width with a 6 px margin gives (1080
        // - 24) / 3 = 352, and integer division drops any remainder.
        return (screenWidth - (app.getResources().getDimensionPixelSize(R.dimen.image_marigin) * 4)) / 3;
    }
}
