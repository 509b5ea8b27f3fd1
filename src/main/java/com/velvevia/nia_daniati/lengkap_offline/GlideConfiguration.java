/*
 * Sets Glide to prefer the 32-bit ARGB_8888 decode format for images, and registers no extra
 * components.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Nothing to register
    }
}
