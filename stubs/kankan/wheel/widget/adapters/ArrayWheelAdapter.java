// Small replacement for the unserved android-wheel library (kankan.wheel), written from its callers.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Shows the items of an array, each by its toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount() || items[index] == null) return null;
        return items[index].toString();
    }
}
