/*
 * Holds four strings fixed at construction and a mutable note that starts as an empty string.
 */
package app.ui;

public final class StringRecord {
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public String note = "";

    public StringRecord(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
