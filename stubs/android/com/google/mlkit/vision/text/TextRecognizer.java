/*
 * Stand-in for ML Kit's TextRecognizer (stubs/): recognises the text in an image; close releases it.
 * TextRecognition.getClient gives the one implementation.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    void close();
}
