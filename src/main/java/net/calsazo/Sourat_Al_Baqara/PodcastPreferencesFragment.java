/*
 * Shows the podcast preferences from XML and keeps each list preference's summary equal to its
 * chosen entry. The play-mode summary is set on resume, and a listener that is registered only
 * between onResume and onPause updates any list preference whose value changes.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        final PreferenceManager manager = getPreferenceManager();
        if (manager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        // Swaps in the new screen, detaching the previous one, and schedules its binding once.
        final PreferenceScreen screen =
                manager.inflateFromResource(manager.getContext(), R.xml.podcast_preferences, getPreferenceScreen());
        setPreferenceScreen(screen);

        // Kept for onResume, which uses it directly; the XML must define a ListPreference with
        // this key, or the cast or the summary update fails.
        playModePreference = (ListPreference)getPreferenceScreen()
                .findPreference(
                        "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference must hold a value, since getEntry returns null when none matches and
        // toString is called on the result.
        playModePreference.setSummary(playModePreference.getEntry()
                .toString());

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            // Registered here and removed in onPause, so summaries are updated only while the
            // screen is visible.
            preferences
                    .registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {
        // Keys that are not list preferences, or are not on this screen, are ignored.
        final Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;

            preference.setSummary(listPreference.getEntry());
        }
    }
}
