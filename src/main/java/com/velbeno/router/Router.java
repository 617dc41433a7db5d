package com.velbeno.router;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes requests to servers by route type. Each type has a list of hosts, best first; a request
 * to any of those hosts goes to the type's current best host, and a host that fails moves to the
 * end of its list. Hosts that no router lists are not routed.
 */
public class Router {

    private static final Map<String, RouteType> routedHosts = new ConcurrentHashMap<>();

    private final Map<RouteType, List<String>> hosts = new EnumMap<>(RouteType.class);
    private final Set<RouteType> plainHttpTypes;

    /**
     * @param hosts          the hosts of each route type, best first
     * @param plainHttpTypes the route types whose hosts are reached over plain http
     */
    public Router(Map<RouteType, List<String>> hosts, Set<RouteType> plainHttpTypes) {
        for (Map.Entry<RouteType, List<String>> entry : hosts.entrySet()) {
            this.hosts.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (String host : entry.getValue()) {
                routedHosts.put(host, entry.getKey());
            }
        }
        this.plainHttpTypes = plainHttpTypes;
    }

    /** The route type of requests to host, or null when host is not routed. */
    public static RouteType typeOf(String host) {
        return routedHosts.get(host);
    }

    /** The host that requests of routeType go to now. */
    public synchronized String resolveHost(RouteType routeType) {
        return hosts.get(routeType).get(0);
    }

    public boolean isPlainHttp(RouteType routeType) {
        return plainHttpTypes.contains(routeType);
    }

    /** Moves host to the end of routeType's list, so the next request tries another host. */
    public synchronized void reportFailure(RouteType routeType, String host) {
        List<String> list = hosts.get(routeType);
        if (list != null && list.remove(host)) {
            list.add(host);
        }
    }
}
