// Small replacement for the unserved android-wheel library (kankan.wheel), written from its callers.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel: shows the current item in a band in the middle and its neighbours above and
 * below. A drag moves it one item per row height, a fling spins it a few items, a tap above or
 * below the band steps one item. setCurrentItem and the user both notify the changing listeners.
 */
public class WheelView extends View {
    /**
     * Touch input drives the wheel. ACTION_DOWN stops any fling. A drag adds to scrollOffset and
     * calls step each time the offset passes half a row. ACTION_UP either starts a fling, which
     * the flingStep runnable plays as one step every 40 ms, or handles a tap. step goes through
     * setCurrentItem, which notifies the listeners, and onDraw reads currentItem and scrollOffset.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int FLING_STEP_DELAY = 40;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final int minFlingVelocity;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private boolean cyclic = false;

    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private float downY;
    private boolean dragging;
    private float scrollOffset;
    private int flingSteps;

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (flingSteps == 0) return;
            int direction = flingSteps > 0 ? 1 : -1;
            if (step(direction)) {
                flingSteps -= direction;
                if (flingSteps != 0) postDelayed(this, FLING_STEP_DELAY);
            } else {
                flingSteps = 0;
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        paint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        // The current item is kept: callers swap adapters and set the item themselves.
        this.viewAdapter = viewAdapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Ignored without items. An index out of range wraps on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!cyclic) return;
            index = ((index % count) + count) % count;
        }
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /** Moves one item up (-1) or down (+1); false when a non-cyclic wheel is at its end. */
    private boolean step(int delta) {
        int count = getItemsCount();
        if (count == 0) return false;
        int next = currentItem + delta;
        if (!cyclic) next = Math.max(0, Math.min(count - 1, next));
        if (next == currentItem) return false;
        setCurrentItem(next);
        return true;
    }

    private void updatePaint() {
        int size = (viewAdapter instanceof AbstractWheelTextAdapter)
                ? ((AbstractWheelTextAdapter) viewAdapter).getTextSize() : AbstractWheelTextAdapter.DEFAULT_TEXT_SIZE;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
    }

    private int getRowHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return Math.max(1, (int) ((metrics.descent - metrics.ascent) * 1.5f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updatePaint();
        float textWidth = paint.measureText("00");
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            CharSequence text = viewAdapter.getItemText(i);
            if (text != null) textWidth = Math.max(textWidth, paint.measureText(text.toString()));
        }
        int width = (int) textWidth + getRowHeight() + getPaddingLeft() + getPaddingRight();
        // The number of rows is fixed at five here, whereas the kankan WheelView has
        // setVisibleItems to change it.
        int height = VISIBLE_ITEMS * getRowHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updatePaint();
        int rowHeight = getRowHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        canvas.drawColor(0xFFEEEEEE);
        paint.setColor(0x5533B5E5);
        canvas.drawRect(0, centerY - rowHeight / 2f, getWidth(), centerY + rowHeight / 2f, paint);

        int count = getItemsCount();
        if (count == 0) return;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Rows are drawn as plain text from getItemText in fixed colours, whereas the kankan
            // library lays out the adapter's item views.
            CharSequence text = viewAdapter.getItemText(index);
            if (text == null) continue;
            paint.setColor(i == 0 ? 0xFF111111 : 0xFF777777);
            canvas.drawText(text.toString(), centerX, centerY + i * rowHeight + scrollOffset + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        int rowHeight = getRowHeight();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(flingStep);
                flingSteps = 0;
                downY = lastTouchY = event.getY();
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    scrollOffset += event.getY() - lastTouchY;
                    // Finger down shows the items above: the previous item becomes current.
                    while (scrollOffset > rowHeight / 2f) {
                        if (!step(-1)) { scrollOffset = 0; break; }
                        scrollOffset -= rowHeight;
                    }
                    while (scrollOffset < -rowHeight / 2f) {
                        if (!step(1)) { scrollOffset = 0; break; }
                        scrollOffset += rowHeight;
                    }
                    invalidate();
                }
                lastTouchY = event.getY();
                return true;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Roughly one more item for every five rows a second of speed.
                        flingSteps = -(int) (velocity / (rowHeight * 5));
                        if (flingSteps != 0) postDelayed(flingStep, FLING_STEP_DELAY);
                    }
                } else {
                    float centerY = getHeight() / 2f;
                    if (event.getY() < centerY - rowHeight / 2f) step(-1);
                    else if (event.getY() > centerY + rowHeight / 2f) step(1);
                    performClick();
                }
                endTouch();
                return true;

            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
        }
        return true;
    }

    private void endTouch() {
        dragging = false;
        scrollOffset = 0;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        invalidate();
    }
}
