/*
 * Both values come from the JVM's default locale at the moment of the call, so they follow later
 * locale changes. Either value may be an empty string.
 */
package api.client;

import java.util.Locale;

/** The device's locale, sent with profile requests. */
public class LocationInfo {

    public static String countryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String languageCode() {
        return Locale.getDefault().getLanguage();
    }
}
