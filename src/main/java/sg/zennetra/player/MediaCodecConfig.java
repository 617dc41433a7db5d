/*
 * Holds a process-wide integer option and derives a flag from it; any nonzero option enables it.
 */
package sg.zennetra.player;

public class MediaCodecConfig {
    private static int option = 0;
    private static boolean enabled = false;

    public static boolean isMediaCodecEnabled() {
        return enabled;
    }

    public static void setOption(int option) {
        MediaCodecConfig.option = option;
        enabled = option != 0;
    }
}
