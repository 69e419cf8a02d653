/*
 * Receives the outcome of one word lookup and fills the lookup dialog. Results are ignored when
 * the controller has moved on to another request id or the dialog is no longer showing. onText
 * shows a not-found title with the returned text, shows the primary button, and shows the
 * secondary one only when showSecondary is set. onFailure takes a StringRecord of entry fields,
 * marks that a lookup succeeded, renders the entry, and enables the open and copy buttons with new
 * listeners.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.translate.TranslationResult;

import com.google.android.material.button.MaterialButton;

public final class LookupResultCallback implements TextCallback {
	public final TranslationController host;
	public final int requestId;
	public final d.f dialog;
	public final TextView titleView;
	public final TextView bodyView;
	public final MaterialButton openButton;
	public final TextView resultView;
	public final MaterialButton copyButton;
	public final boolean canCopy;
	public final String query;
	public final TranslationResult speaker;
	public final MaterialButton primaryButton;
	public final MaterialButton secondaryButton;
	public final boolean showSecondary;

	public LookupResultCallback(TranslationController controller, int requestId, d.f dialog, TextView titleView, TextView bodyView, MaterialButton openButton, TextView resultView, MaterialButton copyButton, boolean canCopy, String query, TranslationResult speaker, MaterialButton primaryButton, MaterialButton secondaryButton, boolean showSecondary) {
		this.host = controller;
		this.requestId = requestId;
		this.dialog = dialog;
		this.titleView = titleView;
		this.bodyView = bodyView;
		this.openButton = openButton;
		this.resultView = resultView;
		this.copyButton = copyButton;
		this.canCopy = canCopy;
		this.query = query;
		this.speaker = speaker;
		this.primaryButton = primaryButton;
		this.secondaryButton = secondaryButton;
		this.showSecondary = showSecondary;
	}

	@Override
	public final void onText(String translated) {
		int currentId = this.host.requestId;
		if (this.requestId == currentId && this.dialog.isShowing()) {
			this.titleView.setText("暂时没查到");
			this.bodyView.setText(translated);
			this.primaryButton.setVisibility(0);
			// 8 hides the secondary button completely (GONE), and 0 shows it.
			int visibility = !this.showSecondary ? 8 : 0;
			this.secondaryButton.setVisibility(visibility);
		}
	}

	@Override
	public final void onFailure(Object failed) {
		StringRecord record = (StringRecord) failed;
		TranslationController controller = this.host;
		int currentId = controller.requestId;
		if (this.requestId == currentId && this.dialog.isShowing()) {
			Context context = controller.activity;
			SharedPreferences prefs = context.getSharedPreferences("lookup_discovery_v1", 0);
			// The flag is written only once; later calls find it already set and skip the write.
			if (!prefs.getBoolean("successful_lookup", false)) {
				context.getSharedPreferences("lookup_discovery_v1", 0).edit().putBoolean("successful_lookup", true).apply();
			}
			String title = record.first;
			TextView titleView = this.titleView;
			titleView.setText(title);
			// The body starts with the note, passed through appendAll with a newline when the note
			// is non-empty, followed by the second field.
			StringBuilder body = new StringBuilder().append(record.note.isEmpty() ? "" : StringHelpers.StringAppender.appendAll(new StringBuilder(), record.note, "\n")).append(record.second);
			String third = record.third;
			// third is added after a blank line only when it is non-empty, and fourth always
			// follows another blank line; with the note empty, second "a", third "" and fourth
			// "b", the text is "a", a blank line, then "b".
			String text = body.append(!third.isEmpty() ? "\n\n".concat(third) : "").append("\n\n").append(record.fourth).toString();
			TextView bodyView = this.bodyView;
			bodyView.setText(text);
			MaterialButton openButton = this.openButton;
			openButton.setEnabled(true);
			int id = this.requestId;
			TextView resultView = this.resultView;
			// The open listener gets the record together with this request id, the dialog and the
			// result view.
			openButton.setOnClickListener(new ClickListener(this, record, id, this.dialog, resultView));
			MaterialButton copyButton = this.copyButton;
			copyButton.setEnabled(true);
			boolean canCopy = this.canCopy;
			MaterialButton target = this.copyButton;
			String query = this.query;
			TranslationResult speaker = this.speaker;
			// The copy listener gets canCopy, the record, the button, the query and the speaker as
			// they were captured for this request.
			copyButton.setOnClickListener(new CopyOrSaveClickListener(this, canCopy, record, target, query, speaker));
		}
	}
}
