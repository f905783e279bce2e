/*
 * Extends RecyclerView so that, once the standard detach handling has run, the view drops its
 * adapter whenever it leaves the window.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * A version of RecyclerView which uses swapAdapter to clear the adapter after
 * calling super.onDetachedFromWindow.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views still on screen.
        swapAdapter(null, true);
    }
}
