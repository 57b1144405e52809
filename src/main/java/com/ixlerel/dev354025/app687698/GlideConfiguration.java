package com.ixlerel.dev354025.app687698;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Apply options to the builder here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
