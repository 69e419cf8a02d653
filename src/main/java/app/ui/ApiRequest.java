package app.ui;

/** A lookup in flight: the item it fills and the item's revision when it was asked for. */
public final class ApiRequest {
    public final SelectionController controller;
    public final LookupItem item;
    public final int revision;

    public ApiRequest(SelectionController controller, LookupItem item, int revision) {
        this.controller = controller;
        this.item = item;
        this.revision = revision;
    }

    /** False once the item was asked for again or the panel was released. */
    boolean current() {
        return !controller.released && item.revision == revision;
    }
}
