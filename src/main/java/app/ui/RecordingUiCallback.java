/*
 * Connects recording, AI-organizing, word-lookup and swipe-gesture callbacks to MainActivity by
 * writing straight into the activity's public fields, buttons and status text. The organize
 * callbacks (onFailure, onText) both clear activity.aiOrganizing and then redraw the content, but
 * only when tab 1 is showing in vocabulary mode 2. resolveSwipeState reads the voice controller's
 * recording overlay. It turns a touch point into one of three states and restyles the overlay
 * label and indicator to match.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

import java.io.File;

import overlay.RecordingOverlay;

public final class RecordingUiCallback implements WordPanelListener, TextCallback, RecordingCallback {
    public final MainActivity activity;

    public RecordingUiCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioSaved(File file) {
        // captureFile is stored before the buttons are enabled, so the playback and recognition
        // actions can find it. The play and recognize buttons may be null and are guarded, while
        // startRecordingButton is assumed to exist.
        activity.captureFile = file;
        if (activity.playRecordingButton != null) {
            activity.playRecordingButton.setEnabled(true);
        }
        if (activity.recognizeButton != null) {
            activity.recognizeButton.setEnabled(true);
        }
        activity.startRecordingButton.setEnabled(true);
        // The label means "record again", and the status text says the recording is saved and can
        // be replayed or recognized online.
        activity.startRecordingButton.setText("再录一次");
        activity.recordingStatusText.setText("录音已保存 · 可回听或在线识别");
    }

    @Override
    public void onFailure(Object payload) {
        // This path treats the payload as a finished PracticeSet. The cast sits outside the try,
        // so a payload of another type throws after aiOrganizing has already been cleared.
        activity.aiOrganizing = false;
        PracticeSet practiceSet = (PracticeSet) payload;
        try {
            activity.aiTranslatorConfig.save(practiceSet);
            // With three entries this produces "整理完成，共 3 组。"; an empty set gets the message that
            // nothing worth comparing was found.
            activity.aiOrganizeResult = practiceSet.entries.isEmpty() ? "整理完成，未发现值得比较的词组。" : "整理完成，共 " + practiceSet.entries.size() + " 组。";
            activity.showAiComparisons = true;
            activity.comparisonSearch = "";
        } catch (Exception exception) {
            // If the save fails, showAiComparisons and comparisonSearch are left unchanged and
            // only the result message is set.
            activity.aiOrganizeResult = "整理完成，但结果未能保存，请重试。";
        }
        if (activity.selectedTab == 1 && activity.vocabularyMode == 2) {
            activity.refreshContent();
        }
    }

    @Override
    public void onFinished() {
        // The status text asks the user to record at least one second, because this callback is
        // reached after a too-short or interrupted take.
        activity.startRecordingButton.setEnabled(true);
        activity.startRecordingButton.setText("重新录音");
        activity.recordingStatusText.setText("录音太短或麦克风中断，请录制至少一秒后重试。");
    }

    @Override
    public void onText(String text) {
        activity.aiOrganizing = false;
        activity.aiOrganizeResult = text;
        if (activity.selectedTab == 1 && activity.vocabularyMode == 2) {
            activity.refreshContent();
        }
    }

    @Override
    public void onHidden() {
        SharedPreferences preferences = activity.getSharedPreferences("lookup_discovery_v1", Context.MODE_PRIVATE);
        // The successful_lookup flag is only ever written as true, so once set it stays set and
        // the write is skipped on later calls.
        if (!preferences.getBoolean("successful_lookup", false)) {
            activity.getSharedPreferences("lookup_discovery_v1", Context.MODE_PRIVATE).edit().putBoolean("successful_lookup", true).apply();
        }
    }

    @Override
    public void showWords(String item, boolean fromClipboard, LookupResultConsumer onDismiss) {
        // Any earlier secondary dialog is dismissed first, so its reference is not overwritten
        // while it is still showing.
        if (activity.secondaryDialog != null) {
            activity.secondaryDialog.dismiss();
        }
        activity.secondaryDialog = LingoHelpers.showEditDialog(activity, item, fromClipboard, false, onDismiss);
        activity.secondaryDialog.show();
    }

    @Override
    public void close() {
        // Only tabs 0 and 1 are re-rendered when the word panel closes.
        if (activity.selectedTab == 0 || activity.selectedTab == 1) {
            activity.renderScreen();
        }
    }

    /**
     * Returns 1 when the point lies in the overlay label's bounds grown by 12dp, 0 when it is
     * outside and the gesture did not start in the bar, and 2 otherwise, which includes the case
     * where no stop is pending. Example: a 200x40 label at (100,500) with a slop of 24px gives the
     * rect 76..324 by 476..564, so the point (150,520) returns 1.
     */
    public int resolveSwipeState(float x, float y, boolean startedInBar) {
        VoiceQueryController voiceQueryController = activity.speechController;
        int swipeState = 2;
        if (voiceQueryController.stopPending && voiceQueryController.recordingOverlay != null) {
            RecordingOverlay recordingOverlay = voiceQueryController.recordingOverlay;
            int[] loc = new int[2];
            ((TextView) recordingOverlay.label).getLocationOnScreen(loc);
            int slop = LingoHelpers.dpToPx(voiceQueryController.activity, 12.0F);
            RectF rect = new RectF(loc[0] - slop, loc[1] - slop, loc[0] + ((TextView) recordingOverlay.label).getWidth() + slop, loc[1] + ((TextView) recordingOverlay.label).getHeight() + slop);
            if (rect.contains(x, y)) {
                swipeState = 1;
            } else if (!startedInBar) {
                swipeState = 0;
            }
            ((RecordingIndicator) recordingOverlay.panel).setListening(swipeState == 1);
            ((TextView) recordingOverlay.label).setBackground(LingoHelpers.createRoundedDrawable(((LinearLayout) recordingOverlay.container).getContext(), swipeState == 1 ? -731439 : -1051409, 16.0F));
            ((TextView) recordingOverlay.label).setTextColor(swipeState == 1 ? -6931144 : -12097448);
            // State 0 means "release to query, swipe up to cancel", state 1 means "release to
            // cancel, slide back to continue", and state 2 means "release outside to discard, move
            // back to send".
            String text = "松手查询 · 上滑取消";
            if (swipeState == 1) {
                text = "松手取消 · 滑回继续";
            } else if (swipeState == 2) {
                text = "外侧松手丢弃，移回发送";
            }
            voiceQueryController.setStatus(text);
        }
        return swipeState;
    }
}
