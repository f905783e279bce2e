/*
 * Checks PodcastPreferences: the toolbar title and the Up item, then the DEFAULT_PLAY_MODE list
 * preference. That preference starts at STREAM, and a chosen value is stored in the default shared
 * preferences under the same key, where PodcastPreferences.getPlayMode reads it back as a
 * PlayerMode. Each test builds a fresh activity with setup().
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private ActivityController<PodcastPreferences> start() {
        return Robolectric.buildActivity(PodcastPreferences.class).setup();
    }

    private static ListPreference playMode(final PodcastPreferences activity) {
        // The preference fragment is found by its container id, and the cast fails if anything
        // else sits in that container.
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // Looked up by the same key that is later read from the shared preferences.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void startsWithTitledToolbarAndUpCloses() {
        final PodcastPreferences activity = start().get();
        assertEquals(activity.getString(R.string.options_menu_preferences),
                activity.toolbar.getTitle().toString());
        // android.R.id.home is the id the Up arrow's item is delivered with.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultPlayModeIsStreamAndAChoiceIsStored() {
        final PodcastPreferences activity = start().get();
        final ListPreference preference = playMode(activity);
        assertEquals("STREAM", preference.getValue());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayMode(activity));

        // Index of the DOWNLOAD entry, used below to check that the summary shows that entry's
        // label.
        final int download = preference.findIndexOfValue(PlayerMode.DOWNLOAD.name());
        preference.setValue(PlayerMode.DOWNLOAD.name());
        // Idles the main looper so any update posted by the change has run before the summary is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(preference.getEntries()[download].toString(), preference.getSummary().toString());
        // The value is stored as the enum's name, for example "DOWNLOAD".
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }
}
