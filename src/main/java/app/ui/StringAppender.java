/*
 * Appends parts onto a builder the caller passes in and returns the builder's whole text, so
 * anything already in it comes first.
 */
package app.ui;

/** Builds strings from parts on a given builder. */
public final class StringAppender {
    public static String appendAll(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Despite its name, adds no list: only separator then last, e.g. a builder holding "a" with ",
     * " and "b" gives "a, b".
     */
    public static String joinWith(StringBuilder builder, String separator, String last) {
        return builder.append(separator).append(last).toString();
    }

    private StringAppender() {}
}
