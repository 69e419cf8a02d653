/*
 * Handles two speech timeouts; the token check keeps an old timer from failing a newer session.
 * Mode 0 fails a session that is still current, and any other mode enforces the 30-second limit
 * unless the session is already stopping.
 */
package app.ui;

public final class SpeechTimeoutTask implements Runnable {
    public final int mode;
    public final SpeechSession recognizer;
    public final int token;

    public SpeechTimeoutTask(SpeechSession recognizer, int token, int mode) {
        this.mode = mode;
        this.recognizer = recognizer;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (mode) {
  case 0:
    SpeechSession recognizer = this.recognizer;
    int token = this.token;
            if (recognizer.isCurrent(token)) recognizer.fail("语音识别超时，请重试或输入查词");
            return;
  default:
    int token1 = this.token;
    SpeechSession recognizer1 = this.recognizer;
            if (recognizer1.isCurrent(token1) && !recognizer1.stopping) {
                recognizer1.fail("一次最多说 30 秒，已取消，请重新按住说话");
            }
            return;
        }
    }
}
