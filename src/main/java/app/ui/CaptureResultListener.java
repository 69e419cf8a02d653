/*
 * Handles a capture result for one request. It is ignored once the service's sessionId has moved
 * on. When LingoHelpers.extractWords finds no words in the text, it shows a toast and resets the
 * overlays; otherwise it stores the result on the overlay, clears analyzing and redraws.
 */
package app.ui;

import com.briveren.app.CaptureService;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

/**
 * 自动管理悬浮结果窗的 SuccessListener 回调实现。
 */
public final class CaptureResultListener implements OnSuccessListener<Text> {
    public final CaptureService service;
    public final int requestId;
    public final WordPickOverlay resultView;

    public CaptureResultListener(CaptureService service, int requestId, WordPickOverlay resultView) {
        this.service = service;
        this.requestId = requestId;
        this.resultView = resultView;
    }

    @Override
    public final void onSuccess(Text result) {
        // Stale results from an earlier session are dropped silently.
        if (requestId != service.session) return;
        if (LingoHelpers.extractWords(result.getText()).isEmpty()) {
            ToastUtil.showToast(service,
                    "没有识别到可取词的英文，请换一页。受保护的页面可能无法截图。");
            service.reset();
            return;
        }
        resultView.result = result;
        resultView.analyzing = false;
        resultView.invalidate();
    }
}
