package com.velbeno.retrofit.model;

import java.io.IOException;

import okhttp3.Request;

/**
 * A failed HTTP call: wraps the cause together with the request that failed.
 */
public class RetrofitException extends IOException {

    /** The exception that made the call fail. */
    public final Exception cause;

    public RetrofitException(Exception cause, Request request) {
        super(request.method() + " " + request.url() + ": " + cause, cause);
        this.cause = cause;
    }
}
