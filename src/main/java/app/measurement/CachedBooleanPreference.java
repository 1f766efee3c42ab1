/*
 * Wraps one boolean entry of the SharedPreferences that MeasurementPrefs supplies. The first
 * getValue call reads the entry from preferences and caches it. After that, reads are served from
 * the cached copy, and writes update both the preferences and the cache.
 */
package app.measurement;

import android.content.SharedPreferences;

import java.util.Objects;

import common.Checks;

public final class CachedBooleanPreference {
    public final boolean defaultValue;
    /**
     * Set by the first getValue call. Before that call, value holds nothing loaded.
     */
    public boolean initialized;
    public final String key;
    public final MeasurementPrefs preferences;
    public boolean value;

    public CachedBooleanPreference(MeasurementPrefs preferences, String key, boolean defaultValue) {
        Objects.requireNonNull(preferences);
        this.preferences = preferences;
        Checks.checkNotEmpty(key);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final boolean getValue() {
        SharedPreferences sharedPreferences;
        if (!this.initialized) {
            this.initialized = true;
            sharedPreferences = this.preferences.getPreferences();
            this.value = sharedPreferences.getBoolean(this.key, this.defaultValue);
        }
        return this.value;
    }

    public final void setValue(boolean value) {
        SharedPreferences sharedPreferences;
        sharedPreferences = this.preferences.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(this.key, value);
        // apply() writes in the background, and the cache is updated at once. setValue leaves
        // initialized untouched, so a first getValue after a set still reads from preferences.
        editor.apply();
        this.value = value;
    }
}
