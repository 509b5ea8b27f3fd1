package com.velvevia.nia_daniati.lengkap_offline;

import com.bumptech.glide.GlideBuilder;

/**
 * Glide module setting the app-wide decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Prefers 32-bit ARGB over a lower-quality format, which costs more memory for each
        // bitmap.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
