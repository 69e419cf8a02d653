/*
 * Stand-in for Material's ShapeAppearanceModel (stubs/): the corner size of a shape, applied by
 * MaterialShapeDrawable, MaterialButton and FloatingActionButton.
 */
package com.google.android.material.shape;

public class ShapeAppearanceModel {
    final float cornerSize;

    private ShapeAppearanceModel(float cornerSize) {
        this.cornerSize = cornerSize;
    }

    public float getCornerSize() {
        return cornerSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private float cornerSize;

        public Builder setAllCornerSizes(float size) {
            cornerSize = size;
            return this;
        }

        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(cornerSize);
        }
    }
}
