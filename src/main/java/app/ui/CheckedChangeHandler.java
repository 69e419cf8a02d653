/*
 * A shared checked-change listener whose kind selects the action. Kind 0 toggles a MetricsQueue
 * and records that the question was asked; kind 2 switches pronunciation language between Auto
 * and English and replays the preview. Kind 1 (the feedback category) and the update channel now
 * live in FeedbackActivity and UpdateActivity.
 */
package app.ui;

import android.widget.CompoundButton;

import com.briveren.app.AnalyticsActivity;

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
        }
    }

}
