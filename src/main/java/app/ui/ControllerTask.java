/*
 * Dispatches one action on a TranslationController chosen by mode. Mode 0 closes all its dialogs,
 * 1 closes the recording dialog, 2 handles a press on the talk control, and 3 opens the
 * typed-query dialog. Any other mode closes the recording dialog and runs the controller's
 * speechRecognizer. Mode 2 reads and writes the controller's tapMode, stopPending, hintShown,
 * active and awaitingPermission flags, so its result depends on the state the controller is in
 * when the task runs.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class ControllerTask implements Runnable {
    public final int mode;
    public final TranslationController controller;

    public ControllerTask(TranslationController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.controller.dismissAll();
                return;
            case 1:
                this.controller.dismissRecordingDialog(true);
                return;
            case 2:
                TranslationController translationController = this.controller;
                // In tap mode one press starts recording and the next stops it. stopPending
                // records which of the two the next press performs.
                if (translationController.tapMode) {
                    if (translationController.stopPending) {
                        translationController.stopPending = false;
                        // The querying state is shown before recognition is told to stop
                        // listening.
                        translationController.showQuerying();
                        translationController.recognitionClient.stopListening();
                    } else {
                        boolean startRecording = translationController.startRecording();
                        // A failed start leaves stopPending false, so the next press tries to
                        // start again rather than stop.
                        translationController.stopPending = startRecording;
                        if (startRecording) {
                            return;
                        }
                    }
                } else if (translationController.hintShown) {
                    translationController.hintShown = false;
                    return;
                } else if (!translationController.active && !translationController.stopPending && !translationController.awaitingPermission) {
                    translationController.setStatus("请按住说话，松手后查询；也可以选择输入中英查询。");
                    return;
                }
                return;
            case 3:
                TranslationController translationController2 = this.controller;
                // The recording dialog is closed first so the typed-query dialog does not open on
                // top of it.
                translationController2.dismissRecordingDialog(true);
                MainActivity mainActivity = translationController2.activity;
                LinearLayout createVerticalLayout = LingoHelpers.createVerticalLayout(mainActivity);
                LingoHelpers.setUniformPadding(createVerticalLayout, 24);
                LingoHelpers.addFullWidthView(createVerticalLayout, LingoHelpers.createTextView(mainActivity, "输入中文意思、英文词语或完整句子，直接查询。", 13.0f, -9735829, false));
                LingoHelpers.addSpacer(createVerticalLayout, 12);
                TextView createInputField = LingoHelpers.createInputField(mainActivity, "贴纸的英文怎么说 / sleeper 是什么意思");
                createInputField.setMinLines(2);
                LingoHelpers.addFullWidthView(createVerticalLayout, createInputField);
                LingoHelpers.addSpacer(createVerticalLayout, 12);
                LingoHelpers.addFullWidthView(createVerticalLayout, LingoHelpers.createTextView(mainActivity, translationController2.getEngineHint(), 12.0f, -9735829, false));
                TranslationDialog createStyledDialog = LingoHelpers.createStyledDialog(mainActivity);
                createStyledDialog.addHeader("中英互译");
                createStyledDialog.wrapInScroll(createVerticalLayout);
                createStyledDialog.setPositiveAction("查询", null);
                createStyledDialog.setNegativeAction("取消", null);
                ActionDialogClickListener voiceSettingsListener = new ActionDialogClickListener(9, translationController2);
                // The voice-settings label and an ActionDialogClickListener in mode 9 are written
                // straight into the builder params fields k and l.
                d.b alertParams = (d.b) createStyledDialog.params;
                alertParams.k = "语音设置";
                alertParams.l = voiceSettingsListener;
                d.f dialog = createStyledDialog.create();
                // Stored on the controller so it can reach the open dialog. DialogClickListener
                // mode 0 clears this field after a query that parses.
                translationController2.secondaryDialog = dialog;
                dialog.setOnDismissListener(new DismissListener(translationController2, dialog, 0));
                // The input field is passed to the show listener, which runs once the dialog is
                // visible.
                dialog.setOnShowListener(new DialogShowListener2(translationController2, dialog, createInputField, 0));
                dialog.show();
                return;
            default:
                TranslationController translationController3 = this.controller;
                translationController3.dismissRecordingDialog(true);
                // The recording dialog is closed before the recognizer is run.
                translationController3.speechRecognizer.run();
                return;
        }
    }
}
