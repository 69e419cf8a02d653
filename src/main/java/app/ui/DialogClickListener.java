/*
 * Handles button taps selected by mode, casting context, payload and target differently for each
 * mode. Mode 0 submits a typed query, and 1 copies a sentence translation or saves a word from the
 * word panel. Mode 2 toggles hiding of review views, 3 starts a background test, and any other
 * mode copies diagnostic text to the clipboard. The casts hold only when the constructor arguments
 * match the mode; otherwise the tap throws ClassCastException.
 * Mode 1 now lives in WordPanel.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

import app.ui.compat.ActionRunnable;
import app.ui.compat.AnalysisResult;

import java.util.ArrayList;
import java.util.Iterator;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Object context;
    public final Object payload;
    public final KeyEvent.Callback target;

    public DialogClickListener(int mode, KeyEvent.Callback target, Object context, Object payload) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                EditText editText = (EditText) this.payload;
                d.A_2 dialog = (d.f) this.target;
                TranslationController translationController = (TranslationController) this.context;
                try {
                    // Parsing serves only as validation: its result is discarded and the raw text
                    // goes to showResult. Any exception keeps the dialog open and shows its
                    // message on the field.
                    WordQueryParser.parseQuery(editText.getText().toString());
                    dialog.dismiss();
                    translationController.secondaryDialog = null;
                    // startAction runs after the dialog is dismissed and secondaryDialog cleared,
                    // and before showResult.
                    translationController.startAction.run();
                    translationController.showResult(editText.getText().toString(), "输入查词", false);
                    return;
                } catch (Exception e) {
                    editText.setError(e.getMessage());
                    return;
                }
            case 2:
                int defaultTab = MainActivity.defaultTab;
                boolean[] hidden = (boolean[]) this.context;
                // The flag sits in a one-element array so every listener sharing it sees the same
                // state; each tap flips it.
                hidden[0] = !hidden[0];
                // Visibility 4 is View.INVISIBLE, which hides the views but keeps their space; 0
                // is View.VISIBLE.
                Iterator it = ((ArrayList) this.payload).iterator();
                while (it.hasNext()) {
                    ((View) it.next()).setVisibility(hidden[0] ? 4 : 0);
                }
                ((MaterialButton) this.target).setText(hidden[0] ? "显示释义与原句" : "遮住释义，先回想");
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.context;
                TextView statusView = (TextView) this.payload;
                d.f testDialog = (d.f) this.target;
                int defaultTab2 = MainActivity.defaultTab;
                statusView.setText("正在测试…");
                // The dialog and the status view are handed to an AnalysisResult in mode 17, which
                // is passed to the worker job.
                testDialog.i(-1).setEnabled(false);
                TranslationService translationService = mainActivity.workerPool;
                AnalysisResult analysisResult = new AnalysisResult(testDialog, 17, statusView);
                // If the service is cancelled, no job is submitted.
                if (!translationService.cancelled) {
                    translationService.executor.execute(new ActionRunnable(translationService, 11, analysisResult));
                    return;
                }
                return;
            // Copies the payload string under the pronunciation-diagnostics label and relabels the
            // dialog's button -1 to say it was copied.
            default:
                ((ClipboardManager) ((Activity) this.context).getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("拾词发音诊断", (String) this.payload));
                ((d.f) this.target).i(-1).setText("已复制");
                return;
        }
    }
}
