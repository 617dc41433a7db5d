/*
 * For HTTPS requests, inserts an SslFactoryInterceptor into the running OkHttp chain right after
 * RetryAndFollowUpInterceptor, reading the chain's interceptors field through
 * ExceptionReporter.getField. The inserted interceptor uses the router and route-type tags set by
 * RouteInterceptor to pick an SSLSocketFactory. It writes that factory into the stream
 * allocation's address before the request goes on. Without those tags, routeType is null and the
 * platform-default TLS factory is chosen.
 */
package com.velbeno.router.interceptor;

import com.velbeno.utility.fields.ExceptionReporter;
import com.velbeno.retrofit.utils.RequestTags;
import com.velbeno.router.Router;
import com.velbeno.router.RouteType;
import com.velbeno.router.ssl.SslFactories;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;
import okhttp3.internal.http.RetryAndFollowUpInterceptor;

public class SslInterceptorInjector implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Router router = RequestTags.get(request, "router");
        RouteType routeType = RequestTags.get(chain.request(), "route-type");
        injectSslInterceptor(chain, request.url(), router, routeType);
        return chain.proceed(chain.request());
    }

    private void injectSslInterceptor(Chain chain, HttpUrl url, Router router, RouteType routeType) {
        if (!url.isHttps()) {
            return;
        }
        // If the list cannot be read or holds no RetryAndFollowUpInterceptor, nothing is inserted
        // and the address keeps its existing socket factory.
        List<Interceptor> interceptors = ExceptionReporter.getField(chain, "interceptors");
        // insert the ssl interceptor right after the retry interceptor
        if (interceptors != null) {
            int pos = -1;
            for (int i = 0; i < interceptors.size(); i++) {
                Interceptor target = interceptors.get(i);
                if (target instanceof RetryAndFollowUpInterceptor) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                interceptors.add(pos + 1, new SslFactoryInterceptor(url, router, routeType));
            }
        }
    }

    class SslFactoryInterceptor implements Interceptor {

        final HttpUrl url;
        final Router router;
        final RouteType routeType;

        SslFactoryInterceptor(HttpUrl url, Router router, RouteType routeType) {
            this.url = url;
            this.router = router;
            this.routeType = routeType;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            RealInterceptorChain realChain = (RealInterceptorChain) chain;
            // A Standard-SSL header of "true" in any letter case, or a request with no route type,
            // gets the platform-default TLS factory. Otherwise the router supplies one for the
            // route type and the URL host.
            boolean standardSsl = "true".equalsIgnoreCase(chain.request().header("Standard-SSL"));
            if (url.isHttps()) {
                SSLSocketFactory sslSocketFactory = null;
                if (standardSsl) {
                    sslSocketFactory = SslFactories.createTls1Factory();
                } else if (routeType != null) {
                    sslSocketFactory = router.getSslFactory(routeType, url.host());
                } else {
                    sslSocketFactory = SslFactories.createTls1Factory();
                }
                // A null factory, for example when creating the TLS context failed, leaves the
                // address unchanged.
                if (sslSocketFactory != null) {
                    // replace the socket factory of the connection address
                    ExceptionReporter.setField(realChain.streamAllocation().address, "sslSocketFactory", sslSocketFactory);
                }
            }
            return chain.proceed(chain.request());
        }
    }
}
