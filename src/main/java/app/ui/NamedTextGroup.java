/*
 * Groups a title, subtitle and detail with items exposed as a read-only view; the caller's list
 * still backs that view.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NamedTextGroup {
    public final String title, subtitle, detail;
    public final List<String> items;

    public NamedTextGroup(String title, String subtitle, String detail, ArrayList<String> items) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.items = Collections.unmodifiableList(items);
    }
}
