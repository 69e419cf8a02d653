/*
 * Handles clicks on a transcript draft, choosing the action from `kind`. Kind 0 builds and shows a
 * dialog for the draft, with a header, a description and three buttons. Any other kind passes the
 * draft's text to the activity's speechSynthesizer.copy.
 */
package app.ui;

import android.view.View;

import com.briveren.app.MainActivity;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final TranscriptDraft item;

    public ItemClickListener(MainActivity owner, TranscriptDraft item, int kind) {
        this.kind = kind;
        this.activity = owner;
        this.item = item;
    }

    @Override public final void onClick(View ignored) {
        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
                // The deck name is read when the click happens and passed on to the show listener.
                final String targetDeck = activity.deckName;
                TranslationDialog builder = LingoHelpers.createStyledDialog(activity);
                final TranscriptDraft selected = this.item;
                builder.addHeader(selected.text);
                // Empty when the draft has no source; otherwise the wrapped source text is placed
                // before the language line.
                String description = selected.source.isEmpty() ? ""
                        : StringHelpers.StringAppender.appendWrapped(new StringBuilder("/"),
                                selected.source, "/\n\n");
                d.b params = (d.b) builder.params;
                params.f = description + selected.language;
                // Buttons are registered with null listeners here; the dialog, the draft and the
                // deck name are handed to DialogShowListener4 when the dialog is shown.
                builder.setPositiveAction("加入我的生词", null);
                params.k = "听发音";
                params.l = null;
                builder.setNegativeAction("关闭", null);
                final d.f dialog = builder.create();
                dialog.setOnShowListener(
                    new DialogShowListener4(activity, dialog, selected, targetDeck, 0));
                dialog.show();
                break;
            default:
                this.activity.speechSynthesizer.copy(this.item.text);
                break;
        }
    }
}
