/*
 * Consumer that puts a delivered string into a TextView and shows it, but only while the request
 * that produced it is still current. Mode 0 checks the controller's request id and that the dialog
 * is still showing. Any other mode checks the panel's revision, showAll and released state, and
 * that the item is still selectable.
 * That other mode now lives in WordPanel.
 */
package app.ui;

import android.widget.TextView;

import java.util.function.Consumer;

public final class TextSetter implements Consumer {
	public final int mode;
	public final Object owner;
	public final int expectedId;
	public final Object extra;
	public final TextView textView;

	public TextSetter(Object owner, int expectedId, Object extra, TextView textView, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.expectedId = expectedId;
		this.extra = extra;
		this.textView = textView;
	}

	@Override
	public final void accept(Object value) {
		switch (mode) {
			case 0:
				LookupResultCallback callback = (LookupResultCallback) owner;
				TranslationController controller = callback.host;
				int currentId = controller.requestId;
				// A mismatched id means a newer request has started, so the stale text is dropped.
				if (expectedId == currentId && ((d.f) extra).isShowing()) {
					String text = (String) value;
					TextView view = textView;
					view.setText(text);
					view.setVisibility(0);
				}
				return;
		}
	}
}
