/*
 * Builds the dialog view that edits a CountRepetition with two wheels and a spinner. The count
 * wheel, unit wheel and due/completion spinner each write into the shared repetition through
 * setCount, setUnit and setRelativeToDueDate, which also refresh the other wheel's labels and the
 * description text. The constructor either parses a description or starts from the default
 * repetition, then applies all three setters once so that the wheels, labels and description agree
 * before the first user change. getRepetition returns the same instance the controls edit.
 */
package com.solroria.widget.repetition.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.util.ScreenUtils;
import com.solroria.widget.repetition.CountRepetition;
import com.solroria.widget.repetition.Repetition;

import java.text.MessageFormat;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CountUnitView extends LinearLayout {
    /**
     * The one repetition that every listener changes in place.
     */
    protected final CountRepetition repetition;

    protected WheelView countWheel;
    /**
     * Text size taken from the last count adapter that setUnit created.
     */
    protected int textSize;
    protected WheelView unitWheel;
    protected Spinner relativeToDueSpinner;

    protected TextView description;
    protected View buttonPanel;

    public CountUnitView(Context context) {
        this(context, null);
    }

    public CountUnitView(Context context, String description) {
        super(context);

        if (description == null) {
            repetition = new CountRepetition();
        } else {
            repetition = CountRepetition.parse(description);
        }

        setOrientation(LinearLayout.VERTICAL);
        // The minimum width is 280 density-independent pixels, converted to pixels.
        setMinimumWidth((int) (280 * ScreenUtils.getDensity(getContext())));
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.count_unit_dialog, this, true);

        buttonPanel = findViewById(R.id.buttonPanel);

        countWheel = (WheelView) findViewById(R.id.Count);
        countWheel.setCyclic(true);
        // Wheel index is count minus one, so count 1 sits at index 0.
        countWheel.setCurrentItem(repetition.count - 1);
        countWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (oldValue != newValue) {
                    // The listener turns the wheel index back into a count: index 4 gives 5.
                    setCount(repetition, newValue + 1);
                }
            }
        });

        unitWheel = (WheelView) findViewById(R.id.Unit);
        unitWheel.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), getContext().getResources().getStringArray(R.array.CountUnit_Units)));
        unitWheel.setCurrentItem(repetition.unit.ordinal());
        unitWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (oldValue != newValue) {
                    // The unit wheel index is passed straight through as the enum ordinal.
                    setUnit(repetition, newValue);
                }
            }
        });

        relativeToDueSpinner = (Spinner) findViewById(R.id.RelativeToDueDateSpinner);
        relativeToDueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position 0 means relative to the due date; every other position means
                // relative to the completion date.
                setRelativeToDueDate(repetition, position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When nothing is selected, the spinner falls back to the due-date entry.
                relativeToDueSpinner.setSelection(0);
            }
        });

        this.description = (TextView) findViewById(R.id.Description);

        // Applying the current values once installs the count adapter, the count-specific unit
        // labels and the spinner position; before this the count wheel has no adapter.
        setUnit(repetition, repetition.unit.ordinal());
        setCount(repetition, repetition.count);
        setRelativeToDueDate(repetition, repetition.relativeToDueDate);

        updateDescription(repetition);
        updateDescriptionVisibility();
    }

    public Repetition getRepetition() {
        return repetition;
    }

    protected final void setCount(CountRepetition repetition, int count) {
        repetition.count = count;
        // Each unit pattern is formatted with the new count so that the unit names agree with it,
        // and the unit wheel gets a fresh adapter holding these labels.
        String[] unitPatterns = getContext().getResources().getStringArray(R.array.CountUnit_Units);
        String[] unitLabels = new String[unitPatterns.length];
        for (int i = 0; i < unitPatterns.length; i++) {
            unitLabels[i] = MessageFormat.format(unitPatterns[i], count);
        }

        unitWheel.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), unitLabels));

        updateDescription(repetition);
        updateDescriptionVisibility();
    }

    protected final void setRelativeToDueDate(CountRepetition repetition, boolean toDueDate) {
        repetition.relativeToDueDate = toDueDate;
        // Selecting the shown entry again must not call the listener, which calls back here.
        if (relativeToDueSpinner.getSelectedItemPosition() != (repetition.relativeToDueDate ? 0 : 1))
            relativeToDueSpinner.setSelection(repetition.relativeToDueDate ? 0 : 1);
        updateDescription(repetition);
    }

    protected final void setUnit(CountRepetition repetition, int newUnitIndex) {
        // Assumes newUnitIndex is a valid ordinal; the enum and the unit wheel labels share one
        // order.
        repetition.unit = CountRepetition.Unit.values()[newUnitIndex];

        NumericWheelAdapter adapter = null;
        int maxIndex = 0;

        // Each unit limits the count wheel: up to 365 days, 52 weeks, 12 months or 30 years.
        // maxIndex is that limit minus one.
        switch (newUnitIndex) {
            case 0:
                adapter = new NumericWheelAdapter(getContext(), 1, 365);
                maxIndex = 364;
                break;
            case 1:
                adapter = new NumericWheelAdapter(getContext(), 1, 52);
                maxIndex = 51;
                break;
            case 2:
                adapter = new NumericWheelAdapter(getContext(), 1, 12);
                maxIndex = 11;
                break;
            case 3:
                adapter = new NumericWheelAdapter(getContext(), 1, 30);
                maxIndex = 29;
                break;
        }

        if (adapter != null) {
            textSize = adapter.getTextSize();
            countWheel.setViewAdapter(adapter);
            // The wheel position is clamped to the new range without assigning repetition.count:
            // count 40 in days switched to months shows index 11, which is 12.
            countWheel.setCurrentItem(Math.min(repetition.count - 1, maxIndex));
        }

        updateDescription(repetition);
        updateDescriptionVisibility();
    }

    private void updateDescription(CountRepetition repetition) {
        description.setText(repetition.getLabel(getContext()));
    }

    /**
     * Shows or hides the button panel, using a View visibility constant.
     */
    public void setSetPanelVisibility(int visibility) {
        buttonPanel.setVisibility(visibility);
    }

    private void updateDescriptionVisibility() {
        // The screen height is converted to dp. The description is hidden in landscape below 360
        // dp: 600 px at density 2 is 300 dp, so it is hidden.
        if (ScreenUtils.getScreenHeight(getContext()) / ScreenUtils.getDensity(getContext()) < 360 && ScreenUtils.isLandscape(getContext())) {
            description.setVisibility(GONE);
        } else {
            description.setVisibility(VISIBLE);
        }
    }

}
