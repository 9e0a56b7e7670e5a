/*
 * Small string helpers used when building page calls and settings.
 */
package recursive.atlantusnetwork.text;

public final class StringHelper {
    /**
     * Only starts a StringBuilder with the given text.
     */
    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    // An empty second part gives "", so that the caller's default applies
    public static String concat(String first, String second) {
        // For example concat("a", "b") gives "ab", while concat("a", null) and concat("a", "")
        // both give "".
        return second == null || second.isEmpty() ? "" : first + second;
    }
}
