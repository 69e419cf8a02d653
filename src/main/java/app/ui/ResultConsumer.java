/*
 * Routes a string to one of two user-visible outputs, chosen by kind. Kind 0 shows it as a status
 * message on MainActivity, and any other kind shows it as a toast through the context of the
 * TtsPlayer held as target.
 */
package app.ui;

import com.briveren.app.MainActivity;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    /**
     * 0 means a MainActivity status message. Any other value means a toast.
     */
    public final int kind;
    public final Object target;

    public ResultConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object objStudent) {
        Object feedbackStudentPlen = this.target;

        switch (kind) {
            // Target must be a MainActivity and the accepted value a String.
            case 0:
                String POS = (String) objStudent;
                MainActivity speeker = (MainActivity) feedbackStudentPlen;
                speeker.showStatusMessage(POS);
                return;

            // Target must be a TtsPlayer; its context is used to show the toast.
            default:
                String studentNam = (String) objStudent;
                TtsPlayer textSpeech = (TtsPlayer) feedbackStudentPlen;
                ToastUtil.showToast(textSpeech.context, studentNam);
                return;
        }
    }
}
