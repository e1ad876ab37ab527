/*
 * Formats language names for display.
 */
package app.lang;

/** Display helpers for language names. */
public class LocaleNames {

    /** Upper-cases the first letter, e.g. "français" gives "Français". */
    public static String capitalize(String name) {
        // Null or empty input comes back unchanged, and the upper-casing follows the default
        // locale.
        if (name == null || name.isEmpty()) return name;
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
