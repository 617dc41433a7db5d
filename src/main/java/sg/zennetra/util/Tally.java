/*
 * Keeps two independent per-tag counters in static maps shared across the process; every method
 * locks the class, so concurrent increments are not lost.
 */
package sg.zennetra.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Tally {
    private static Map<String, Integer> primaryCounts = new HashMap<String, Integer>();
    private static Map<String, Integer> secondaryCounts = new HashMap<String, Integer>();

    public synchronized static void incrementPrimary(String tag) {
        // A null or empty tag is ignored on increment and reads as zero.
        if (!TextUtils.isEmpty(tag)) {
            // The nested getter call takes the same class lock again, which Java allows because
            // monitors are reentrant.
            int count = getPrimaryCount(tag);
            count++;
            primaryCounts.put(tag, count);
        }
    }

    public synchronized static void incrementSecondary(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            int count = getSecondaryCount(tag);
            count++;
            secondaryCounts.put(tag, count);
        }
    }

    public synchronized static int getPrimaryCount(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            Integer count = primaryCounts.get(tag);
            return (count != null ? count : 0);
        }
        return 0;
    }

    public synchronized static int getSecondaryCount(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            Integer count = secondaryCounts.get(tag);
            return (count != null ? count : 0);
        }
        return 0;
    }
}
