/*
 * Writes one string under a key into Hawk; a later save with the same key replaces it.
 */
package app.data.store;

import com.orhanobut.hawk.Hawk;

/**
 * The app's preference store is Hawk, so a value saved here is read back with Hawk.get, as
 * IntroActivity and ResultsActivity do.
 */
public class PreferenceStore {

    public static void save(String key, String value) {
        Hawk.put(key, value);
    }
}
