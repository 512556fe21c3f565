package com.evraro.laguqosidahlengkapoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration
        implements a {
    @Override
    public final void a(f_2 glideConfig) {
        // Decode bitmaps in full ARGB_8888 quality
        glideConfig.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
