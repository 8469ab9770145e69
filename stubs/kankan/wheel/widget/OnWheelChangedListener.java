// Small replacement for the unserved android-wheel library (kankan.wheel), written from its callers.
package kankan.wheel.widget;

/**
 * Told by a WheelView whenever its current item changes, by the user or by code.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
