/*
 * Delivers the outcome of a transcription job to VideoAudioService: speak receives a failure
 * reason and copy receives the transcript. Both ignore calls whose jobId no longer matches the
 * service's current job.
 */
package app.ui;

import com.briveren.app.Learning;
import com.briveren.app.VideoAudioService;

public final class VideoSpeechCallback implements PanelActions {
    public final VideoAudioService service;
    public final int jobId;

    public VideoSpeechCallback(VideoAudioService videoAudioService, int jobId) {
        this.service = videoAudioService;
        this.jobId = jobId;
    }

    @Override
    public final void speak(String reason) {
        VideoAudioService videoAudioService = this.service;
        if (this.jobId != videoAudioService.generation) {
            return;
        }
        // transcribing is cleared on either outcome before the task is ended.
        videoAudioService.transcribing = false;
        videoAudioService.failTask(reason);
    }

    @Override
    public final void copy(String text) {
        VideoAudioService videoAudioService = this.service;
        if (this.jobId != videoAudioService.generation) {
            return;
        }
        videoAudioService.transcribing = false;
        // A transcript from which no English word is extracted is treated as a failure and is not
        // saved.
        if (Learning.words(text).isEmpty()) {
            videoAudioService.failTask("\u6ca1\u6709\u8bc6\u522b\u5230\u82f1\u6587\uff0c\u8bf7\u56de\u542c\u786e\u8ba4\u8fd9\u6bb5\u6709\u6e05\u6670\u7684\u82f1\u6587\u8bed\u97f3\u3002");
            return;
        }
        // The transcript is stored before the task is finished.
        videoAudioService.analysis.save(text);
        videoAudioService.finishTask("\u8f6c\u5199\u5b8c\u6210\uff0c\u70b9\u51fb\u9009\u8bcd\u6216\u7ffb\u8bd1\u6574\u53e5");
    }
}
