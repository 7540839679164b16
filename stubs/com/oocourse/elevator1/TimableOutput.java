// Replacement for the input/output library com.oocourse.elevator1, which is not in this
// repository and no registry serves. Written from this program's callers only.
package com.oocourse.elevator1;

import java.util.Locale;

/**
 * Prints lines stamped with the seconds since initStartTimestamp, one whole line at a time.
 */
public class TimableOutput {
    private static long start = System.nanoTime();

    public static synchronized void initStartTimestamp() {
        start = System.nanoTime();
    }

    /**
     * The stamp is taken under the same lock as the print, so stamps never go backwards.
     */
    public static synchronized void println(String message) {
        System.out.println(String.format(Locale.ROOT, "[%9.4f]%s", (System.nanoTime() - start) / 1e9, message));
    }
}
