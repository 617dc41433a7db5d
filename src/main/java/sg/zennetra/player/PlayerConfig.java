/*
 * Static player settings shared across the process; VideoManager reads the media codec flag each
 * time it builds a player.
 */
package sg.zennetra.player;

public class PlayerConfig {

    private static int mode = 0;
    private static boolean mediaCodecEnabled = false;

    public static boolean isMediaCodecEnabled() {
        return mediaCodecEnabled;
    }

    public static void setMode(int mode) {
        PlayerConfig.mode = mode;
    }
}
