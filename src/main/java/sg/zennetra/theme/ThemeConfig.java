package sg.zennetra.theme;

/**
 * A festival skin for the message button and the author head icon, active from startMillis
 * (inclusive) to endMillis (exclusive).
 */
public class ThemeConfig {
    public long startMillis;
    public long endMillis;
    public int msgBgResId;
    public int newMsgImageResId;
    public int headIconDecoratorResId;
}
