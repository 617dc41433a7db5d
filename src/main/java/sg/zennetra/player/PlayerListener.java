/*
 * Callbacks a player sends to its listener: prepared, buffering percent, error and info codes,
 * completions, finished seeks and video size changes.
 */
package sg.zennetra.player;

public interface PlayerListener {
    void onPrepared();

    void onBufferingUpdate(int percent);

    void onError(int what, int extra);

    void onAutoCompletion();

    void onInfo(int what, int extra);

    void onCompletion();

    void onSeekComplete();
    
    void onVideoSizeChanged();
}
