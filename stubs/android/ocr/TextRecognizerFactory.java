/*
 * Stand-in (stubs/) for ML Kit's TextRecognition.getClient under the name the app's minified
 * capture code uses.
 */
package ocr;

import com.google.mlkit.vision.text.internal.zzn;

import ocroptions.RecognizerMode;

public final class TextRecognizerFactory {
    public static zzn create(RecognizerMode mode) {
        return new zzn(mode);
    }

    private TextRecognizerFactory() {}
}
