/*
 * Turns an exception into a user message through TranslationService.errorMessage and passes it to
 * the callback's onError. Both values of kind take the same path.
 */
package app.ui;

public final class ErrorReporter implements Runnable {
    public final int kind;
    public final Exception error;

    public final TranslationService owner;
    public final TestStateUi callback;

    /**
     * The int argument is stored as kind and chooses the branch taken in run.
     */
    public ErrorReporter(TranslationService owner, TestStateUi callback, Exception error, int i) {
        this.kind = i;
        this.owner = owner;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Exception error = this.error;

                TestStateUi callback = this.callback;
                String errorMessage = TranslationService.errorMessage(error);
                callback.onError(errorMessage);

                return;
            }
            default: {
                Exception error = this.error;

                TestStateUi callback = this.callback;
                String errorMessage = TranslationService.errorMessage(error);
                callback.onError(errorMessage);
            }
        }
    }
}
