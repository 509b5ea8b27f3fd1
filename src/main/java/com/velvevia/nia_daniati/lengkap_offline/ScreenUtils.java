package com.velvevia.nia_daniati.lengkap_offline;

import android.content.Context;

/**
 * Screen settings for the column grid.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return true if the column count follows the screen width.
     */
    static boolean adjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_columns);
    }

    /**
     * @return the width in pixels that the requested column count was chosen for.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
