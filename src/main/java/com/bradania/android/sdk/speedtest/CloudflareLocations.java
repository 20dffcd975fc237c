/*
 * Builds two static lookup maps, city and country code, from one table of IATA codes when the
 * class is first loaded. Each row of COLOS holds code, city and country, and the static block
 * splits it into the two public maps, so both always have the same keys. Lookups match the exact,
 * case-sensitive code, and a code missing from the table gives null from both maps.
 */
package com.bradania.android.sdk.speedtest;

import java.util.HashMap;
import java.util.Map;

/**
 * City and ISO country of the CDN's major points of presence, by the IATA code the trace
 * reports as "colo". Codes not listed here give null.
 */
public class CloudflareLocations {

    /**
     * Each row must hold exactly three strings in the order code, city, country, since a shorter
     * row would throw ArrayIndexOutOfBoundsException while the class initializes.
     */
    private static final String[][] COLOS = {
            {"LHR", "London", "GB"}, {"MAN", "Manchester", "GB"}, {"EDI", "Edinburgh", "GB"},
            {"DUB", "Dublin", "IE"}, {"AMS", "Amsterdam", "NL"}, {"BRU", "Brussels", "BE"},
            {"CDG", "Paris", "FR"}, {"MRS", "Marseille", "FR"}, {"FRA", "Frankfurt", "DE"},
            {"DUS", "Dusseldorf", "DE"}, {"HAM", "Hamburg", "DE"}, {"MUC", "Munich", "DE"},
            {"BER", "Berlin", "DE"}, {"ZRH", "Zurich", "CH"}, {"GVA", "Geneva", "CH"},
            {"VIE", "Vienna", "AT"}, {"MAD", "Madrid", "ES"}, {"BCN", "Barcelona", "ES"},
            {"LIS", "Lisbon", "PT"}, {"MXP", "Milan", "IT"}, {"FCO", "Rome", "IT"},
            {"CPH", "Copenhagen", "DK"}, {"ARN", "Stockholm", "SE"}, {"OSL", "Oslo", "NO"},
            {"HEL", "Helsinki", "FI"}, {"WAW", "Warsaw", "PL"}, {"PRG", "Prague", "CZ"},
            {"BUD", "Budapest", "HU"}, {"OTP", "Bucharest", "RO"}, {"SOF", "Sofia", "BG"},
            {"ATH", "Athens", "GR"}, {"IST", "Istanbul", "TR"}, {"KBP", "Kyiv", "UA"},
            {"TLV", "Tel Aviv", "IL"}, {"DXB", "Dubai", "AE"}, {"JNB", "Johannesburg", "ZA"},
            {"CPT", "Cape Town", "ZA"}, {"EWR", "Newark", "US"}, {"IAD", "Ashburn", "US"},
            {"ATL", "Atlanta", "US"}, {"MIA", "Miami", "US"}, {"ORD", "Chicago", "US"},
            {"DFW", "Dallas", "US"}, {"DEN", "Denver", "US"}, {"LAX", "Los Angeles", "US"},
            {"SJC", "San Jose", "US"}, {"SEA", "Seattle", "US"}, {"YYZ", "Toronto", "CA"},
            {"YVR", "Vancouver", "CA"}, {"MEX", "Mexico City", "MX"}, {"GRU", "Sao Paulo", "BR"},
            {"EZE", "Buenos Aires", "AR"}, {"SCL", "Santiago", "CL"}, {"BOG", "Bogota", "CO"},
            {"NRT", "Tokyo", "JP"}, {"KIX", "Osaka", "JP"}, {"ICN", "Seoul", "KR"},
            {"HKG", "Hong Kong", "HK"}, {"SIN", "Singapore", "SG"}, {"BOM", "Mumbai", "IN"},
            {"DEL", "New Delhi", "IN"}, {"SYD", "Sydney", "AU"}, {"MEL", "Melbourne", "AU"},
            {"AKL", "Auckland", "NZ"},
    };

    /**
     * Keyed by the upper-case code: cities.get("FRA") gives "Frankfurt" and
     * countryCodes.get("FRA") gives "DE", while "fra" gives null.
     */
    public static final Map<String, String> cities = new HashMap<>();
    public static final Map<String, String> countryCodes = new HashMap<>();

    static {
        // A repeated code overwrites its earlier row in both maps, so the last row for a code
        // wins.
        for (String[] colo : COLOS) {
            cities.put(colo[0], colo[1]);
            countryCodes.put(colo[0], colo[2]);
        }
    }
}
