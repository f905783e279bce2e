/*
 * Applies global Glide options at startup, asking the library to prefer full 32-bit decoding.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
