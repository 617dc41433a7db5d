/*
 * Contract for choosing, per route type, the host, whether to use plain HTTP, and the
 * SSLSocketFactory.
 */
package com.velbeno.router.ssl;

import com.velbeno.router.RouteType;

import javax.net.ssl.SSLSocketFactory;

public interface HostResolver {

    String resolveHost(RouteType routeType);

    boolean isPlainHttp(RouteType routeType);

    SSLSocketFactory getSslFactory(RouteType routeType, String host);
}
