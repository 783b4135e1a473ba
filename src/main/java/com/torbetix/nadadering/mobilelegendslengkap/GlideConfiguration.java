package com.torbetix.nadadering.mobilelegendslengkap;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    public GlideConfiguration() {
    }

    @Override
    public final void a(f_2 builder) {
        // Decoding prefers ARGB_8888, which keeps full colour and alpha at higher memory cost.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
