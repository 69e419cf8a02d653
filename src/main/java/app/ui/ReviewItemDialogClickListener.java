/*
 * Dialog button listener for one review item with three modes: 0 speaks the item, 1 asks for
 * confirmation to delete it and any other mode deletes it. Mode 1 installs a second listener in
 * mode 2 as the confirm button, so deleting from the list takes two clicks.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briveren.app.MainActivity;

import dialog.AlertParams;
import app.ui.StringAppender;

public final class ReviewItemDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final ReviewItem item;
    public final MainActivity activity;

    public ReviewItemDialogClickListener(MainActivity mainActivity, ReviewItem reviewItem, int mode) {
        this.which = mode;
        this.activity = mainActivity;
        this.item = reviewItem;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ReviewItem item = this.item;
        MainActivity activity = this.activity;
        switch (this.which) {
            case 0:
                // The meaning is spoken when present, otherwise the word itself, e.g. an item with
                // an empty meaning speaks its word.
                activity.speechSynthesizer.speak(item.meaning.isEmpty() ? item.word : item.meaning);
                return;
            case 1:
                int i2 = MainActivity.defaultTab;
                activity.getClass();
                TranslationDialog builder = LingoHelpers.createStyledDialog(activity);
                String message = StringAppender.join(new StringBuilder("\u5220\u9664 \u201c"), item.word, "\u201d \u53ca\u5176\u590d\u4e60\u8fdb\u5ea6\uff1f");
                ((AlertParams) builder.background).message = message;
                // Confirming runs this class again in delete mode for the same item; the negative
                // button only closes the dialog.
                builder.setPositiveAction("\u5220\u9664", new ReviewItemDialogClickListener(activity, item, 2));
                builder.setNegativeAction("\u53d6\u6d88", null);
                builder.show();
                return;
            default:
                SQLiteOpenHelper helper = activity.wordDatabase;
                String[] whereArgs = new String[1];
                long id = item.id;
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                whereArgs[0] = String.valueOf(id);
                // Deletes the row whose id equals item.id from the words table, passed as a bound
                // argument.
                writableDatabase.delete("words", "id=?", whereArgs);
                // The screen is rendered again so the deleted item disappears.
                activity.renderScreen();
                return;
        }
    }
}
