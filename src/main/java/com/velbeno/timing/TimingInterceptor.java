/*
 * An OkHttp interceptor that measures the DNS, connect and server-exchange phases of a call. On
 * each intercept it reads the chain's interceptor list by reflection and inserts probe
 * interceptors next to OkHttp's own retry, connect and call-server interceptors. It also swaps a
 * timing wrapper into the stream's Address as its DNS resolver. After the chain returns, it works
 * out phase costs from the probes' fields and attaches them as tags to the response's request,
 * which TimingCall later reads.
 */
package com.velbeno.timing;

import android.os.SystemClock;

import com.velbeno.retrofit.util.RequestTags;
import com.velbeno.util.reflect.FieldAccessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Address;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.ConnectInterceptor;
import okhttp3.internal.http.CallServerInterceptor;
import okhttp3.internal.http.RealInterceptorChain;
import okhttp3.internal.http.RetryAndFollowUpInterceptor;

public class TimingInterceptor implements Interceptor {

    /**
     * Times each lookup, but its fields hold only the most recent lookup made through this
     * wrapper.
     */
    static class DnsTimingWrapper implements Dns {
        final Dns delegate;
        long lookupStart;
        long lookupCost;

        public DnsTimingWrapper(Dns delegate) {
            this.delegate = delegate;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            lookupStart = SystemClock.elapsedRealtime();
            List<InetAddress> result = delegate.lookup(hostname);
            lookupCost = SystemClock.elapsedRealtime() - lookupStart;
            return result;
        }

        @Override
        public boolean equals(Object object) {
            // Equality and hashing follow the wrapped resolver, so two wrappers around the same
            // Dns compare equal wherever Dns objects are compared.
            return object instanceof DnsTimingWrapper && delegate.equals(((DnsTimingWrapper) object).delegate);
        }

        @Override
        public int hashCode() {
            return delegate == null ? super.hashCode() : delegate.hashCode();
        }
    }

    class DnsInterceptor implements Interceptor {
        DnsTimingWrapper dnsWrapper;

        DnsInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // The StreamAllocation exists only after RetryAndFollowUpInterceptor has created it,
            // which is why this probe is inserted directly after that interceptor.
            Address address = ((RealInterceptorChain) chain).streamAllocation().address;
            dnsWrapper = new DnsTimingWrapper(address.dns());
            // Replaces the Address's dns field by reflection, so later lookups for this stream go
            // through the timing wrapper.
            FieldAccessor.setField(address, "dns", dnsWrapper);
            return chain.proceed(chain.request());
        }
    }

    /**
     * Placed directly after ConnectInterceptor, so its timestamp marks the point where the
     * connection has been obtained.
     */
    class ConnectEndInterceptor implements Interceptor {
        long connectEndTime;

        ConnectEndInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            connectEndTime = SystemClock.elapsedRealtime();
            return chain.proceed(chain.request());
        }
    }

    /**
     * Placed directly before ConnectInterceptor, so its timestamp marks the start of connection
     * setup.
     */
    class ConnectStartInterceptor implements Interceptor {
        long connectStartTime;

        ConnectStartInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            connectStartTime = SystemClock.elapsedRealtime();
            return chain.proceed(chain.request());
        }
    }

    /**
     * Placed directly before CallServerInterceptor, so its timestamp marks the start of writing
     * the request.
     */
    class RequestStartInterceptor implements Interceptor {
        long requestStartTime;

        RequestStartInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            requestStartTime = SystemClock.elapsedRealtime();
            return chain.proceed(chain.request());
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The chain walks this same list by index, so entries inserted after the current position
        // take effect for this call.
        List<Interceptor> interceptors = (List<Interceptor>) FieldAccessor.getField(chain, "interceptors");
        if (interceptors == null) {
            throw new RuntimeException("bug!");
        }

        DnsInterceptor dnsInterceptor = new DnsInterceptor();
        ConnectStartInterceptor connectStartInterceptor = new ConnectStartInterceptor();
        ConnectEndInterceptor connectEndInterceptor = new ConnectEndInterceptor();
        RequestStartInterceptor requestStartInterceptor = new RequestStartInterceptor();
        // Finds the first RetryAndFollowUpInterceptor, or sets i to -1 when there is none.
        int i = 0;
        while (true) {
            if (i >= interceptors.size()) {
                i = -1;
                break;
            } else if (interceptors.get(i) instanceof RetryAndFollowUpInterceptor) {
                break;
            } else {
                i++;
            }
        }
        if (i != -1) {
            interceptors.add(i + 1, (Interceptor) dnsInterceptor);
        }
        i = 0;
        while (true) {
            if (i >= interceptors.size()) {
                i = -1;
                break;
            } else if (interceptors.get(i) instanceof ConnectInterceptor) {
                break;
            } else {
                i++;
            }
        }
        // The end probe is added at i + 1 first, while index i still holds ConnectInterceptor. For
        // example, with ConnectInterceptor at 5, the end probe goes to 6, then the start probe
        // goes to 5, which leaves ConnectInterceptor at 6 and the end probe at 7.
        if (i != -1) {
            interceptors.add(i + 1, connectEndInterceptor);
            interceptors.add(i, connectStartInterceptor);
        }
        i = 0;
        while (true) {
            if (i >= interceptors.size()) {
                i = -1;
                break;
            } else if (interceptors.get(i) instanceof CallServerInterceptor) {
                break;
            } else {
                i++;
            }
        }
        // Inserting at i puts the probe just ahead of CallServerInterceptor.
        if (i != -1) {
            interceptors.add(i, requestStartInterceptor);
        }
        Response response = chain.proceed(chain.request());

        // Taken when the rest of the chain has returned, so it marks when the response reached
        // this interceptor.
        long responseStartTime = SystemClock.elapsedRealtime();

        Request request = response.request();
        request = RequestTags.withTag(request, "dns-time-start", dnsInterceptor.dnsWrapper.lookupStart);
        request = RequestTags.withTag(request, "dns-time-cost", dnsInterceptor.dnsWrapper.lookupCost);
        request = RequestTags.withTag(request, "connect-time-start", connectStartInterceptor.connectStartTime);
        // For example, a connect start of 2000 and a connect end of 2045 give a cost of 45.
        request = RequestTags.withTag(request, "connect-time-cost", connectEndInterceptor.connectEndTime - connectStartInterceptor.connectStartTime);
        request = RequestTags.withTag(request, "request-time-start", requestStartInterceptor.requestStartTime);
        // For example, a request start of 3000 and a response start of 3180 give a cost of 180.
        request = RequestTags.withTag(request, "request-time-cost", responseStartTime - requestStartInterceptor.requestStartTime);
        request = RequestTags.withTag(request, "response-time-start", responseStartTime);

        // The rebuilt response carries the tagged request, so code that later reads
        // response.request(), such as TimingCall through raw(), sees the tags.
        return response.newBuilder().request(request).build();
    }
}
