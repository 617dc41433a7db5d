// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.SessionManager).
package com.twitter.sdk.android.core;

/**
 * Holds the active session (in memory, for the life of the process).
 */
public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
