// Small replacement for the unserved android-wheel library (kankan.wheel), written from its callers.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Base of the text adapters: holds the context and the text size (in sp) the wheel draws with.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    public static final int DEFAULT_TEXT_SIZE = 24;

    protected final Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public int getTextSize() {
        return DEFAULT_TEXT_SIZE;
    }
}
