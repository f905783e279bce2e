/*
 * Static helpers over the application's manifest entry. The private constructor keeps the class
 * from being instantiated, so every member is reached through the class name.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;

/**
 * Facts about the app from its manifest.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme resource declared for the application (0 when it declares none). */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's label, used in the "listening to" share text. The label is the same under every
     * theme, so themeId (from getThemeId, -1 when unset) does not change it.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
