/*
 * Stand-in for the analytics service, which is not rebuilt here: it writes each event to the log.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import android.util.Log;

final class Analytics {
    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
