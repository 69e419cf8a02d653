/*
 * Empty abstract base class with only a public no-argument constructor.
 */
package app.ui;

public abstract class BaseFeature {
    public BaseFeature() {
    }
}
