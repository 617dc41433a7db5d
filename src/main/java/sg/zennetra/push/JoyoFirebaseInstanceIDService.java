/*
 * Registers this device's Firebase push token with the app's server and with AppsFlyer, and
 * applies the settings the server sends back. A token refresh from Firebase and a call to
 * registerPush for a logged-in user both end in sendRegistrationToServer, which fires the API call
 * and handles the reply in a consumer. A reply with result 1 overwrites the prefetch values kept
 * in preferences and mirrored in static AppConstants fields, and sets Facebook and Twitter share
 * visibility in SnsManager. Any reply carrying an upgrade object has it stored in preferences.
 */
package sg.zennetra.push;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.SnsManager;
import sg.zennetra.util.Tools;

public class JoyoFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Tools.logWarn("PUSH", "Refreshed token: " + refreshedToken);
        // The server registration runs first; the AppsFlyer call sits in its own try, so a failure
        // there is only printed and never escapes the callback.
        if (FirebaseInstanceId.getInstance() != null) {
            //注册push token
            sendRegistrationToServer(refreshedToken);
            try {
                //上报AF的token
                AppsFlyerLib.getInstance().updateServerUninstallToken(this.getApplicationContext(), refreshedToken);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Static so registerPush can reuse it; the consumer runs through doOnNext on each reply the
     * API observable emits, and subscribe starts the request.
     */
    public static void sendRegistrationToServer(String refreshedToken) {
        Tools.logWarn("PUSH", "sendRegistrationToServer token: " + refreshedToken);
        Consumer<JsonObject> consumer = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("UUU", "resp: " + jsonObject.toString());
                try {
                    // Only a reply with result 1 changes prefetch values and share visibility; the
                    // upgrade step below sits outside this check and runs for other results too,
                    // but an exception anywhere in the try skips every remaining step.
                    if (jsonObject.getInt("result") == 1) {
                        boolean facebook = jsonObject.getBoolean("fb_social_share");
                        boolean twitter = jsonObject.getBoolean("twitter_social_share");
                        int prefetch_start_percent = jsonObject.getInt("prefetch_start_percent");
                        int prefetch_total_size = jsonObject.getInt("prefetch_total_size");
                        int prefetch_speed = jsonObject.getInt("prefetch_speed");
                        int prefetch_quick_percent = jsonObject.getInt("prefetch_quick_percent");
                        int prefetch_quick_speed = jsonObject.getInt("prefetch_quick_speed");

                        // Each prefetch value is saved and copied into AppConstants only when
                        // positive, so a 0 keeps the previous setting: prefetch_start_percent 0
                        // leaves AppConstants.prefetchStartPercent as it was, while 75 stores 75
                        // and reads it back; the default 60 matters only if the read finds no
                        // stored value.
                        if (prefetch_start_percent > 0) {
                            JoyoApp.getPreferences().putInt("prefetch_start_percent",
                                    prefetch_start_percent);
                            AppConstants.prefetchStartPercent = JoyoApp.getPreferences()
                                    .getInt("prefetch_start_percent", 60);
                        }

                        if (prefetch_total_size > 0) {
                            JoyoApp.getPreferences().putInt("prefetch_total_size",
                                    prefetch_total_size);
                            AppConstants.prefetchTotalSize = JoyoApp.getPreferences()
                                    .getInt("prefetch_total_size", 655360);
                        }

                        if (prefetch_quick_percent > 0) {
                            JoyoApp.getPreferences().putInt("prefetch_quick_percent",
                                    prefetch_quick_percent);
                            AppConstants.prefetchQuickPercent = JoyoApp.getPreferences()
                                    .getInt("prefetch_quick_percent", 30);
                        }

                        if (prefetch_quick_speed > 0) {
                            JoyoApp.getPreferences().putInt("prefetch_quick_speed", prefetch_quick_speed);
                            AppConstants.prefetchQuickSpeed = JoyoApp.getPreferences()
                                    .getInt("prefetch_quick_speed", 500);
                        }

                        if (prefetch_speed > 0) {
                            JoyoApp.getPreferences().putInt("prefetch_speed", prefetch_speed);
                            AppConstants.prefetchSpeed = JoyoApp.getPreferences()
                                    .getInt("prefetch_speed", 300);
                        }

                        Tools.logWarn("PUSH", "accept() called with: facebook = [" + facebook +
                                "]" + "+ twitter = [" + twitter + "]");
                        Tools.logWarn("UUU", "prefetch " + AppConstants.prefetchStartPercent
                                + "% " + AppConstants.prefetchTotalSize + "kb "
                                + AppConstants.prefetchSpeed + " kb/s");
                        Tools.logWarn("UUU", "prefetch quick "
                                + AppConstants.prefetchQuickPercent + "% "
                                + AppConstants.prefetchQuickSpeed + "kb/s");
                        // Share buttons follow the two flags read from this same reply.
                        SnsManager.getInstance().getItem(SnsManager.SnsType.Facebook).setVisible(facebook);
                        SnsManager.getInstance().getItem(SnsManager.SnsType.Twitter).setVisible(twitter);
                    }

                    //版本升级检查
                    JsonObject upgradeInfo = jsonObject.getJsonObject("upgrade");
                    // Only a present upgrade object replaces the stored upgrade_info; a reply
                    // without one leaves the earlier value in place.
                    if (upgradeInfo != null) {
                        JoyoApp.getPreferences().putJsonObject("upgrade_info", upgradeInfo);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        };

        JoyoApp.getApiService().registerPushToken(refreshedToken).doOnNext(consumer).subscribe();
    }

    /**
     * 推送注册
     */
    public static void registerPush() {
        // Does nothing unless a user is logged in (userId above 0); any exception from Firebase or
        // from setting up the request is printed and swallowed.
        if (JoyoApp.userId > 0) {
            try {
                FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
                if (instance != null) {
                    String token = instance.getToken();
                    Tools.logWarn("PUSH", "registerPush token " + token);
                    // With a token, registration goes to the server and is tracked; with an empty
                    // one, the failure is tracked and both share items are made visible, since no
                    // server reply will set them.
                    if (!TextUtils.isEmpty(token)) {
                        sendRegistrationToServer(token);
                        //tracking
                        Tools.logEvent("register-gcm-token", null);
                    } else {
                        //失败上报
                        Tools.logEvent("no-gcm-token", null);
                        SnsManager.getInstance().getItem(SnsManager.SnsType.Facebook).setVisible(true);
                        SnsManager.getInstance().getItem(SnsManager.SnsType.Twitter).setVisible(true);
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
