/*
 * Builds report events from request events and passes them to a background log service. report
 * posts a task to a handler, and that task wraps the request with a freshly built payload
 * (account, app, device, client, location, extra parameters, time zone) and a client timestamp.
 * sendLog then gives the encoded bytes to the bound service client, or binds and starts the
 * service with the bytes in an intent extra. Every per-report value comes from the static config,
 * which must be set before any posted task runs. The device ID and time zone string are cached on
 * first use.
 */
package com.velbeno.gifshow.log;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.client.log.proto.event.client.nano.ClientEvents.RequestEvent;
import com.client.log.proto.stat.nano.Common.AccountInfo;
import com.client.log.proto.stat.nano.Common.ClientInfo;
import com.client.log.proto.stat.nano.Common.DeviceInfo;
import com.client.log.proto.stat.nano.Common.KeyValue;
import com.client.log.proto.stat.nano.Common.LocationInfo;
import com.client.log.proto.stat.nano.Common.TimeZoneInfo;
import com.client.log.proto.stat.nano.Packages.AppInfo;
import com.client.log.proto.stat.nano.Packages.Payload;
import com.client.log.proto.stat.nano.Reports.ReportEvent;
import com.google.protobuf.nano.MessageNano;
import com.velbeno.common.AppContext;
import com.velbeno.common.reflect.ExceptionReporter;
import com.velbeno.common.system.DeviceUtils;
import com.velbeno.gifshow.log.model.LogEvent;
import com.velbeno.gifshow.log.service.LogService;
import com.velbeno.gifshow.log.service.LogServiceClient;
import com.velbeno.gifshow.log.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

public class LogReporter {
        private static final int viewModuleTag = LogResources.Id.tag_log_view_module;
        private static final int contentPackageTag = LogResources.Id.tag_log_content_package;
        private static final int elementTag = LogResources.Id.tag_log_element;
        /**
         * Shared by all instances and read on every report from the handler's thread; it must be
         * non-null by the time a posted report runs.
         */
        public static LogParams config;
        /**
         * Client for the bound log service; while it is null, each log goes through
         * sendLogViaService instead.
         */
        private LogServiceClient logService;
        private Context context;
        private Handler handler;
        private ServiceConnection serviceConnection;
        private String sessionKey;
        /**
         * Both caches are filled on first use; an empty value triggers a new lookup on the next
         * payload.
         */
        private String deviceId;
        private String timeZone;

        /**
         * Converts the map to key-value messages in the map's iteration order; null or empty input
         * yields an empty array rather than null, so the payload's extra parameters are never
         * null.
         */
        private static KeyValue[] toKeyValues(Map<String, String> params) {
                List keyValues = new ArrayList();
                if(params != null && !params.isEmpty()) {
                        Iterator iterator = params.entrySet().iterator();

                        while(iterator.hasNext()) {
                                Entry entry = (Entry)iterator.next();
                                KeyValue keyValue = new KeyValue();
                                keyValue.key = (String)entry.getKey();
                                keyValue.value = (String)entry.getValue();
                                keyValues.add(keyValue);
                        }
                }

                return (KeyValue[])keyValues.toArray(new KeyValue[0]);
        }

        private void sendLog(ReportEvent event, boolean sessionEnd) {
                // Debug builds send even when config disables logging.
                if(!config.isEnabled() && !AppContext.DEBUG) {
                        return ;
                }

                // A null session key is sent as an empty string; buildAppInfo applies the same
                // rule to its own copy.
                event.sessionKey = config.getSessionKey() == null?"":config.getSessionKey();
                // Falls back to starting the service when there is no bound client or it fails.
                if(this.logService != null) {
                        try {
                                // The session-end flag is passed only on this path; the
                                // service-start fallback sends just the event bytes.
                                this.logService.addLog(sessionEnd, MessageNano.toByteArray(event));
                        } catch (Exception exception) {
                                this.sendLogViaService(event);
                        }
                } else {
                        this.sendLogViaService(event);
                }

        }

        private void sendLogViaService(ReportEvent event) {
                try {
                        // Binding requests a connection through serviceConnection, while
                        // startService carries this event in the "log" extra, so this event does
                        // not depend on the bind completing.
                        Intent bindIntent = new Intent(this.context, LogService.class);
                        this.context.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                        Intent serviceIntent = new Intent(this.context, LogService.class);
                        serviceIntent.putExtra("log", MessageNano.toByteArray(event));
                        this.context.startService(serviceIntent);
                } catch (Exception e) {
                        // Reports the failure through Bugly, looked up by reflection.
                        ExceptionReporter.callStaticMethod("com.velbeno.bugly.Bugly", "postCatchedException", new Object[]{e});
                        // Outside debug builds the failure is swallowed and the event is dropped;
                        // debug builds log the event and rethrow.
                        if (AppContext.DEBUG) {
                                Log.d("logCrash", event.toString());
                                throw e;
                        }
                }

        }

        private AccountInfo buildAccountInfo() {
                AccountInfo account = new AccountInfo();
                // A null uid becomes 0; userId is copied as is, null included.
                account.uid = config.getUid() == null?0L:config.getUid().longValue();
                account.userId = config.getUserId();
                return account;
        }

        private DeviceInfo buildDeviceInfo() {
                DeviceInfo deviceInfo = new DeviceInfo();
                // API level as text, e.g. SDK_INT 28 gives "28"; the model joins manufacturer and
                // model, so M and N give "M(N)".
                deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
                deviceInfo.model = Build.MANUFACTURER + "(" + Build.MODEL + ")";
                return deviceInfo;
        }

        private AppInfo buildAppInfo() {
                AppInfo appInfo = new AppInfo();
                appInfo.channel = config.getChannel();
                appInfo.networkType = config.getNetworkType();
                appInfo.versionName = config.getVersionName();
                // Language code of the default locale at the time the payload is built, e.g. "en".
                appInfo.language = Locale.getDefault().getLanguage();
                appInfo.versionCode = config.getVersionCode();
                appInfo.appId = config.getAppId();
                appInfo.sessionKey = config.getSessionKey() == null?"":config.getSessionKey();
                return appInfo;
        }

        private LocationInfo buildLocationInfo() {
                LocationInfo locationInfo = new LocationInfo();
                LogEvent location = config.getLocation();
                String addressCode;
                // With no location, the LocationInfo is returned without any field set; otherwise
                // each string maps null to empty and the coordinates are copied as is.
                if(location != null) {
                        locationInfo.county = location.county == null?"":location.county;
                        locationInfo.province = location.province == null?"":location.province;
                        locationInfo.latitude = location.latitude;
                        locationInfo.longitude = location.longitude;
                        locationInfo.city = location.city == null?"":location.city;
                        addressCode = location.street;
                        locationInfo.street = addressCode == null?"":addressCode;
                        addressCode = location.country;
                        locationInfo.country = addressCode == null?"":addressCode;
                }

                return locationInfo;
        }

        private TimeZoneInfo buildTimeZoneInfo() {
                TimeZoneInfo timeZoneInfo = new TimeZoneInfo();
                Long categoryId = config.getCategoryId();
                if(categoryId != null) {
                        // A category ID marks the section with type 1; without one, neither
                        // category field is set.
                        timeZoneInfo.categoryType = 1;
                        timeZoneInfo.categoryId = categoryId;
                }

                if(TextUtils.isEmpty(this.timeZone)) {
                        TimeZone zone = TimeZone.getDefault();
                        // getDisplayName(false, 0) is the short standard-time name, which is
                        // joined to the zone ID, e.g. "PST America/Los_Angeles"; it is computed
                        // once, so a later change of the default zone is not picked up.
                        this.timeZone = zone.getDisplayName(false, 0) + " " + zone.getID();
                }

                timeZoneInfo.timeZone = this.timeZone;
                return timeZoneInfo;
        }

        private ClientInfo buildClientInfo() {
                ClientInfo clientInfo = new ClientInfo();
                clientInfo.extraInfo = "";
                // The network type here comes from the current context, while AppInfo takes its
                // network type from config.
                clientInfo.networkType = NetworkUtils.getNetworkType(this.context);
                if(TextUtils.isEmpty(this.deviceId)) {
                        // The device ID is looked up on the first payload and reused afterwards.
                        this.deviceId = DeviceUtils.getDeviceId(this.context);
                }

                clientInfo.deviceId = this.deviceId;
                return clientInfo;
        }

        @NonNull
        private Payload buildPayload() {
                // Every call builds new section objects; only the device ID and the time zone text
                // are reused across calls.
                Payload ret = new Payload();
                ret.account = this.buildAccountInfo();
                ret.app = this.buildAppInfo();
                ret.device = this.buildDeviceInfo();
                ret.client = this.buildClientInfo();
                ret.location = this.buildLocationInfo();
                ret.extraParams = toKeyValues(config.getExtraParams());
                ret.timeZone = this.buildTimeZoneInfo();
                return ret;
        }

        public void report(RequestEvent message) {
                // A plain report that does not mark the end of a session.
                this.report(message, false);
        }

        public void report(final RequestEvent message, final boolean sessionEnd) {
                // The payload and timestamp are built when the task runs on the handler's thread,
                // not at the call, so the timestamp reflects when the task ran.
                this.handler.post(new Runnable() {
                        public void run() {
                                ReportEvent logEvent = new ReportEvent();
                                logEvent.requestEvent = message;
                                logEvent.payload = LogReporter.this.buildPayload();
                                logEvent.clientTimestamp = System.currentTimeMillis();
                                LogReporter.this.sendLog(logEvent, sessionEnd);
                        }
                });
        }
}
