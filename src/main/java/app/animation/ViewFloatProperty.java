/*
 * Reads or writes one float attribute of a View, chosen by the kind fixed at construction, for
 * code that animates through FloatPropertyBase.
 */
package app.animation;

import android.view.View;

import shared.FloatPropertyBase;

// Property bridge for view transforms and alpha.
public final class ViewFloatProperty extends FloatPropertyBase { public final int kind;
    /**
     * Kind 0 is alpha, 1 scaleX, 2 scaleY, 3 rotation and 4 rotationX; every other value, negative
     * ones included, means rotationY.
     */
    public ViewFloatProperty(int i) {
        super();
        this.kind = i;
    }

    @Override // shared.FloatPropertyBase
    public final float get(Object obj) {
        // The object must be a View. get and set share the same kind mapping, so a value read can
        // be written back to the same attribute.
        switch (this.kind) {
            case 0:
                return ((View) obj).getAlpha();
            case 1:
                return ((View) obj).getScaleX();
            case 2:
                return ((View) obj).getScaleY();
            case 3:
                return ((View) obj).getRotation();
            case 4:
                return ((View) obj).getRotationX();
            default:
                return ((View) obj).getRotationY();
        }
    }

    @Override // shared.FloatPropertyBase
    public final void set(Object obj, float f) {
        switch (this.kind) {
            case 0:
                ((View) obj).setAlpha(f);
                break;
            case 1:
                ((View) obj).setScaleX(f);
                break;
            case 2:
                ((View) obj).setScaleY(f);
                break;
            case 3:
                ((View) obj).setRotation(f);
                break;
            case 4:
                ((View) obj).setRotationX(f);
                break;
            default:
                ((View) obj).setRotationY(f);
                break;
        }
    }
}
