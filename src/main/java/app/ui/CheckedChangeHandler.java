/*
 * A shared checked-change listener whose kind selects the action. Kind 0 toggles a MetricsQueue
 * and records that the question was asked; kind 1 records a feedback category; kind 2 switches
 * pronunciation language between Auto and English and replays the preview; any other kind switches
 * the update channel.
 */
package app.ui;

import android.widget.CompoundButton;

import com.briveren.app.AnalyticsActivity;
import com.briveren.app.FeedbackActivity;
import com.briveren.app.UpdateActivity;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object payload;

    public final Object owner;

    public CheckedChangeHandler(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 0: {
                AnalyticsActivity activity = (AnalyticsActivity) owner;
                MetricsQueue preferences = (MetricsQueue) payload;

                // reset runs before the flag is written, and the flag is written under the queue's
                // lock with apply, which saves in the background.
                preferences.reset(isChecked);

                synchronized (preferences) {
                    preferences.prefs.edit().putBoolean("asked", true).apply();
                }

                activity.statusText.setText(isChecked ? "已开启。只发送下方列出的固定信息。" : "已关闭，待发送队列已清空。已上传的数据可在下方删除。");

                return;
            }
            case 1: {
                FeedbackActivity activity = (FeedbackActivity) owner;

                // Only the button being checked writes its category; the uncheck event of the
                // previous button is ignored, so the last checked button wins.
                if (isChecked) {
                    String category = (String) payload;
                    activity.category = category;
                }

                return;
            }
            case 2: {
                VoiceOption[] options = (VoiceOption[]) owner;
                VoiceOption option = options[0];

                String languageType = isChecked ? "Auto" : "English";
                // The option is replaced rather than changed, keeping its voice and speed.
                options[0] = new VoiceOption(
                        option.voice,
                        languageType,
                        option.speed
                );
                ((PreviewRunnable) payload).run();
                return;
            }
            default: {
                UpdateActivity activity = (UpdateActivity) owner;

                final String channel = (String) payload;

                if (isChecked) {
                    UpdateManager manager = activity.updater;
                    synchronized (manager) {
                        // The switch is ignored while a check is running or for any channel other
                        // than stable or preview, yet refreshUi still runs so the controls show
                        // the channel actually in effect.
                        if (!manager.checking && ("stable".equals(channel) || "preview".equals(channel))) {
                            manager.channel = channel;
                            manager.release = null;
                            // The stored release, last check time, verified envelope and ready
                            // file are all reset, so nothing from the previous channel remains.
                            manager.prefs.edit().putString("channel", channel).putLong("last_check",
                                    0L).remove("verified_envelope").apply();
                            if (manager.readyFile.exists()) manager.readyFile.delete();
                            manager.statusMessage = "已切换，点击检查获取该通道的版本。";
                            manager.notifyState();
                        }
                    }
                    activity.refreshUi();
                }
            }
        }
    }

}
