package net.calsazo.Sourat_Al_Baqara;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * The listener is registered only between onResume and onPause, so summary updates happen only
 * while the screen is showing.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Needs the state that super.onCreate sets up.
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        final PreferenceScreen screen =
                this.a.a(d_3, b());
        final PreferenceManager manager = this.a;
        final boolean changed;

        // Swap in the new screen, detaching the previous one
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }

            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }

        // Schedule binding the new screen once
        if (changed && screen != null) {
            b = true;
            if (c) {
                if (!e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // The key must match the one PodcastPreferences.getPlayMode reads, and the preference must
        // be a ListPreference, or this cast fails. onResume dereferences this field, so a missing
        // key fails there.
        playModePreference = (ListPreference)b()
                .c(
                        "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // Must stay paired with the registration in onResume.
        if (preferences != null) {
            preferences
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f()
                .toString());

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences
                    .registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored.
        final Preference preference = a(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;

            preference.a(listPreference.f());
        }
    }
}
