/*
 * Stand-in (stubs/) for ML Kit's TextRecognizerOptionsInterface under the name the app's minified
 * capture code uses: the script to recognise, as a tesseract language. DEFAULT is the Latin
 * script, as TextRecognizerOptions.DEFAULT_OPTIONS.
 */
package ocroptions;

public class RecognizerMode {
    public static final RecognizerMode DEFAULT = new RecognizerMode("eng");

    public final String language;

    protected RecognizerMode(String language) {
        this.language = language;
    }
}
