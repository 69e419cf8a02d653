/*
 * Releases what one recognition pass used once its task reports completion through a: the bitmap
 * is recycled, the recognizer is closed, and, only when openOnFinish is set, the photo at imageUri
 * is deleted through the activity. Every value is fixed at construction.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.mlkit.vision.text.internal.zzn;
import com.briveren.app.MainActivity;

/**
 * 识别完成监听器：回收 Bitmap、关闭识别器，按需处理图片 Uri。
 */
public final class ScanResultHandler implements S0.b {
    public final MainActivity activity;
    public final Bitmap bitmap;
    public final zzn recognizer;
    public final boolean openOnFinish;
    public final Uri imageUri;

    public ScanResultHandler(MainActivity activity, Bitmap bitmap, zzn recognizer,
                             boolean openOnFinish, Uri imageUri) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.recognizer = recognizer;
        this.openOnFinish = openOnFinish;
        this.imageUri = imageUri;
    }

    @Override
    public void a(S0.j_2 finishedTask) {
        // After this call the bitmap and recognizer cannot be used again, so nothing else may
        // still need them when the task finishes.
        bitmap.recycle();
        recognizer.close();
        if (openOnFinish) {
            activity.deleteCapturedPhoto(imageUri);
        }
    }
}
