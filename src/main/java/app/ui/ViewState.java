/*
 * Holds a label and checked flag next to a fixed enabled flag.
 */
package app.ui;

public final class ViewState {
    public final boolean enabled;
    public String label = "";
    public boolean checked;

    public ViewState(boolean enabled) {
        this.enabled = enabled;
    }
}
