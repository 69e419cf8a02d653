/*
 * Stand-in for Material's MaterialSwitch (stubs/): the framework Switch, which already has the
 * label, the checked state and its listener.
 */
package com.google.android.material.materialswitch;

import android.content.Context;
import android.widget.Switch;

public class MaterialSwitch extends Switch {
    public MaterialSwitch(Context context) {
        super(context);
    }
}
