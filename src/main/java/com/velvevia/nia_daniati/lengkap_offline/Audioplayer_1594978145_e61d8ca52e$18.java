package com.velvevia.nia_daniati.lengkap_offline;

final class Audioplayer_1594978145_e61d8ca52e$18 implements Runnable {
    final Audioplayer_1594978145_e61d8ca52e this$0;
    final AudioItem val$item;

    Audioplayer_1594978145_e61d8ca52e$18(Audioplayer_1594978145_e61d8ca52e activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the waiting dialog, dialog 2 shows the track info.
        this$0.removeDialog(3);
        Audioplayer_1594978145_e61d8ca52e.clearPreviousState(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFile = val$item.file;
        Audioplayer_1594978145_e61d8ca52e.updateDisplay(this$0);
        this$0.trackInfoAvailable = true;
        Audioplayer_1594978145_e61d8ca52e.notifyDataChanged(this$0);
        this$0.showDialog(2);
    }
}
