// Small replacement for the unserved android-wheel library (kankan.wheel), written from its callers.
package kankan.wheel.widget.adapters;

/**
 * The items a WheelView shows: how many there are and the text of each.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
