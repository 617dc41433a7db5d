package sg.zennetra;

import android.app.Application;
import android.graphics.Typeface;
import android.os.SystemClock;

import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lib.cache.ExpiringKeyValueStore;
import com.lib.cache.KeyValueStore;
import com.lib.json.Json;
import com.lib.json.JsonObject;
import com.velbeno.router.Router;
import com.velbeno.router.RouteType;
import com.velbeno.router.interceptor.RouteInterceptor;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.EnumSet;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import sg.zennetra.api.CookieParamsProvider;
import sg.zennetra.api.KwaiApiService;
import sg.zennetra.api.KwaiHttpsService;
import sg.zennetra.util.Tools;
import sg.zennetra.api.VideoUploader;

/**
 * The Application: holds the app-wide singletons (preference store, API services, video proxy
 * cache, typefaces, analytics), the signed-in user's state and the start-up timing marks.
 */
public class JoyoApp extends Application {
    private static JoyoApp instance;
    private static KeyValueStore preferences;
    private static KwaiApiService apiService;
    private static KwaiHttpsService httpsService;
    private static HttpProxyCacheServer proxyCache;
    private static FirebaseAnalytics firebaseAnalytics;
    /** SystemClock.elapsedRealtime() when onCreate started; getElapsedTime() counts from it. */
    private static long appStartMark;

    /** Signed-in user's id; 0 when signed out. */
    public static long userId;
    /** The sign-in response (pref "auth"); null when signed out. */
    public static JsonObject authCache;
    /** The signed-in user's own profile (pref "user"); null until loaded. */
    public static JsonObject userCache;
    /** Start-up timing marks (ms since app start) reported by EventReporter.reportAppShowTime. */
    public static long lastEditMillis, lastExportMillis, lastResumeMillis, lastCameraMillis,
            lastPlaybackMillis, lastUploadMillis, appCreateDurationMs;
    /** Pending deep-link URI from a deferred app link; Home opens and clears it. */
    public static String lastSessionToken;

    /**
     * Sets the instance and the store, loads the constants, restores the signed-in state from the store and
     * starts the libraries the screens use.
     */
    @Override
    public void onCreate() {
        appStartMark = SystemClock.elapsedRealtime();
        super.onCreate();
        instance = this;
        preferences = new ExpiringKeyValueStore(this, "joyo");
        AppConstants.initConstants(this);
        authCache = getPreferences().getJsonObject("auth");
        if (authCache != null && authCache.isEmpty()) {
            authCache = null;
        }
        userId = authCache == null ? 0 : authCache.getLongOrZero("userId");
        userCache = getPreferences().getJsonObject("user");
        Fresco.initialize(this);
        FacebookSdk.sdkInitialize(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Calls end in doOnError(...).subscribe(): the screens handle the error there, and what
        // still reaches RxJava's hook is only logged.
        RxJavaPlugins.setErrorHandler(e -> Tools.logWarn("JoyoApp", "rx error " + e));
        appCreateDurationMs = getElapsedTime();
    }

    public static JoyoApp getInstance() {
        return instance;
    }

    /** The one persistent key-value store (set up in onCreate, before AppConstants loads). */
    public static KeyValueStore getPreferences() {
        return preferences;
    }

    /** Milliseconds since the app started. */
    public static long getElapsedTime() {
        return SystemClock.elapsedRealtime() - appStartMark;
    }

    public static synchronized KwaiApiService getApiService() {
        if (apiService == null) {
            apiService = buildRetrofit().create(KwaiApiService.class);
        }
        return apiService;
    }

    /** The passport service; it reaches the same api_server as getApiService(). */
    public static synchronized KwaiHttpsService getHttpsService() {
        if (httpsService == null) {
            httpsService = buildRetrofit().create(KwaiHttpsService.class);
        }
        return httpsService;
    }

    /**
     * Retrofit on AppConstants.apiServer: every request carries the common params in its query and
     * goes through RouteInterceptor (API host routed by a Router; failures reach the caller as
     * RetrofitException); calls run on Schedulers.io() and deliver on the main thread; bodies are
     * read with com.lib.json.
     */
    private static Retrofit buildRetrofit() {
        String baseUrl = AppConstants.apiServer.endsWith("/") ? AppConstants.apiServer : AppConstants.apiServer + "/";
        final Router router = new Router(Collections.singletonMap(RouteType.API,
                Collections.singletonList(HttpUrl.get(baseUrl).host())), EnumSet.noneOf(RouteType.class));
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    HttpUrl url = request.url();
                    String common = CookieParamsProvider.buildCookie(RouteType.API, true);
                    String query = url.encodedQuery();
                    url = url.newBuilder().encodedQuery(query == null ? common : query + "&" + common).build();
                    return chain.proceed(request.newBuilder().url(url).build());
                })
                .addInterceptor(new RouteInterceptor(() -> router))
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(new MainThreadCallAdapterFactory())
                .addConverterFactory(new LibJsonConverterFactory())
                .build();
    }

    /** Wraps RxJava2CallAdapterFactory: subscribes on Schedulers.io(), observes on the main thread. */
    private static class MainThreadCallAdapterFactory extends CallAdapter.Factory {
        private final RxJava2CallAdapterFactory rx = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            final CallAdapter<Object, Object> adapter = (CallAdapter<Object, Object>) rx.get(returnType, annotations, retrofit);
            if (adapter == null) {
                return null;
            }
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return adapter.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    return ((Observable<?>) adapter.adapt(call)).observeOn(AndroidSchedulers.mainThread());
                }
            };
        }
    }

    /** Responses are parsed with Json.parse; request parts (String, long) are sent as plain text. */
    private static class LibJsonConverterFactory extends Converter.Factory {
        private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return (Converter<ResponseBody, Object>) body -> {
                try {
                    return Json.parse(body.string());
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    body.close();
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                Annotation[] methodAnnotations, Retrofit retrofit) {
            return (Converter<Object, RequestBody>) value -> RequestBody.create(TEXT, String.valueOf(value));
        }
    }

    /** The one video proxy cache; it stores into "video-cache" under the cache dir, as CacheDirs names. */
    public static synchronized HttpProxyCacheServer getProxyCache() {
        if (proxyCache == null) {
            proxyCache = new HttpProxyCacheServer(instance);
        }
        return proxyCache;
    }

    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /**
     * Logout: forgets the signed-in user, removes the auth record and the tokens kept at login, and
     * drops the user's upload tasks (VideoUploader.logout).
     */
    public static void clearUserData() {
        userId = 0;
        authCache = null;
        userCache = null;
        KeyValueStore store = getPreferences();
        for (String key : new String[]{"auth", "user", "facebook_token", "facebook_publish", "line_token"}) {
            store.remove(key);
        }
        VideoUploader.getInstance().logout();
    }

    /** The signed-in user's e-mail from the auth record or profile, or "" when neither holds one. */
    public static String getEmail() {
        String email = authCache == null ? "" : authCache.getStringOrEmpty("email");
        if (email.isEmpty() && userCache != null) {
            email = userCache.getStringOrEmpty("email");
        }
        return email;
    }
}
