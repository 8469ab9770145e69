/*
 * Binds task rows from a cursor into a list view. swapCursor wraps each new cursor in a TaskCursor
 * and re-reads the display preferences. bindView then reads the current row through that wrapper,
 * which shares its position with the adapter's cursor, and fills a TaskViewHolder cached in the
 * row's tag. newView inflates a row and wires two handlers. The state button opens a single-choice
 * dialog that changes and saves the task's state, then reselects the row. Tapping the note toggles
 * its expansion, which is tracked by task id in expandedIds so it survives row recycling.
 */
package com.solroria.taskstodo.ui.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.database.Priority;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.taskstodo.ui.TaskStateGroupAdapter;
import com.solroria.util.ScreenUtils;
import com.solroria.util.StringUtils;
import com.solroria.widget.ExpandableTextView;
import com.solroria.widget.repetition.CountRepetition;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TaskListAdapter extends android.support.v4.widget.CursorAdapter {

    private final Context context;
    private final float density;
    /**
     * Used by the state button dialog to load the clicked task and save its new state.
     */
    protected final TaskDatabase db;
    /**
     * Wraps the same cursor the adapter moves before each bind, so bindView reads the current row
     * through it rather than the cursor argument. It is null while no cursor is set.
     */
    private TaskCursor taskCursor;

    /**
     * Drawables keyed by state value, so each state's icon is loaded from resources only once.
     */
    private final SparseArray<Drawable> iconCache = new SparseArray<Drawable>();
    /**
     * Expansion is keyed by task id, not by list position, so it follows the task when rows are
     * recycled or reordered.
     */
    protected final Set<Long> expandedIds = new HashSet<Long>();

    // preferences
    private boolean showAlarmSpec;
    private boolean showRepeating;

    /**
     * The display settings below are loaded in the constructor and loaded again on every
     * swapCursor.
     */
    private int defaultState;
    private float textScale;
    private int prioBarWidth;
    private boolean showStateButton;
    private boolean multiLine;
    private int collapsedLines;
    private boolean expandable;

    private boolean boldToday;
    private boolean colorOverdue;

    private LayoutInflater inflater = null;
    /**
     * The context the cached inflater was obtained from; a different context in newView fetches a
     * new inflater.
     */
    private Context inflaterContext = null;

    public TaskListAdapter(Context context) {
        // Starts with no cursor and no flags; rows arrive through swapCursor.
        super(context, null, 0);
        this.context = context;
        this.db = TaskDatabase.getInstance(context);
        this.density = ScreenUtils.getDensity(context);

        defaultState = DefaultPreferences.getDefaultTaskState(null);
        textScale = PreferenceSettings.getFontScale(context);
        prioBarWidth = PreferenceSettings.getWidthOfPrioLine(context);
        showStateButton = PreferenceSettings.isStatusIconShown(context);
        multiLine = PreferenceSettings.isTitleWrapped(context);
        showAlarmSpec = PreferenceSettings.isAlarmSpecShown(context);
        showRepeating = PreferenceSettings.isRepetitionSpecShown(context);
        collapsedLines = PreferenceSettings.getNoteLinesInTaskList(context);
        expandable = PreferenceSettings.isCollapsedNotesExpandable(context);
        boldToday = PreferenceSettings.isDueTodayBold(context);
        colorOverdue = PreferenceSettings.isOverdueRed(context);
    }


    /**
     * Returns the previous cursor from the superclass. Reloading the preferences here means a
     * changed setting shows after the next cursor swap.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor result = super.swapCursor(cursor);
        taskCursor = cursor == null
                ? null
                : new TaskCursor(cursor);

        // re-read the display settings
        defaultState = DefaultPreferences.getDefaultTaskState(context);
        textScale = PreferenceSettings.getFontScale(context);
        prioBarWidth = PreferenceSettings.getWidthOfPrioLine(context);
        showStateButton = PreferenceSettings.isStatusIconShown(context);
        multiLine = PreferenceSettings.isTitleWrapped(context);
        showAlarmSpec = PreferenceSettings.isAlarmSpecShown(context);
        showRepeating = PreferenceSettings.isRepetitionSpecShown(context);
        collapsedLines = PreferenceSettings.getNoteLinesInTaskList(context);
        expandable = PreferenceSettings.isCollapsedNotesExpandable(context);
        boldToday = PreferenceSettings.isDueTodayBold(context);
        colorOverdue = PreferenceSettings.isOverdueRed(context);

        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }

        // get some points in time ...
        final Time time = new Time();
        time.setToNow();
        time.set(0, 0, 0, time.monthDay - 1, time.month, time.year);
        final long startYesterday = time.normalize(true);
        time.setToNow();
        time.set(0, 0, 0, time.monthDay, time.month, time.year);
        final long endYesterday = time.normalize(true) - 1;
        time.setToNow();
        time.set(0, 0, 24, time.monthDay, time.month, time.year);
        final long endToday = time.normalize(true) - 1;
        time.setToNow();
        time.set(0, 0, 24, time.monthDay + 1, time.month, time.year);
        final long endTomorrow = time.normalize(true) - 1;

        // get values of current row
        final Date due_date = taskCursor.getDue();
        final Long dueTime = due_date == null ? null : due_date.getTime();
        final boolean dueIsWholeDay = taskCursor.isDueWholeDay();
        // Overdue covers anything before the end of today, today included. For example, a task due
        // at 09:00 today is overdue and due today, but not yesterday-or-older.
        final boolean dueIsOverdue = dueTime != null && dueTime < endToday;
        final boolean dueIsYesterdayOrOlder = dueTime != null && dueTime < endYesterday;
        final boolean isDueToday = dueTime != null && dueTime < endToday && dueTime >= endYesterday;

        final Long id = taskCursor.getId();
        // Rows with a NULL state take the preferred default state, and this value drives both the
        // done styling and the icon.
        final int defaultedState = taskCursor.getStateOrDefault(defaultState);
        final boolean done = defaultedState == TaskState.DONE.ordinal();
        final String alarmSpec = taskCursor.getAlarmSpec();
        final String repetition = taskCursor.getRepetition();
        final String note = taskCursor.getNote();
        final String categoryName = taskCursor.getCategoryName();
        final String title = taskCursor.getTitle();

        final TaskViewHolder holder = getViewHolder(view);

        // text sizes
        final float noteTextSize = 12 * textScale;
        final float titleTextSize = 17 * textScale;

        // The color of the left border
        if (prioBarWidth == 0) {
            holder.prioView.setVisibility(View.GONE);
        } else {
            holder.prioView.setVisibility(View.VISIBLE);
            final int prioColor = Priority.getColor(taskCursor.getPriority());
            holder.prioView.setBackgroundColor(prioColor);
            holder.prioView.getLayoutParams().width = (int) (prioBarWidth * density);
        }

        if (showStateButton) {
            holder.stateButton.setVisibility(View.VISIBLE);

            Drawable icon = iconCache.get(defaultedState);
            if (icon == null) {
                icon = context.getResources().getDrawable(TaskState.fromValue(defaultedState).iconResId);
                iconCache.put(defaultedState, icon);
            }
            holder.stateButton.setImageDrawable(icon);
        } else {
            holder.stateButton.setVisibility(View.GONE);
        }
        // The task id is set even when the button is hidden, because the click listener in newView
        // reads it from this tag.
        holder.stateButton.setTag(id);

        holder.categoryView.setText(categoryName);
        holder.categoryView.setTextSize(noteTextSize);

        // the text showing the due date
        if (due_date == null) {
            holder.dueView.setVisibility(View.GONE);
        } else {
            holder.dueView.setTextSize(noteTextSize);
            holder.dueView.setVisibility(View.VISIBLE);
            holder.dueView.setText(Task.formatDueText(context, dueTime, dueIsWholeDay, startYesterday, endYesterday,
                    endToday, endTomorrow));
            // A done task gets a green background, and an overdue task that is not done gets red
            // with white text; all other tasks stay transparent with black text.
            holder.dueView.setBackgroundResource(done ? due_date == null ? android.R.color.transparent
                    : R.drawable.greenback : dueIsOverdue ? R.drawable.redback : android.R.color.transparent);
            holder.dueView.setTextColor(dueIsOverdue && !done ? Color.WHITE : Color.BLACK);
        }

        // the title
        if (multiLine) {
            holder.titleView.setSingleLine(false);
            holder.titleView.setEllipsize(null);
        } else {
            holder.titleView.setSingleLine(true);
            holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        holder.titleView.setTextSize(titleTextSize);

        holder.titleView.setText(StringUtils.defaultIfEmpty(title, context.getText(R.string.Title_Null)));

        // The strike-through flag is both set and cleared because recycled rows keep the paint
        // flags of their previous task.
        if (done) {
            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // enabled settings
        holder.titleView.setTypeface(null, boldToday && isDueToday ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleView.setTextColor(colorOverdue && dueIsYesterdayOrOlder ? 0xFFCC0000 : Color.BLACK);

        final boolean hasAlarm = TaskAlarm.isActiveLabel(alarmSpec);
        holder.alarmIcon.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
        if (showAlarmSpec && hasAlarm) {
            holder.alarmSpecView.setVisibility(View.VISIBLE);
            Integer minutesBeforeDue = null;
            // try parsing alarm specification
            if (alarmSpec != null) {
                // Takes the minute count from a spec such as "active alarm 15 minutes before due".
                // When the spec does not match, minutesBeforeDue stays null and is passed that way
                // to computeTriggerTime.
                final Pattern pattern = Pattern.compile("(in)?active\\s+alarm\\s+([0-9]+)\\s+minute(s)?\\s+before\\s+due");
                final Matcher matcher = pattern.matcher(alarmSpec);
                if (matcher.matches()) {
                    final String text = matcher.group(2);
                    if (!StringUtils.isEmpty(text)) {
                        minutesBeforeDue = Integer.valueOf(text);
                    }
                }
            }

            final Date triggerTime = TaskAlarm.computeTriggerTime(context, due_date, dueIsWholeDay, minutesBeforeDue);
            // The time is always shown. The date is added when the trigger falls in a different
            // month than the due date, and the year only when it falls in a different year. For
            // example, an alarm 60 minutes before a due time shortly after midnight on the first
            // of a month shows the date as well.
            int format = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME;
            if (due_date.getMonth() != triggerTime.getMonth()) {
                format += DateUtils.FORMAT_SHOW_DATE;
            }
            if (due_date.getYear() != triggerTime.getYear()) {
                format += DateUtils.FORMAT_SHOW_YEAR;
            } else {
                format += DateUtils.FORMAT_NO_YEAR;
            }

            final String triggerDate = DateUtils.formatDateTime(context, triggerTime.getTime(), format);
            holder.alarmSpecView.setText(triggerDate);
        } else {
            holder.alarmSpecView.setVisibility(View.GONE);
        }

        // A repetition that fails to parse hides both the icon and the label.
        final CountRepetition rep = CountRepetition.parse(repetition);
        if (rep != null) {
            holder.repeatIcon.setVisibility(View.VISIBLE);
            holder.repeatSpecView.setVisibility(showRepeating ? View.VISIBLE : View.GONE);
            holder.repeatSpecView.setText((rep == null) ? "" : rep.getShortLabel(context));
        } else {
            holder.repeatIcon.setVisibility(View.GONE);
            holder.repeatSpecView.setVisibility(View.GONE);
        }

        // Stored so the note click listener created in newView acts on the task this row shows
        // now.
        holder.taskId = id;
        if (StringUtils.isEmpty(note)) {
            holder.noteView.setVisibility(View.GONE);
        } else {
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setTextSize(noteTextSize);
            holder.noteView.setText(note);
            // The expansion state is restored from expandedIds on each bind, since the view may
            // last have shown another task.
            holder.noteView.setCollapsedLines(collapsedLines);
            holder.noteView.setExpanded(expandedIds.contains(holder.taskId));
            holder.noteView.setExpandable(expandable);
        }
    }

    /**
     * The holder is created on the first bind of a row and stored in its tag, so child views are
     * looked up only once per row.
     */
    private static TaskViewHolder getViewHolder(View view) {
        TaskViewHolder holder = (TaskViewHolder) view.getTag();
        if (holder == null) {
            holder = new TaskViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        if (inflaterContext != context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflaterContext = context;
        }

        // The parent is passed only for layout parameters; the list attaches the row itself.
        final View row = inflater.inflate(R.layout.task_list_entry, parent, false);

        // Not focusable, so the button does not take focus away from the list row.
        final View stateView = row.findViewById(R.id.TaskState);

        /*
         * The state button next to a task in the list was clicked.
         */
        stateView.setFocusable(false);
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a recycled row acts on the task it currently shows.
                final Long taskId = (Long) stateView.getTag();
                final Task task = db.findTask(taskId);

                // remember the list and the row position to restore the selection afterwards
                final ListView lv = (ListView) parent;
                final int top = row.getTop();

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index is passed to changeState as the new state value. The
                        // dialog preselects the entry at the current state's ordinal.
                        TaskNotifier.changeState(context, task, which);
                        db.updateTask(context, task);
                        dialog.dismiss();

                        // focus on currently clicked line
                        parent.post(new Runnable() {
                            public void run() {
                                final Cursor cursor = getCursor();
                                if (cursor != null) {
                                    cursor.moveToFirst();

                                    final int idColumnIdx = cursor.getColumnIndex(BaseColumns._ID);
                                    while (task.getId() != cursor.getLong(idColumnIdx) && cursor.moveToNext())
                                        continue;

                                    final int pos = cursor.getPosition();
                                    lv.setItemChecked(pos, true);
                                    lv.setSelectionFromTop(pos, top);
                                }
                            }
                        });
                    }
                };

                // The dialog title falls back to a generic label when the task has no title.
                new AlertDialog.Builder(context).setSingleChoiceItems(new TaskStateGroupAdapter(context),
                        task.getState().ordinal(), listener).setTitle(
                        StringUtils.isEmpty(task.getTitle()) ? context.getText(R.string.TaskListAdapter_Taskstate) : task
                                .getTitle()).show();
            }
        });

        // keep viewholder in view
        final TaskViewHolder holder = getViewHolder(row);

        // Tapping the note toggles the current task's id in expandedIds and updates the view
        // directly, without rebinding.
        holder.noteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (expandedIds.contains(holder.taskId)) {
                    expandedIds.remove(holder.taskId);
                    holder.noteView.setExpanded(false);
                } else {
                    expandedIds.add(holder.taskId);
                    holder.noteView.setExpanded(true);
                }
            }
        });

        return row;
    }

    /**
     * Holds the row's child views found by id once, plus the id of the task currently bound.
     */
    public final static class TaskViewHolder {
        final ImageView prioView;
        final ImageButton stateButton;
        final TextView categoryView;
        final TextView dueView;
        final TextView titleView;
        final ImageView alarmIcon;
        final TextView alarmSpecView;
        final ImageView repeatIcon;
        final TextView repeatSpecView;
        final ExpandableTextView noteView;

        /**
         * Stays -1 until the first bindView sets the row's task id.
         */
        Long taskId = -1L;

        public TaskViewHolder(View row) {
            this.prioView = (ImageView) row.findViewById(R.id.Prio);
            this.stateButton = (ImageButton) row.findViewById(R.id.TaskState);
            this.categoryView = (TextView) row.findViewById(R.id.Category);
            this.dueView = (TextView) row.findViewById(R.id.Due);
            this.titleView = (TextView) row.findViewById(R.id.Title);
            this.alarmIcon = (ImageView) row.findViewById(R.id.Alarm);
            this.alarmSpecView = (TextView) row.findViewById(R.id.AlarmSpec);
            this.repeatIcon = (ImageView) row.findViewById(R.id.Repeating);
            this.repeatSpecView = (TextView) row.findViewById(R.id.RepeatingSpec);
            this.noteView = (ExpandableTextView) row.findViewById(R.id.Note);
        }

    }

}
