package com.velvevia.nia_daniati.lengkap_offline;

final class Audioplayer_1594978145_e61d8ca52e$16 implements AudioScraper.Listener {
    final Audioplayer_1594978145_e61d8ca52e this$0;
    final AudioItem val$item;

    Audioplayer_1594978145_e61d8ca52e$16(Audioplayer_1594978145_e61d8ca52e activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        Audioplayer_1594978145_e61d8ca52e.applyTrackInfo(this$0, val$item, trackInfo);
    }

    @Override
    public final void onError(
            final String errMsg,
            final int errCode) {
        // Only the messages of error codes -3 and -1 are kept.
        if ((errCode == -3)
         || (errCode == -1)) {
            this$0.scraperErrorMessage = errMsg;
        }
    }
}
