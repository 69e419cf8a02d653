/*
 * Stops the voice preview and updates a status view. Mode 0 says the preview stopped; any other
 * mode says the settings changed and apply across the app once saved.
 */
package app.ui;

import android.widget.TextView;

public final class PreviewRunnable implements Runnable {
    public final int mode;
    public final TtsPlayer owner;
    public final TextView statusView;

    public PreviewRunnable(TtsPlayer owner, TextView statusView, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.stopPlayback();
                statusView.setText("已停止试听");
                return;
            default:
                owner.stopPlayback();
                statusView.setText("已调整 · 点击试听听听效果，保存后全 App 生效");
                return;
        }
    }
}
