package net.calsazo.Sourat_Al_Baqara;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public void a(f_2 builder) {
        // Decode images as ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
