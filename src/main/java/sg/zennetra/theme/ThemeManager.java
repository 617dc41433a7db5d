package sg.zennetra.theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the festival skins. None is configured, so every lookup gives the default look.
 */
public class ThemeManager {
    private static final ThemeManager instance = new ThemeManager();
    private final List<ThemeConfig> configs = new ArrayList<>();

    public static ThemeManager getInstance() {
        return instance;
    }

    /** The config whose window contains now, or null. */
    public ThemeConfig getConfigAt(long now) {
        for (ThemeConfig config : configs) {
            if (now >= config.startMillis && now < config.endMillis) {
                return config;
            }
        }
        return null;
    }
}
