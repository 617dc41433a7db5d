/*
 * Sends OkHttp requests whose host Router.typeOf recognises to a host chosen by the router. It
 * tags each request with the router and route type for SslInterceptorInjector, and turns any
 * failure into a RetrofitException. intercept calls rewriteHost only when a route type is found.
 * proceedAndReport then sends the request and reports failed hosts back to the router.
 */
package com.velbeno.router.interceptor;

import android.text.TextUtils;

import com.velbeno.utility.Supplier;
import com.velbeno.retrofit.utils.RequestTags;
import com.velbeno.retrofit.model.RetrofitException;
import com.velbeno.router.Router;
import com.velbeno.router.RouteType;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RouteInterceptor implements Interceptor {

    private final Supplier<Router> routerSupplier;

    public RouteInterceptor(Supplier<Router> routerSupplier) {
        this.routerSupplier = routerSupplier;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RouteType routeType = Router.typeOf(request.url().host());
        if (routeType != null) {
            request = rewriteHost(request, routeType);
        }
        // Tags are attached even when routeType is null, so later readers of route-type see null
        // for unrouted hosts.
        request = RequestTags.attach(request, "router", routerSupplier.get());
        request = RequestTags.attach(request, "route-type", routeType);
        return proceedAndReport(chain, request, routeType);
    }

    private Request rewriteHost(Request request, RouteType routeType) {
        String specialHost = request.header("X-SPECIAL-HOST");
        // A non-empty X-SPECIAL-HOST header overrides the router's choice of host. The header is
        // removed below, so it is not sent.
        String host = TextUtils.isEmpty(specialHost) ? routerSupplier.get().resolveHost(routeType) : specialHost;
        boolean plainHttp = routerSupplier.get().isPlainHttp(routeType);
        HttpUrl.Builder urlBuilder = request.url().newBuilder().host(host);
        if (plainHttp) {
            urlBuilder.scheme("http");
        }
        return request.newBuilder()
                .headers(request.headers().newBuilder()
                        .removeAll("X-SPECIAL-HOST").build())
                .url(urlBuilder.build())
                .build();
    }

    private Response proceedAndReport(Chain chain, Request request, RouteType routeType) throws IOException {
        try {
            Response response = chain.proceed(request);
            if (!response.isSuccessful()) {
                response.close();
                // Non-2xx responses are closed and turned into an exception such as "503, Service
                // Unavailable". The catch below handles it too, so HTTP errors are reported to the
                // router just like network failures.
                throw new IOException(response.code() + ", " + response.message());
            }
            return response;
        } catch (Exception e) {
            if (routeType != null) {
                routerSupplier.get().reportFailure(routeType, request.url().host());
            }
            throw new RetrofitException(e, request);
        }
    }
}
