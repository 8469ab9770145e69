/*
 * Task row model built on SyncableTask that adds preference-based defaults, a computed default
 * due, display texts and helpers that clear groups of fields. newDefault combines
 * computeDefaultDue (a day offset plus a time of day) with a whole-day flag, which is true when no
 * default due time is set, and an active alarm label from TaskAlarm.formatLabel. formatDueText
 * turns a due in millis into yesterday, today, tomorrow or a formatted date, using day boundaries
 * passed in by the caller. clone and copy both go through super.clone.
 */
package com.solroria.taskstodo.database;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.util.Logger;
import com.solroria.util.ScreenUtils;
import com.solroria.util.TimeUtils;
import com.solroria.widget.repetition.CountRepetition;
import com.solroria.widget.repetition.Repetition;

import java.util.Date;

/**
 * Task row model that adds defaults, display text and date helpers on top of SyncableTask; clone()
 * and copy() both return a Task.
 */
public class Task extends SyncableTask<Task> implements Cloneable {

	@Override
	public Object clone() {
		// Delegates to copy, so a clone failure surfaces as IllegalStateException rather than a
		// checked exception.
		return copy();
	}

	public Task(Long id, String title, Category category,
				Integer priority, Integer taskState, String note,
			   Date due, Boolean dueWholeDay, String repetition,
			   String alarm, Long alarmNotificationId, Date completed,
			   Date deleted, Long parent, Long toodledoId,
			   Long toodledoParent, Date toodledoSynced, Date toodledoDeleted,
			   String gTasksId, String gTasksParent, String gTasksPosition, Boolean gTasksHidden,
			   Date gTasksSynced, Date gTasksDeleted, Date created, Date changed) {
		super(id, title, category, priority, taskState, note, due,
				dueWholeDay, repetition, alarm, alarmNotificationId, completed, deleted,
				parent, toodledoId, toodledoParent, toodledoSynced, toodledoDeleted,
				gTasksId, gTasksParent, gTasksPosition, gTasksHidden, gTasksSynced, gTasksDeleted,
				created, changed);
	}

	public Task()
	{
		// Every column is null except created and changed, which are set to now.
		this(null, null, null, null, null, null, null, null, null, null, null, 
				null, null, null, null, null, null, null, null, null, null,
				null, null, null, new Date(), new Date());
	}

	public static Task newDefault(Context context) {
		
		// The alarm label is built as active; if the default relative alert time is null,
		// formatLabel yields "None".
		return new Task(null, "", DefaultPreferences.getDefaultCategory(context),
				DefaultPreferences.getDefaultPriority(context), DefaultPreferences.getDefaultTaskState(context),
				"", computeDefaultDue(context), getDefaultIsWholeDay(context), DefaultPreferences.getDefaultRepetition(context), TaskAlarm.formatLabel(DefaultPreferences.getDefaultRelativeAlertTime(context), true), null, null,
				null, null, null, null, null, null, null, null, null, null, null, 
				null, new Date(),
				new Date());
	}

	private static Boolean getDefaultIsWholeDay(Context context) {		
		// Having no default due time makes the default due a whole-day one.
		return DefaultPreferences.getDefaultDueTime(context) == null;
	}
	
	public static Date computeDefaultDue(Context context) {
		Date due = null;
		Integer defDueDateNumDays = DefaultPreferences.getDefaultDueDate(context);
		Date defDueTime = DefaultPreferences.getDefaultDueTime(context);
		// Returns null when neither a day offset nor a time of day is configured.
		if (defDueDateNumDays != null || defDueTime != null) {
			final Time time = new Time();
			time.setToNow();
			// due date
			if (defDueDateNumDays != null){
				// The offset is multiplied as a long, so it cannot overflow int. For example, 2
				// days adds 172,800,000 ms.
				long timeInMillis = time.normalize(true);
				// Days are added as fixed 86,400,000 ms steps.
				timeInMillis += defDueDateNumDays * DateUtils.DAY_IN_MILLIS;
				time.set(timeInMillis);
			}
			// due time
			if (defDueTime != null){
				// Without a day offset, time still holds now, so the due falls on today at the
				// default hour and minute with seconds zeroed, for example 09:30:00.
				time.normalize(true);
				time.hour = defDueTime.getHours();
				time.minute = defDueTime.getMinutes();
				time.second = 0;
			}
			// combine
			due = new Date(time.normalize(true));
		}
		return due;
	}

	public final void applyDueDate() {
		super.setDue(getDue());
	}

	public final void applyAlarmDate() {
		// Sets the alarm date equal to the current due.
		super.setAlarmDate(getDue());		
	}

	public final boolean hasAlarm() { 
		// Any non-null alarm text counts, including an inactive or "None" label.
		return super.getAlarm() != null;
	}
	
	public final TaskState getState() {
		return TaskState.fromValue(super.getTaskState());
	}
	
	public final boolean isDone()
	{
		return getState()== TaskState.DONE;
	}
	
	@Override
	public final Integer getPriority()
	{
		Integer prio = super.getPriority();
		// The default priority is read with a null context.
		Integer defaultPrio = DefaultPreferences.getDefaultPriority(null);
		
		if (prio ==null)
		{
			prio = defaultPrio;
		} 
		return prio;
	}
	
	public final Priority getPriorityLevel() {
		final Integer p = getPriority();
		// The priority is used as an index into Priority.values(), so a value outside that range
		// throws ArrayIndexOutOfBoundsException.
		return Priority.values()[p];
	}
	
	public final String getCategoryName() {
		final Category cat = super.getCategory();
		// A deleted category shows as an empty name.
		return (cat == null || cat.isDeleted()) ? "" : cat.getName();
	}
	
	/**
	 * @param
	 * 		due long
	 * 		isWholeDay boolean
	 * 		beforeYesterday long
	 * 		yesterday long
	 * 		today long
	 * 		tomorrow long
	 */
	public static CharSequence formatDueText(Context context, Long due,
			boolean isWholeDay, long beforeYesterday, long yesterday, long today, long tomorrow) {
		
		CharSequence result;
		if (due ==null)
		{
			result = context.getText(R.string.Due_Null);
		} else {
			String text = null;
			// The ranges are [beforeYesterday, yesterday], (yesterday, today] and (today,
			// tomorrow], so a due exactly equal to the today boundary counts as today.
			if (isYesterday(due, beforeYesterday, yesterday)) {
				text = context.getString(R.string.yesterday);
			} else if (isToday(due, yesterday, today)) {
				text = context.getString(R.string.today);
			} else if (isTomorrow(due, today, tomorrow)) {
				text = context.getString(R.string.tomorrow);
			}
			
			if (text == null) {
				// Outside those three days the full date is shown, with the time unless whole-day
				// and the weekday unless the screen is narrow.
				final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | (isWholeDay?0:DateUtils.FORMAT_SHOW_TIME);
				text = DateUtils.formatDateTime(context, due,
						flags | (ScreenUtils.isNarrowScreen(context) ? 0 : DateUtils.FORMAT_SHOW_WEEKDAY));
				result = text;
			} else {
				// Produces, for example, the today word followed by ", " and the time.
				if (!isWholeDay) {
					text += ", " + DateUtils.formatDateTime(context,
								due, DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_ABBREV_ALL);
				}
				result = text;
			}
		}

		
		return result;
	}

	private static boolean isYesterday(final long due, final long beforeYesterday, final long yesterday)
	{
		return  due >=beforeYesterday && due <=yesterday;
	}
	private static boolean isToday(final long due, final long yesterday, final long today)
	{
		return  due >yesterday && due <=today;
	}
	
	private static boolean isTomorrow(final long due, final long today, final long tomorrow)
	{
		return  due > today && due <= tomorrow;
	}
	
	@SuppressWarnings("unused")
	private static boolean isDueBeforeOrByToday(Date due) {
		return due!=null && due.getTime() <= TimeUtils.getEndOfToday();
	}
	
	public static String getRepetitionText(Context context, Task task) {
		String repetitionString = task==null?null:task.getRepetition();
		Repetition rep = repetitionString==null?null:CountRepetition.parse(repetitionString);
		String repText = rep==null?null:rep.getLabel(context);
		// A missing, unparsable or unlabeled repetition falls back to the no-repetition text.
		return repText==null?context.getString(R.string.RepetitionChooser_NoRepetition):repText;
	}

	public final boolean hasRepetition() {
		return CountRepetition.parse(super.getRepetition())!=null;
	}
	
	public final CharSequence getCompletedText(Context context) {
		return TimeUtils.formatDateOrText(context,super.getCompleted(),R.string.EditTask_UnCompleted);
	}

	public final CharSequence getDueText(Context context) {
		return TimeUtils.formatDateOrText(context,getDue(),null);
	}
	
	public final CharSequence getAlarmText(Context context) {
		return TimeUtils.formatDateOrText(context,getAlarmDate(),null);
	}

	public final void clearAlarmAndDue() {
		// Besides the alarm and due, this also clears the category, parent and repetition; title,
		// note and state are kept.
		setCategoryId(null);
		super.setParentId(null);
		super.setDue(null);
		super.setRepetition(null);
		super.setAlarmDate(null);
		super.setAlarmNotificationId(null);
	}
	public final void clearDates() {
		// Clears the completed, deleted and synced dates.
		super.setCompleted(null);
		super.setDeleted(null);
		super.setSyncedDate(null);
	}

	public final Task copy() {
		try {
			// Any exception is logged and rethrown as IllegalStateException.
			return (Task)super.clone();
		} catch (Exception ex) {
			Logger.error(ex);
			throw new IllegalStateException(ex);
		}
	}
}
