/*
 * Edits one task in a form and saves it through the shared editor base. loadItem or newItem
 * supplies the task, and bindItem copies it into the fields; item keeps the last stored state,
 * while category holds the form's current choice. A field button calls showDialog with its request
 * code, and the dialog targets this fragment with that code. The result callbacks switch on the
 * code and write the answer back into the matching button. save builds a copy of item carrying the
 * form values, compares it with item and writes to the database only when something differs or the
 * task is new.
 */
package com.solroria.taskstodo.ui.task;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.ALSDialogFragmentMessage;
import com.solroria.dialog.ALSDialogFragmentSingleChoiceList;
import com.solroria.dialog.ALSDialogListener;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.alarm.ui.DateTimeViewRelativeAlert;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Priority;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.ui.AlarmButton;
import com.solroria.taskstodo.ui.CategoryAdapter;
import com.solroria.taskstodo.ui.PrioButton;
import com.solroria.taskstodo.ui.RepetitionButton;
import com.solroria.taskstodo.ui.TaskstateButton;
import com.solroria.taskstodo.ui.common.TTDEditorFragment;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimeButtons;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimeView;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimeViewDialogFragment;
import com.solroria.util.IdUtils;
import com.solroria.util.IoUtils;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;
import com.solroria.widget.repetition.Repetition;
import com.solroria.widget.repetition.ui.CountUnitView;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Editor for one task: title and note, and priority, state, category, due date and time,
 * repetition and alarm through their buttons and dialogs. The dialogs answer through the dialog
 * listener methods, keyed by request code.
 */
public class TaskEditorFragment extends TTDEditorFragment<Task> implements ALSDialogListener {

    /**
     * Used as the target request code in showDialog and switched on in the three result callbacks,
     * so each code must stay distinct from the others and from DIALOG_DELETE_CONFIRM.
     */
    private static final int DIALOG_DUE_DATE = 1;
    private static final int DIALOG_DUE_TIME = 2;
    private static final int DIALOG_PRIORITY = 3;
    private static final int DIALOG_TASKSTATE = 4;
    private static final int DIALOG_CATEGORY = 5;
    private static final int DIALOG_REPETITION = 6;
    private static final int DIALOG_ALARM = 8;

    /**
     * Field captions, kept only so setTextSizes can resize them together.
     */
    private TextView[] labels;
    private EditText titleField;
    private EditText noteField;
    private PrioButton prioButton;
    private TaskstateButton taskstateButton;
    private Button categoryButton;
    private DateTimeButtons dueButtons;
    private RepetitionButton repetitionButton;
    private AlarmButton alarmButton;
    private TextView completedValue;
    private TextView changedValue;
    private TextView createdValue;
    /** The category chosen in the form; null is no category. */
    private Category category;

    @Override
    protected Task loadItem(Context context, Long itemId) {
        // The database handle is closed in finally, whether findTask returns or throws.
        final TaskDatabase db = TaskDatabase.getInstance(context);
        try {
            return db.findTask(itemId);
        } finally {
            IoUtils.closeQuietly(db);
        }
    }

    @Override
    protected Task newItem() {
        // Used both for a brand new task and to replace item after a deletion.
        return Task.newDefault(getActivity());
    }

    @Override
    protected View getInputView() {
        return titleField;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.task_editor_fragment, container, false);
        // The order does not matter here: setTextSizes gives all captions the medium size.
        labels = new TextView[]{
                (TextView) root.findViewById(R.id.EditTask_Title),
                (TextView) root.findViewById(R.id.EditTask_Note),
                (TextView) root.findViewById(R.id.EditTask_Priority),
                (TextView) root.findViewById(R.id.EditTask_TaskState),
                (TextView) root.findViewById(R.id.EditTask_Category),
                (TextView) root.findViewById(R.id.EditTask_Due),
                (TextView) root.findViewById(R.id.EditTask_Repetition),
                (TextView) root.findViewById(R.id.EditTask_Alarm)};
        titleField = (EditText) root.findViewById(R.id.EditTask_TitleField);
        noteField = (EditText) root.findViewById(R.id.EditTask_NoteField);
        prioButton = (PrioButton) root.findViewById(R.id.EditTask_PriorityField);
        taskstateButton = (TaskstateButton) root.findViewById(R.id.EditTask_TaskStateField);
        categoryButton = (Button) root.findViewById(R.id.EditTask_CategoryField);
        dueButtons = (DateTimeButtons) root.findViewById(R.id.EditTask_DueField);
        repetitionButton = (RepetitionButton) root.findViewById(R.id.EditTask_RepetitionField);
        alarmButton = (AlarmButton) root.findViewById(R.id.EditTask_AlarmField);
        completedValue = (TextView) root.findViewById(R.id.EditTask_CompletedField);
        changedValue = (TextView) root.findViewById(R.id.Edit_ChangedField);
        createdValue = (TextView) root.findViewById(R.id.Edit_CreatedField);

        registerVoiceInput((ImageButton) root.findViewById(R.id.EditTask_TitleVoice), titleField, R.string.EditTask_SpeechInputTitle);
        registerVoiceInput((ImageButton) root.findViewById(R.id.EditTask_NoteVoice), noteField, R.string.EditTask_SpeechInputNote);

        // Each button opens its dialog with no arguments; showDialog reads the current value from
        // the button when it builds the dialog.
        prioButton.setOnClickListener(dialogOpener(DIALOG_PRIORITY));
        taskstateButton.setOnClickListener(dialogOpener(DIALOG_TASKSTATE));
        categoryButton.setOnClickListener(dialogOpener(DIALOG_CATEGORY));
        repetitionButton.setOnClickListener(dialogOpener(DIALOG_REPETITION));
        alarmButton.setOnClickListener(dialogOpener(DIALOG_ALARM));
        // One listener covers the due field: a date or time click opens the matching dialog, and
        // every change of the due value is passed on to the alarm button.
        dueButtons.addListener(new DateTimeButtons.DateTimeButtonsListener() {
            @Override
            public void onDateTimeChanged(Date newDateTime, boolean newIsAllDay) {
                // The alarm text shows the trigger time, which follows the due date.
                alarmButton.setDueDate(newDateTime, newIsAllDay);
            }

            @Override
            public void onDateClick() {
                showDialog(DIALOG_DUE_DATE, null);
            }

            @Override
            public void onTimeClick() {
                showDialog(DIALOG_DUE_TIME, null);
            }
        });
        return root;
    }

    /**
     * Returns a new listener on each call, capturing dialogId, so each button keeps its own code.
     */
    private View.OnClickListener dialogOpener(final int dialogId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(dialogId, null);
            }
        };
    }

    @Override
    protected void setTextSizes(float smallTextSize, float mediumTextSize, float largeTextSize) {
        // Captions and value buttons get the medium size, the two text fields the large size and
        // the three timestamps the small size.
        for (TextView label : labels)
            label.setTextSize(mediumTextSize);
        titleField.setTextSize(largeTextSize);
        noteField.setTextSize(largeTextSize);
        prioButton.setTextSize(mediumTextSize);
        taskstateButton.setTextSize(mediumTextSize);
        categoryButton.setTextSize(mediumTextSize);
        dueButtons.setTextSize(mediumTextSize);
        repetitionButton.setTextSize(mediumTextSize);
        alarmButton.setTextSize(mediumTextSize);
        completedValue.setTextSize(smallTextSize);
        changedValue.setTextSize(smallTextSize);
        createdValue.setTextSize(smallTextSize);
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Dialogs
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void showDialog(int dialogId, Bundle args) {
        // Each case only builds the dialog and then falls through to the shared target setup
        // below; an unknown id returns before that, so nothing is shown.
        ALSDialogFragment dialog;
        switch (dialogId) {
            case DIALOG_DUE_DATE:
                dialog = dueButtons.createDateDialog(this, dialogId, args);
                break;
            case DIALOG_DUE_TIME:
                dialog = dueButtons.createTimeDialog(this, dialogId, args);
                break;
            case DIALOG_PRIORITY: {
                // Names are built in ordinal order, so a chosen position maps straight back
                // through Priority.values() in onDialogItemSelected; the current priority's text
                // is passed as the value to check.
                final Priority[] priorities = Priority.values();
                final String[] names = new String[priorities.length];
                for (int i = 0; i < names.length; i++)
                    names[i] = getString(priorities[i].textResId);
                dialog = choiceDialog(R.string.EditTask_Priority, names, getString(prioButton.getPrio().textResId));
                break;
            }
            case DIALOG_TASKSTATE: {
                // Built the same way as the priority list, so list position equals TaskState
                // ordinal.
                final TaskState[] states = TaskState.values();
                final String[] names = new String[states.length];
                for (int i = 0; i < names.length; i++)
                    names[i] = getString(states[i].textResId);
                dialog = choiceDialog(R.string.EditTask_TaskState, names, getString(taskstateButton.getTaskstate().textResId));
                break;
            }
            case DIALOG_CATEGORY:
                // No names: the dialog lists the categories through a single-choice CategoryAdapter.
                dialog = choiceDialog(R.string.EditTask_Category, null, category == null ? null : category.getName());
                break;
            case DIALOG_REPETITION:
                // The current repetition travels as its string form, which
                // RepetitionDialogFragment hands to CountUnitView.
                dialog = new RepetitionDialogFragment();
                dialog.putArgs("TitleTextResource", R.string.EditTask_Repetition,
                        "Repetition", repetitionButton.getRepetitionString());
                break;
            case DIALOG_ALARM: {
                final AlarmDialogFragment alarmDialog = new AlarmDialogFragment();
                // Both the minutes before due and the due time go in, so the alarm can be edited
                // relative to the due date.
                alarmDialog.putArgs("TitleTextResource", R.string.EditTask_Alarm,
                        "Minutes", alarmButton.getMinutesBeforeDue());
                alarmDialog.setDateArguments(alarmButton.getDueTime());
                dialog = alarmDialog;
                break;
            }
            case DIALOG_DELETE_CONFIRM:
                // A yes answer reaches onDialogPositive with this same code.
                dialog = new ALSDialogFragmentMessage();
                dialog.putArgs("TitleTextResource", R.string.EditTask_DeleteTitle,
                        "MessageResource", R.string.EditTask_DeleteQuestion);
                dialog.setYesNoButtons();
                break;
            default:
                return;
        }
        // The code set here comes back as requestCode or dialogId in the callbacks below; that is
        // how each result finds its field.
        dialog.setTargetFragment(this, dialogId);
        dialog.showForTarget();
    }

    /**
     * A null names array makes ChoiceDialogFragment fall back to the category list, and a null
     * selected value, as for no category, leaves ARG_SELECTED_VALUE unset.
     */
    private ALSDialogFragment choiceDialog(int titleRes, String[] names, String selected) {
        final ChoiceDialogFragment dialog = new ChoiceDialogFragment();
        dialog.putArgs("TitleTextResource", titleRes, "Values", names);
        if (selected != null)
            dialog.putArg(ALSDialogFragmentSingleChoiceList.ARG_SELECTED_VALUE, selected);
        return dialog;
    }

    @Override
    public void onDialogItemSelected(int which, ALSDialogFragment dialog, int requestCode) {
        switch (requestCode) {
            case DIALOG_PRIORITY:
                // which is the list position, which equals the ordinal, so position 2 is
                // Priority.values()[2].
                prioButton.setPrio(Priority.values()[which]);
                break;
            case DIALOG_TASKSTATE:
                taskstateButton.setTaskstate(TaskState.values()[which]);
                break;
            case DIALOG_CATEGORY:
                // The position is resolved in the dialog's own adapter, and setCategory turns the
                // entry without an id into null.
                setCategory(((ChoiceDialogFragment) dialog).getCategory(which));
                break;
        }
    }

    @Override
    public void onDialogPositive(ALSDialogFragment dialog, int dialogId) {
        switch (dialogId) {
            case DIALOG_DUE_DATE:
                // getRootView is cast to the view type each dialog was built with, so a code must
                // stay paired with its dialog class.
                dueButtons.setDateFields(((DateTimeView<?>) dialog.getRootView()).getDateTime());
                break;
            case DIALOG_DUE_TIME:
                dueButtons.setTimeFields(((DateTimeView<?>) dialog.getRootView()).getDateTime());
                break;
            case DIALOG_REPETITION:
                repetitionButton.setRepetition(((CountUnitView) dialog.getRootView()).getRepetition());
                break;
            case DIALOG_ALARM:
                alarmButton.setAlarm(((DateTimeViewRelativeAlert) dialog.getRootView()).getMinutes());
                break;
            case DIALOG_DELETE_CONFIRM: {
                // The stored row is deleted, whatever the form holds.
                final Task deleted = item;
                // The toast below takes its title from deleted, the stored task, not from the
                // form.
                database.deleteTask(deleted, TaskDatabase.SyncTarget.TasksToDo);
                Toast.makeText(getActivity(),
                        MessageFormat.format(getString(R.string.EditTask_TaskDeleted), deleted.getTitle()),
                        Toast.LENGTH_SHORT).show();
                // item is replaced by a fresh default task before finishing, so it no longer
                // refers to the deleted row.
                item = newItem();
                finishEditing();
                break;
            }
        }
        // Runs for every code, after the field has been updated.
        super.onDialogPositive(dialog, dialogId);
    }

    /**
     * The negative button clears the field: "no date", "all day", "no repetition" and "no alert".
     */
    @Override
    public void onDialogNegative(ALSDialogFragment dialog, int dialogId) {
        switch (dialogId) {
            case DIALOG_DUE_DATE:
                dueButtons.setDateFields(null);
                break;
            case DIALOG_DUE_TIME:
                dueButtons.setTimeFields(null);
                break;
            case DIALOG_REPETITION:
                // The cast fixes the parameter type the null is passed as.
                repetitionButton.setRepetition((Repetition) null);
                break;
            case DIALOG_ALARM:
                alarmButton.setAlarm((Integer) null);
                break;
        }
        super.onDialogNegative(dialog, dialogId);
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Persistence
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void bindItem(Task task) {
        // Every field is refilled from the task, so binding a different item replaces the whole
        // form.
        titleField.setText(task.getTitle());
        noteField.setText(task.getNote());
        prioButton.setPrio(task.getPriorityLevel());
        taskstateButton.setTaskstate(task.getState());
        setCategory(task.getCategory());
        dueButtons.setDateAndTime(task.getDue(), task.isDueAllDay());
        repetitionButton.setRepetition(task.getRepetition());
        // The alarm needs the due date and all-day flag as well as the minutes, which TaskAlarm
        // parses from the task.
        alarmButton.setAlarm(task.getDue(), task.isDueAllDay(), TaskAlarm.parseFrom(task).minutesBefore);
        completedValue.setText(task.getCompletedText(getActivity()));
        changedValue.setText(TimeUtils.formatDateOrText(getActivity(), task.getChanged(), null));
        createdValue.setText(TimeUtils.formatDateOrText(getActivity(), task.getCreated(), null));
    }

    private void setCategory(Category newCategory) {
        // The "no category" entry of the list has no id.
        category = (newCategory == null || newCategory.getId() == null) ? null : newCategory;
        categoryButton.setText(category == null ? getString(R.string.CategoryButton_NoCategory) : category.getName());
    }

    @Override
    protected Task getEditedItem() {
        // The base class receives the same kind of snapshot that save stores; item itself is not
        // changed.
        return collectFormItem();
    }

    /**
     * A copy of item with the form's values, so ids and sync data carry over.
     */
    private Task collectFormItem() {
        final Task task = item.copy();
        // The title is trimmed, but the note is kept exactly as typed.
        task.setTitle(StringUtils.trim(titleField.getText().toString()));
        task.setNote(noteField.getText().toString());
        // Stored as the ordinal of the chosen Priority.
        task.setPriority(prioButton.getPrio().ordinal());
        // Sets or clears the completion date with the state.
        TaskNotifier.changeState(getActivity(), task, taskstateButton.getTaskstate());
        task.setCategory(category);
        task.setDue(dueButtons.getChosenDateTime());
        task.setDueWholeDay(dueButtons.isAllDay());
        task.setRepetition(repetitionButton.getRepetitionString());
        // Writes the alarm label into the task.
        alarmButton.createAlarm(task);
        return task;
    }

    @Override
    protected boolean save() {
        final Task task = collectFormItem();
        // A task without an id has never been stored, so it is written even when nothing was
        // typed.
        final boolean isNewTask = task.getId() == null;
        final boolean saved;
        // An existing task whose content matches item skips both the database write and the new
        // changed time.
        if (!isNewTask && sameContent(item, task)) {
            saved = false;
        } else {
            // The changed time is set only when a write is attempted; sameContent does not compare
            // it.
            task.setChanged(new Date());
            // item moves to the new task only when updateTask reports success, so it keeps
            // tracking the stored row.
            saved = database.updateTask(getActivity(), task);
            if (saved)
                item = task;
        }
        // A failed write shows the not-changed text as well, since only saved picks the saved
        // message.
        Toast.makeText(getActivity(),
                MessageFormat.format(getString(saved ? R.string.EditTask_TaskSaved : R.string.EditTask_TaskNotChanged), task.getTitle()),
                Toast.LENGTH_SHORT).show();
        // An unchanged task counts as saved; a failed store leaves item unlike the form.
        return saved || sameContent(item, task);
    }

    private static boolean sameContent(Task a, Task b) {
        // Compares only the values the form edits: the category by id, the state by enum identity
        // and the rest through IdUtils.areEqual. Ids and the changed and created times are left
        // out.
        return IdUtils.areEqual(a.getTitle(), b.getTitle())
                && IdUtils.areEqual(a.getNote(), b.getNote())
                && IdUtils.areEqual(a.getPriority(), b.getPriority())
                && a.getState() == b.getState()
                && IdUtils.areEqual(a.getCategoryId(), b.getCategoryId())
                && IdUtils.areEqual(a.getDue(), b.getDue())
                && a.isDueAllDay() == b.isDueAllDay()
                && IdUtils.areEqual(a.getRepetition(), b.getRepetition())
                && IdUtils.areEqual(a.getAlarm(), b.getAlarm());
    }

    @Override
    public void cancel() {
        // The toast uses item's title, the stored one, not the text in the form.
        super.cancel();
        Toast.makeText(getActivity(),
                MessageFormat.format(getString(R.string.EditTask_TaskCanceled), item.getTitle()),
                Toast.LENGTH_SHORT).show();
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Dialog fragments of the fields
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Single choice among the "Values" argument, or among the categories when that is absent.
     */
    public static class ChoiceDialogFragment extends ALSDialogFragmentSingleChoiceList {
        /**
         * Set in createAdapter and read by getValues and getCategory, so the adapter must be
         * created before either runs.
         */
        private ListAdapter adapter;

        @Override
        protected ListAdapter createAdapter() {
            final String[] values = getArguments().getStringArray("Values");
            // Without Values the list shows categories through CategoryAdapter; with them it is a
            // plain single-choice list of the given strings.
            adapter = values == null
                    ? new CategoryAdapter(getActivity(), (byte) 0)
                    : new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice, values);
            return adapter;
        }

        @Override
        protected String[] getValues() {
            final String[] values = new String[adapter.getCount()];
            for (int i = 0; i < values.length; i++) {
                final Object entry = adapter.getItem(i);
                // Categories give their name and other entries their string form, so each value
                // lines up with its position and with the category name choiceDialog passes as the
                // selected value.
                values[i] = entry instanceof Category ? ((Category) entry).getName() : String.valueOf(entry);
            }
            return values;
        }

        final Category getCategory(int position) {
            // Valid only when the dialog was built without Values, since only then does the
            // adapter hold categories.
            return (Category) adapter.getItem(position);
        }
    }

    /**
     * Hosts the repetition editor; the negative button means no repetition.
     */
    public static class RepetitionDialogFragment extends ALSDialogFragment {
        public RepetitionDialogFragment() {
            setOkCancelButtons();
            // The negative button is relabelled, and onDialogNegative clears the repetition when
            // it is pressed.
            setNegativeButtonTextResource(R.string.RepetitionChooser_NoRepetition);
        }

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The editor starts from the string passed as Repetition; a missing key passes null.
            return new CountUnitView(getActivity(), getArguments().getString("Repetition"));
        }
    }

    /**
     * Hosts the relative alarm editor for the due date given as date argument; the negative
     * button means no alert.
     */
    public static class AlarmDialogFragment extends DateTimeViewDialogFragment {
        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final DateTimeViewRelativeAlert view = new DateTimeViewRelativeAlert(getActivity());
            // Falls back to 10 minutes when the Minutes argument is missing.
            view.setMinutes(getArguments().getInt("Minutes", 10));
            return view;
        }
    }
}
