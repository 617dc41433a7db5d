/*
 * Callbacks for player readiness, failure with a message, timeout and start by media id.
 */
package sg.zennetra.player;

public interface PlayerCallback {
    void onReady();
    void onFailed(String error);
    void onTimeout();
    void onStarted(String mediaId);
}
