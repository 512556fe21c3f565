// Stand-in for the image loader's configuration module type; no job loads images.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
