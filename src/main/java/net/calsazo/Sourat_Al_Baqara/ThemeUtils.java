/*
 * Static helpers that read a Context's theme. Colours come through obtainStyledAttributes and
 * resource references through Theme.resolveAttribute, and a ContextThemeWrapper lays a style over
 * the theme. getAccentColor and getInactiveColor are built on these, and the latter fades a colour
 * by android:disabledAlpha.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    /** Used when the theme gives no android:disabledAlpha. */
    private static final float DEFAULT_INACTIVE_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names (a colour or a colour state list, whose default colour
     * is taken); 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // The styled array must be recycled once it has been read, so the finally block
            // recycles it however getColor ends.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (e.g. a style) a theme attribute refers to; 0 when there is none. */
    public static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references to the final value. resourceId is 0 when the attribute
        // holds a plain inline value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style laid over it (as a view with android:theme gets). */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The foreground colour of the theme: its primary text colour, the colour of toolbar titles and icons. */
    public static int getAccentColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha, for controls that are switched off. */
    public static int getInactiveColor(Context context, int activeColor) {
        float alpha = DEFAULT_INACTIVE_ALPHA;
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // Only alpha changes. Opaque alpha 255 with a disabledAlpha of 0.5 gives round(127.5) =
        // 128, and red, green and blue stay as they were.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
