/*
 * Screen that hosts PodcastPreferencesFragment below a toolbar with an up button, and gives other
 * code a static lookup of the chosen play mode from the default shared preferences.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads "DEFAULT_PLAY_MODE", the key of the fragment's list preference, and falls back to
     * STREAM when it is unset; a stored value that is not a PlayerMode name makes valueOf throw.
     */
    public static PlayerMode getPlayMode(final Context context) {
        PlayerMode playMode = PlayerMode.STREAM;
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preferences != null) {
            playMode = PlayerMode.valueOf(preferences.getString(
                    "DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so a recreated activity does not stack a second fragment in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content,
                                new PodcastPreferencesFragment())
                .commit();

        // The toolbar becomes the action bar only if the layout has one; otherwise whatever action
        // bar the theme gives, if any, is set up below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        // The up button just finishes, returning to whichever screen started this one.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdHelper is told every time this screen stops.
        AdHelper.onActivityStop(this);
    }

}
