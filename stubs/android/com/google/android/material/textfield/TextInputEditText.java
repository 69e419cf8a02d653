/*
 * Stand-in for Material's TextInputEditText (stubs/): the framework EditText that goes inside a
 * TextInputLayout.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.widget.EditText;

public class TextInputEditText extends EditText {
    public TextInputEditText(Context context) {
        super(context);
    }
}
