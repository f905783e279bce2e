/*
 * Linear layout that draws a scrim drawable over the areas the system window insets cover, after
 * its children are drawn. The drawable comes from the insetForeground attribute; fitSystemWindows
 * records the insets and enables drawing only if a scrim exists, after which draw fills the top,
 * bottom, left and right strips. Without insets or a scrim, only the children are drawn.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * One rectangle reused for all four strips, so draw creates no objects.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context,
                                  final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context,
                                  final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attr,
                                final int defStyle) {

        // Reads the attribute set declared for ScrimInsetsFrameLayout, and the array is recycled
        // right after.
        final TypedArray typedArray = context.obtainStyledAttributes(attr,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        // A missing attribute leaves scrim null, and then no strips are ever drawn.
        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing is off until fitSystemWindows finds a scrim on the first insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The children are painted before the scrim so it covers them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets == null || scrim == null) {
            return;
        }
        final int count = canvas.save();
        // The canvas is shifted by the scroll offset so the strips stay at the visible edges;
        // restoreToCount undoes the shift.
        canvas.translate(getScrollX(), getScrollY());
        //  Top
        tempBounds.set(0, 0, width, insets.top);
        scrim.setBounds(tempBounds);
        scrim.draw(canvas);
        // Bottom
        tempBounds.set(0, height - insets.bottom, width, height);
        scrim.setBounds(tempBounds);
        scrim.draw(canvas);
        // Left
        tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
        // The side strips run only between the top and bottom strips, so no corner is painted
        // twice. Example: a 720 by 1280 view with insets top 50, bottom 96, right 40, left 0 gives
        // top (0,0,720,50), bottom (0,1184,720,1280) and right (680,50,720,1184).
        scrim.setBounds(tempBounds);
        scrim.draw(canvas);
        // Right
        tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrim.setBounds(tempBounds);
        scrim.draw(canvas);
        canvas.restoreToCount(count);
    }


    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A private copy of the insets is kept, and a redraw is posted for the next animation
        // frame.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed on to children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable request redraws of this view; the callback is removed on detach so
            // the drawable stops pointing at the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        // Only stored; InsetsCallback declares no methods.
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
