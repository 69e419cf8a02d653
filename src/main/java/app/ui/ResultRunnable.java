/*
 * Passes a result to PanelActions only if expectedId still equals owner.generation when the
 * runnable runs, so results from requests that have been replaced are dropped.
 */
package app.ui;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final HttpRequestRunner owner;
    public final int expectedId;
    public final PanelActions listener;
    public final String text;

    public ResultRunnable(HttpRequestRunner owner, int expectedId, PanelActions listener, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.expectedId = expectedId;
        this.listener = listener;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 speaks the text and kind 1 copies it. Any other kind treats text as a language
        // code and speaks a fixed failure message instead.
        switch (kind) {
            case 0 -> {
                if (expectedId == owner.generation) {
                    listener.speak(text);
                }
            }
            case 1 -> {
                if (expectedId == owner.generation) {
                    listener.copy(text);
                }
            }
            default -> {
                if (expectedId == owner.generation) {
                    // "en" selects the message about online recognition failing while the
                    // recording can still be replayed. Any other code selects the message
                    // suggesting a check of the network and voice permission, or typed input
                    // instead.
                    listener.speak(!"en".equals(text) ? "语音识别未完成，请检查网络和千问语音权限；也可以输入中英文查询。" : "在线识别未完成，请检查网络和语音模型权限。录音仍可回听。");
                }
            }
        }
    }
}
