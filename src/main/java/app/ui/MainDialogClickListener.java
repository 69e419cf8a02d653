/*
 * Handles two choice dialogs on the main screen. Action 0 is the source menu: item 0 opens an
 * input dialog for custom practice text, and any other item lists the saved review items and
 * reopens this listener with action 1. Action 1 takes the picked review item and restarts practice
 * on it.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.briveren.app.MainActivity;

import java.util.ArrayList;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
	public final int action;
	public final MainActivity activity;
	public final ArrayList items;

	public MainDialogClickListener(MainActivity activity, ArrayList list, int action) {
		this.action = action;
		this.activity = activity;
		this.items = list;
	}

	@Override
	public final void onClick(DialogInterface di, int which) {
		ArrayList items = this.items;
		MainActivity activity = this.activity;
		switch (action) {
			case 0:
				int defaultTab = MainActivity.defaultTab;
				activity.getClass();
				int i = 0;
				// Entry 0 is the paste option, and any other index goes to the saved items, which
				// must not be empty.
				if (which == 0) {
					EditText editText = UiHelper.createInputField(activity, "粘贴一段英文（最多 2000 字符）");
					editText.setMinLines(4);
					AlertBuilder builder = UiHelper.createStyledDialog(activity);
					builder.addHeader("我的练习素材");
					builder.wrapInScroll(editText);
					builder.setPositiveAction("开始练习", null);
					builder.setNegativeAction("取消", null);
					d.f dialog = builder.create();
					// The positive button has a null listener here; InputDialogShowListener receives
					// the field, the activity and the dialog once the dialog is shown.
					dialog.setOnShowListener(new InputDialogShowListener(0, editText, activity, dialog));
					dialog.show();
				} else if (items.isEmpty()) {
					ToastUtil.showToast(activity, "生词本还没有内容");
				} else {
					String[] titles = new String[items.size()];
					while (true) {
						String[] optionTitles = titles;
						if (i >= items.size()) {
							AlertBuilder builder = UiHelper.createStyledDialog(activity);
							builder.addHeader("选择原句");
							builder.setListItems(optionTitles, new MainDialogClickListener(activity, items, 1));
							builder.show();
							break;
						}
						// Each title is the word, a dash, then the sentence, built in list order
						// so that the clicked index maps straight back into items.
						optionTitles[i] = ((ReviewItem) items.get(i)).word + " — " + ((ReviewItem) items.get(i)).sentence;
						i++;
						titles = optionTitles;
					}
				}
				return;
			default:
				int reviewTab = MainActivity.defaultTab;
				activity.getClass();
				// which indexes the same list the titles were built from.
				ReviewItem selectedItem = (ReviewItem) items.get(which);
				activity.resetRecordingState();
				activity.sentenceIndex = 0;
				// A review item with an empty sentence falls back to its word as the practice
				// text.
				activity.customText = selectedItem.sentence.isEmpty() ? selectedItem.word : selectedItem.sentence;
				activity.recordingNotice = "";
				activity.renderScreen();
		}
	}
}
