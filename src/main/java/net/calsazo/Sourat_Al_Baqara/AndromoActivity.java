/*
 * Base screen that subclasses configure only through the abstract hooks. onCreate calls the
 * setContentView hook and then looks up the toolbar. onPostCreate colours that toolbar from the
 * theme, reports the colours to onToolbarSwatchReady and posts the ad load to the main-thread
 * handler, and onDestroy withdraws that post. Up navigation goes through getParentIntent both when
 * deciding whether to show the Up arrow and when the arrow is tapped, so a parent that does not
 * resolve disables both. ThemeChecker is a small stateless helper used to decide
 * isParentReachable.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list screens. onCreate sets the screen's content view and its toolbar as the
 * action bar; once the screen has built its views the toolbar colours are handed to
 * onToolbarSwatchReady and the delayed ad load runs. Up goes to the parent screen named by
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread, whatever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, because removeCallbacks in onDestroy matches queued runnables by
     * identity. A new Runnable per post could not be withdrawn.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout (each screen calls setContentView with its layout resource). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the layout's toolbar (R.id.toolbar) is the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Class names of the screens Up may lead to; the first one other than this screen is the parent. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up navigation is offered. */
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before the toolbar lookup below. Without a content view, findViewById
        // returns null and no action bar is installed.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Because && short-circuits, getParentIntent queries the package manager only
                    // when isParentReachable is true. The arrow stays hidden when no listed parent
                    // resolves.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentIntent() != null);
                }
            }
        }
    }

    /**
     * Runs after the screen's onCreate, when its views (the music controls among them) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The background is the theme's primary colour; the text colour comes from the
                // toolbar theme, or -1 when there is none.
                final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                int textColor = -1;
                final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                    textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                    toolbar.setTitleTextColor(textColor);
                }
                // The background is painted whether or not a toolbar theme exists. Only the title
                // colour depends on that theme.
                toolbar.setBackgroundColor(color);
                onToolbarSwatchReady(color, textColor);
            }
        }

        // Posting defers onDelayedAdLoad until the main thread has finished the current start-up
        // message, so it never runs inside onPostCreate itself. Screens without a toolbar still
        // get it.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // A load still queued when the screen is destroyed is dropped here and never runs.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Receives the toolbar's background colour and text colour (-1 when unknown).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Runs once after the content is shown. Screens load their banner here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Falls back to the window title when no action bar was installed, for example when
     * isToolbarEnabled is false or the layout has no toolbar.
     */
    protected void setToolbarTitle(int stringRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /**
     * The base's part of the options menu, called by the screens at the end of
     * onCreateOptionsMenu(Menu): the preferences entry is shown only when showPreferences is
     * true (the Podcast screens, which open PodcastPreferences from it).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // findItem returns null when the inflated menu has no preferences entry. Returning true
        // asks the framework to show the menu.
        final MenuItem preferences = menu.findItem(R.id.preferences);
        if (preferences != null) {
            preferences.setVisible(showPreferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                final Intent parent = getParentIntent();
                if (parent != null) {
                    // If the parent is already in the task, every screen above it, this one
                    // included, is finished instead of a new copy being stacked on top.
                    parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(parent);
                } else {
                    // With no resolvable parent, Up simply closes this screen.
                    finish();
                }
                // The tap counts as handled only when Up is offered. Otherwise it falls through to
                // super below.
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent for the first screen in getParentClassNamesArray() that is not this one and is
     * declared in the manifest; null when there is none.
     */
    private Intent getParentIntent() {
        final String[] classNames = getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        for (String className : classNames) {
            // Skipping this screen's own class keeps Up from relaunching it. Example: from B with
            // the array {"B", "A"}, B is skipped, and an intent for A is returned if the manifest
            // declares A.
            if (className == null || className.equals(getClass().getName())) {
                continue;
            }
            final Intent intent = new Intent().setClassName(this, className);
            // resolveActivity is null when no declared component matches the class name, so such
            // entries are passed over and the loop tries the next one.
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Tells whether the app runs under a named theme family.
     */
    public static class ThemeChecker {

        /**
         * "material" holds when the context's theme is an AppCompat (material) theme, i.e. it
         * sets colorPrimary. Other names are not recognised.
         */
        public boolean check(Context context, String themeName) {
            if ("material".equals(themeName)) {
                final TypedValue value = new TypedValue();
                return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            }
            return false;
        }
    }
}
