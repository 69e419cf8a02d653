/*
 * Dispatches dialog clicks by a fixed action code. Most codes change MainActivity fields and
 * redraw the screen. Others open the update screen, open the key dialog, open a fixed web page or
 * finish the activity. Any code above 8 treats the target as a TranslationController and runs its
 * speechRecognizer. The target is cast inside each case, so the code passed in must match the
 * target's type.
 */
package app.ui;

import android.content.DialogInterface;

import com.briveren.app.MainActivity;
import com.briveren.app.UpdateActivity;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
	public final int action;
	public final Object target;

	public ActionDialogClickListener(int action, Object target) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Object target = this.target;
		switch (action) {
			case 0:
				int defaultTab = MainActivity.defaultTab;
				MainActivity activity = (MainActivity) target;
				activity.resetRecordingState();
				activity.customText = "";
				// The chosen lesson starts at its first sentence, with any custom text cleared.
				activity.lessonIndex = which;
				activity.sentenceIndex = 0;
				activity.recordingNotice = "";
				activity.renderScreen();
				return;
			case 1:
				int defaultTab2 = MainActivity.defaultTab;
				MainActivity activity2 = (MainActivity) target;
				activity2.getClass();
				if (which < 2) {
					// Choices 0 and 1 store speed 1.0 or 0.75 and play with it, passing true as
					// the second argument only when practiceMode is 0.
					float speed = (which == 0) ? 1.0f : 0.75f;
					activity2.playbackSpeed = speed;
					boolean slow = activity2.practiceMode == 0;
					activity2.playTts(speed, slow, false);
				} else {
					// Choices 2 and above replay at the stored speed with false as the second
					// argument, and only choice 3 passes true as the third.
					activity2.playTts(activity2.playbackSpeed, false, which == 3);
				}
				return;
			case 2:
				int defaultTab3 = MainActivity.defaultTab;
				MainActivity activity3 = (MainActivity) target;
				activity3.openUrl("https://github.com/skywind3000/ECDICT");
				return;
			case 3:
				MainActivity activity4 = (MainActivity) target;
				activity4.conversationTopic = which;
				activity4.renderScreen();
				return;
			case 4:
				int defaultTab4 = MainActivity.defaultTab;
				((MainActivity) target).renderScreen();
				return;
			case 5:
				int defaultTab5 = MainActivity.defaultTab;
				MainActivity activity5 = (MainActivity) target;
				activity5.openActivity(UpdateActivity.class);
				return;
			case 6:
				int defaultTab6 = MainActivity.defaultTab;
				((MainActivity) target).showQianwenKeyDialog();
				return;
			case 7:
				int defaultTab7 = MainActivity.defaultTab;
				((MainActivity) target).renderScreen();
				return;
			case 8:
				((MainActivity) target).finish();
				return;
			default:
				((TranslationController) target).speechRecognizer.run();
		}
	}
}
