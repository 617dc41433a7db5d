package com.velbeno.router;

/**
 * The kinds of server a request can be routed to.
 */
public enum RouteType {
    API, UPLOAD, ULOG, HTTPS, PAY, PAY_CHECK
}
