/*
 * Checks view setup that only shows at run time. The manifest must declare GlideConfiguration as
 * Glide's first module. The three scrim classes must be the roots of their layouts and start
 * drawing once given insets. The recycler in audio_main must let go of its adapter when it is
 * removed from the window.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void glideStartsWithTheModuleFromTheManifest() {
        // ManifestParser reads the GlideModule entries declared in the manifest. Glide.get then
        // builds the shared instance from them, so an exception thrown while setting up a module
        // fails this test.
        final List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        assertTrue(Glide.get(RuntimeEnvironment.getApplication()) != null);
    }

    @Test
    public void scrimLayoutsInflateAndTakeTheInsets() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating with a null parent returns each layout's root view, so the casts prove which
        // scrim class each layout uses.
        final ScrimInsetsFrameLayout frame = (ScrimInsetsFrameLayout) inflater.inflate(R.layout.audio_main, null);
        final ScrimInsetsRelativeLayout relative =
                (ScrimInsetsRelativeLayout) inflater.inflate(R.layout.podcast_preferences_layout, null);
        final ScrimInsetsLinearLayout linear = (ScrimInsetsLinearLayout) inflater.inflate(R.layout.podcast_episode, null);
        // All three must start with drawing off; otherwise the later assert could not show that
        // the insets turned drawing on.
        assertTrue(frame.willNotDraw() && relative.willNotDraw() && linear.willNotDraw());
        // With a scrim set in the layout, insets are consumed and turn drawing on.
        final Rect insets = new Rect(0, 24, 0, 48);
        // The same Rect, with 24 at the top and 48 at the bottom, goes to all three views. Because
        // && and || short-circuit, a failure on frame skips the other views, but the assertion
        // fails either way.
        assertTrue(frame.fitSystemWindows(insets) && relative.fitSystemWindows(insets) && linear.fitSystemWindows(insets));
        assertFalse(frame.willNotDraw() || relative.willNotDraw() || linear.willNotDraw());
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View main = LayoutInflater.from(activity).inflate(R.layout.audio_main, null);
        final RecyclerView recycler = (RecyclerView) main.findViewById(R.id.recycler);
        // The view with id recycler must be a DetachingRecyclerView; a plain RecyclerView keeps
        // its adapter after being detached.
        assertTrue(recycler instanceof DetachingRecyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // RecyclerView.ViewHolder is abstract, which is why the holder is an empty anonymous
        // subclass.
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recycler.setAdapter(adapter);
        // setContentView attaches main to the activity's window, so removing main from its parent
        // below detaches the recycler.
        activity.setContentView(main);
        assertSame(adapter, recycler.getAdapter());
        ((ViewGroup) main.getParent()).removeView(main);
        assertNull(recycler.getAdapter());
    }
}
