/*
 * Wraps a Retrofit Call so that each synchronous or asynchronous run is timed on the
 * elapsed-realtime clock and reported to a listener as a NetStats request event. A success builds
 * its record from the raw OkHttp response and from timing tags that TimingInterceptor must already
 * have put on its request. A failure builds its record from the exception. Both paths finish in
 * dispatchStats(), which fills the shared size and cost fields and notifies the listener before
 * the caller sees the result or the error.
 */
package com.velbeno.timing;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.client.log.proto.stat.network.NetStats;
import com.velbeno.retrofit.model.KwaiException;
import com.velbeno.retrofit.util.RequestTags;
import com.velbeno.util.Preconditions;
import com.velbeno.util.StringEncoder;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;

public class TimingCall<T> implements Call<T> {
    /**
     * Receives one event for each completed run, on whichever thread delivers the result.
     */
    public final StatsListener listener;
    /**
     * Does the actual network work; cancellation and executed state are the delegate's own.
     */
    public final Call<T> delegate;

    public interface StatsListener {
        void onStatsReady(NetStats.RequestEvent event);
    }

    public TimingCall(Call<T> call, StatsListener statsListener) {
        delegate = call;
        listener = statsListener;
    }

    public retrofit2.Response<T> execute() throws IOException {
        long startTime = SystemClock.elapsedRealtime();
        try {
            retrofit2.Response<T> response = delegate.execute();
            // An exception thrown by recordResponse itself, such as a failed tag check, is caught
            // below as well, so it is reported as a failure and no response is returned.
            recordResponse(response, startTime, SystemClock.elapsedRealtime());
            return response;
        } catch (Exception ex) {
            recordFailure(ex, startTime, SystemClock.elapsedRealtime());
            throw ex;
        }
    }

    public void enqueue(final Callback<T> callback) {
        // The start time is taken at enqueue, so the total cost also counts time spent waiting in
        // the dispatcher.
        final long startTime = SystemClock.elapsedRealtime();
        delegate.enqueue(new Callback<T>() {
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                long endTime = SystemClock.elapsedRealtime();
                recordResponse(response, startTime, endTime);
                callback.onResponse(call, response);
            }

            public void onFailure(Call<T> call, Throwable throwable) {
                long endTime = SystemClock.elapsedRealtime();
                // As on the success path, the end time is taken and stats are recorded before the
                // callback runs.
                recordFailure(throwable, startTime, endTime);
                callback.onFailure(call, throwable);
            }
        });
    }

    public void cancel() {
        this.delegate.cancel();
    }

    public boolean isCanceled() {
        return this.delegate.isCanceled();
    }

    public Call<T> clone() {
        // A Retrofit Call can run only once, so a clone wraps a fresh copy of the delegate and
        // reports to the same listener.
        return new TimingCall(this.delegate.clone(), this.listener);
    }

    public boolean isExecuted() {
        return this.delegate.isExecuted();
    }

    public Request request() {
        return this.delegate.request();
    }

    /**
     * Completes a record from either path and hands it to the listener. For example, a start of
     * 1000, a responseStart of 1500 and an end of 1620 give a responseCost of 120 and a totalCost
     * of 620.
     */
    private void dispatchStats(Request request, long requestStartTime, long instanceEndTime, NetStats.StatsRecord stats, long contentLength) {
        stats.extraInfo = "";
        stats.timingEnabled = true;
        // A request without a body throws here, and the exception is swallowed, so requestSize
        // keeps whatever value the record already had.
        try {
            stats.requestSize = request.body().contentLength();
        } catch (Exception e) {
        }
        // Applies to the failure path, which never sets responseStart; a record whose
        // responseStart is not above zero gets a cost of 0.
        stats.responseCost = stats.responseStart > 0 ? (instanceEndTime - stats.responseStart) : 0L;
        stats.responseSize = contentLength;
        stats.extraCost = 0L;
        stats.totalCost = (instanceEndTime - requestStartTime);
        stats.extraFlag = false;
        if (request != null) {
            // The request ID and log ID are taken from the request headers and passed through
            // StringEncoder.
            stats.requestId = StringEncoder.encode(request.header("X-REQUESTID"));
            stats.logId = StringEncoder.encode(request.header("X-KSLOGID"));
        }
        NetStats.RequestEvent requestEvent = new NetStats.RequestEvent();
        requestEvent.stats = stats;
        listener.onStatsReady(requestEvent);
    }

    private void recordFailure(Throwable throwable, long requestStartTime, long instanceEndTime) {
        // The request comes from the delegate, because a failed call may have no response to take
        // it from.
        NetStats.StatsRecord statsRecord = new NetStats.StatsRecord();
        Request request = request();
        if (request != null) {
            statsRecord.url = request.url().toString();
            statsRecord.host = request.url().host();
        }
        // An httpCode of 0 marks a call that produced no HTTP status.
        statsRecord.httpCode = 0;
        statsRecord.errorMessage = Log.getStackTraceString(throwable);
        // When the stack-trace string is empty, the exception's encoded toString() is used
        // instead.
        if (TextUtils.isEmpty(statsRecord.errorMessage)) {
            statsRecord.errorMessage = StringEncoder.encode(throwable.toString());
        }
        if (throwable instanceof KwaiException) {
            statsRecord.errorCode = ((KwaiException) throwable).errorCode;
        } else {
            statsRecord.errorCode = 0;
        }
        // No body was received, so the response size is reported as 0.
        dispatchStats(request, requestStartTime, instanceEndTime, statsRecord, 0L);
    }

    private void recordResponse(retrofit2.Response<T> retrofitResponse, long requestStartTime, long instanceEndTime) {
        Response response = retrofitResponse.raw();
        // This is the request carried by the raw response, which is the copy TimingInterceptor
        // rebuilt with its tags, not the one the delegate started with.
        Request request = response.request();

        NetStats.StatsRecord statsRecord = new NetStats.StatsRecord();
        statsRecord.url = request.url().toString();
        statsRecord.host = request.url().host();
        statsRecord.httpCode = response.code();
        statsRecord.errorCode = 0;
        // Every timing value is read from a tag on that request through
        // Preconditions.checkNotNull, so TimingInterceptor has to be installed on the client.
        statsRecord.requestCost = (Long)Preconditions.checkNotNull(RequestTags.getTag(request, "request-time-cost"), "bug!");
        statsRecord.dnsStart = (Long)Preconditions.checkNotNull(RequestTags.getTag(request, "dns-time-start"), "bug!");
        statsRecord.dnsCost = (Long)Preconditions.checkNotNull(RequestTags.getTag(request, "dns-time-cost"), "bug!");
        statsRecord.connectStart = (Long)Preconditions.checkNotNull(RequestTags.getTag(request, "connect-time-start"), "bug!");
        statsRecord.connectCost = (Long)Preconditions.checkNotNull(RequestTags.getTag(request, "connect-time-cost"), "bug!");
        statsRecord.requestStart = (Long)Preconditions.checkNotNull(RequestTags.getTag(request, "request-time-start"), "bug!");
        statsRecord.responseStart = ((Long)Preconditions.checkNotNull(RequestTags.getTag(request, "response-time-start"), "bug!"));

        // OkHttp reports a content length of -1 when the length is unknown.
        dispatchStats(request, requestStartTime, instanceEndTime, statsRecord, response.body().contentLength());
    }
}
