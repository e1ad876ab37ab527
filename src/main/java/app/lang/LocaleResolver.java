/*
 * Builds a Locale from a stored language code.
 */
package app.lang;

import java.util.Locale;

/** Turns a stored language code such as "fr" or "pt_BR" into a Locale. */
public class LocaleResolver {

    public static Locale toLocale(String code) {
        // Underscores and hyphens both split the code, and parts after the second are ignored, so
        // "a-b-c" gives language a and country b.
        String[] parts = code.split("[_-]");
        if (parts.length == 1) return new Locale(parts[0]);
        return new Locale(parts[0], parts[1]);
    }
}
