/*
 * Glide module that sets the preferred bitmap decode format to ARGB_8888 and registers no extra
 * components.
 */
package com.ixlerel.dev354025.app687698;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
