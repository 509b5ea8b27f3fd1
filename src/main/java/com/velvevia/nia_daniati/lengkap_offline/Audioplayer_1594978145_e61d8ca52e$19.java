package com.velvevia.nia_daniati.lengkap_offline;

import android.widget.Toast;

final class Audioplayer_1594978145_e61d8ca52e$19 implements Runnable {
    final Audioplayer_1594978145_e61d8ca52e this$0;

    Audioplayer_1594978145_e61d8ca52e$19(Audioplayer_1594978145_e61d8ca52e activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the waiting dialog.
        this$0.removeDialog(3);
        Toast.makeText(
            this$0, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show();
    }
}
