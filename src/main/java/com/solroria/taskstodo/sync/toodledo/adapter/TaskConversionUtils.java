package com.solroria.taskstodo.sync.toodledo.adapter;

import android.content.Context;
import android.text.format.Time;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.toodledo.ToodledoTask;
import com.solroria.util.IdUtils;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Utilities to merge tasks.
 */
public final class TaskConversionUtils
{
	/**
	 * Merges tasks.
	 * 
	 * @param context
	 *            The current context.
	 * @param taskDb
	 *            Task Database.
	 * @param toodledoTask
	 *            Toodledo task
	 * @param task
	 *            Local task.
	 * @return Merged toodledo task.
	 */
	public static ToodledoTask mergeTask(Context context, TaskDatabase taskDb, ToodledoTask toodledoTask, Task task)
	{
		final boolean dateEqual = TaskConversionUtils.isDateEqual(toodledoTask.dueDate, toodledoTask.dueTime, task
				.getDue(), task.isDueAllDay());
		final boolean statusEqual = TaskConversionUtils.isStatusEqual(toodledoTask.status, toodledoTask
				.completed, task.getState(), task.getCompleted());
		final boolean priorityEqual = TaskConversionUtils.isPriorityEqual(toodledoTask.priority, context,
				task.getPriority());
		final long completed = TaskConversionUtils.getCompletedSeconds(task);
		ToodledoTask result = new ToodledoTask(
				toodledoTask.id, //
				(TaskConversionUtils.isTitleEqual(context, toodledoTask.title, task.getTitle()) ? null
						: TaskConversionUtils.fitTitle(context, task.getTitle())), //
				TaskConversionUtils.getParentToodledoId(taskDb, task.getParentId()), //
				(TaskConversionUtils.isCategoryEqual(toodledoTask.folder, task.getCategory()) ? null
						: TaskConversionUtils.getCategoryId(task.getCategory())), //
				(dateEqual ? null : TaskConversionUtils.toTimestamp(task.getDue())), //
				null, //
				(dateEqual ? null : TaskConversionUtils.getDueTime(task)), //
				(statusEqual ? null : TaskConversionUtils.toRemoteStatus(task.getState())), //
				(priorityEqual ? null : TaskConversionUtils.invertPriority(task.getPriority())), //
				null, //
				(statusEqual ? null : completed), //
				null, //
				(TaskConversionUtils.isNotesEqual(toodledoTask.note, task.getNote()) ? null
						: TaskConversionUtils.toNotes(task.getNote())),
				(TaskConversionUtils.isMetaEqual(toodledoTask.meta, task) ? null
						: TaskConversionUtils.serializeMeta(task)), //
				null, //
				TaskConversionUtils.needsReschedule(toodledoTask, task)); //

		// a valid task without any changes gets its notes sent again
		if (result.isValid())
		{
			if ((result.title == null) && (result.folder == null) && (result.dueDate == null)
					&& (result.modified == null) && (result.dueTime == null)
					&& (result.added == null) && (result.note == null) && (result.status == null)
					&& (result.priority == null) && (result.completed == null))
			{
				String notes = toNotes(task.getNote());
				String dummyNotes = (notes == null) ? " " : (notes + " ");
				result = new ToodledoTask( //
						result.id, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						null, //
						dummyNotes, //
						result.meta, //
						null, //
						result.reschedule); //
			}
		}

		return result;
	}

	/**
	 * @param toodledoTask
	 *            Remote task.
	 * @param task
	 *            Local task.
	 * @return {@code true} if Toodledo shall reschedule the task.
	 */
	public static boolean needsReschedule(final ToodledoTask toodledoTask, final Task task)
	{
		return !StringUtils.isEmpty(toodledoTask.note) && (getCompletedSeconds(task) != 0L)
				&& (toLocalStatus(toodledoTask.status, toodledoTask.completed).intValue() != TaskState.DONE
						.ordinal());
	}

	/**
	 * Takes {@code remoteTitle} if it differs from {@code localTitle} after the
	 * {@link TaskConversionUtils#fitTitle(Context, String) fitTitle} logic.
	 * 
	 * @see TaskConversionUtils#fitTitle(Context, String) fitTitle
	 * @param context
	 *            Current context.
	 * @param remoteTitle
	 *            Title from server.
	 * @param localTitle
	 *            Existing local title.
	 * @return result title.
	 */
	static String pickTitleIfChanged(final Context context, final String remoteTitle, final String localTitle)
	{
		String result = localTitle;
		if (!fitTitle(context, localTitle).equals(remoteTitle))
		{
			result = remoteTitle;
		}
		return result;
	}

	/**
	 * @param context
	 *            Current context.
	 * @param remoteTitle
	 *            Remote title.
	 * @param localTitle
	 *            Local title.
	 * @return {@code true} if titles equal.
	 */
	static boolean isTitleEqual(final Context context, final String remoteTitle, final String localTitle)
	{
		return IdUtils.areEqual(remoteTitle, fitTitle(context, localTitle));
	}

	/**
	 * Trims the title, uses a default title for an empty one and limits it to
	 * 255 characters.
	 * 
	 * @param context
	 *            Current context.
	 * @param localTitle
	 *            The local title to be fitted.
	 * @return result title
	 */
	static String fitTitle(final Context context, final String localTitle)
	{
		String newTitle = StringUtils.defaultIfEmpty(localTitle, context.getString(R.string.toodledo_no_title))
				.trim();
		newTitle = StringUtils.truncate(newTitle, 255);
		return newTitle;
	}

	/**
	 * @param taskDb
	 *            Current repository.
	 * @param parentId
	 *            Parent task id to search.
	 * @return Toodledo id of the task with the given {@code parentId}.
	 */
	static Long getParentToodledoId(final TaskDatabase taskDb, final Long parentId)
	{
		Task parentTask = (parentId == null) ? null : taskDb.findTask(parentId);
		return (parentTask == null) ? null : parentTask.getToodledoId();
	}

	/**
	 * Constrains notes to 32000 chars maximum.
	 * 
	 * @param string
	 *            Notes to be constrained.
	 * @return Notes that are not longer than 32000 chars.
	 */
	static String toNotes(final String string)
	{
		return StringUtils.truncate(StringUtils.defaultIfEmpty(string, "").trim(), 32000);
	}

	/**
	 * Takes {@code remoteNotes} if they differ from {@code localNotes} after the
	 * {@link TaskConversionUtils#toNotes(String) toNotes} logic.
	 * 
	 * @see TaskConversionUtils#toNotes(String) toNotes
	 * @param remoteNotes
	 *            Notes from server.
	 * @param localNotes
	 *            Existing local notes.
	 * @return result notes.
	 */
	static String pickNotesIfChanged(final String remoteNotes, final String localNotes)
	{
		String result = localNotes;
		if (!toNotes(localNotes).equals(remoteNotes))
		{
			result = remoteNotes;
		}
		return result;
	}

	/**
	 * @param remoteNotes
	 *            Remote notes.
	 * @param localNotes
	 *            Local notes.
	 * @return {@code true} if notes equal.
	 */
	static boolean isNotesEqual(final String remoteNotes, final String localNotes)
	{
		return IdUtils.areEqual(remoteNotes, toNotes(localNotes));
	}

	/**
	 * @param category
	 *            Category entry.
	 * @return category id.
	 */
	static Long getCategoryId(Category category)
	{
		return (category == null) ? Long.valueOf(0) : category.getToodledoId();
	}

	/**
	 * @param taskDb
	 *            Current task database.
	 * @param folderId
	 *            Parent id.
	 * @return Category.
	 */
	static Category findCategory(TaskDatabase taskDb, Long folderId)
	{
		Category result = null;
		if ((folderId != null) && (folderId != 0))
		{
			List<Category> list = taskDb.findCategoryByToodledoId(folderId).readAll();
			if (list.isEmpty())
			{
				Logger.warn("Did not find a category for folder " + folderId);
			}
			else
			{
				result = list.get(0);
			}
		}

		return result;
	}

	/**
	 * @param toodledoFolderId
	 *            Toodledo folder id.
	 * @param localCategory
	 *            Local category.
	 * @return {@code true} true if folders of the two given categories are the
	 *         same.
	 */
	static boolean isCategoryEqual(Long toodledoFolderId, Category localCategory)
	{
		return (IdUtils.areEqual((toodledoFolderId == null) ? Long.valueOf(0L) : toodledoFolderId,
				getCategoryId(localCategory)));
	}

	/**
	 * @param date
	 *            Local date.
	 * @return Timestamp.
	 */
	static Long toTimestamp(Date date)
	{
		return (date == null) ? Long.valueOf(0) : toUnixSeconds(date);
	}

	/**
	 * @param task
	 *            Task
	 * @return Timestamp of the due date, or 0 for all day tasks.
	 */
	static Long getDueTime(Task task)
	{
		return task.isDueAllDay() ? 0L : toUnixSeconds(task.getDue());
	}

	/**
	 * Converts the given date time pair to java {@link java.util.Date date}.
	 * If no date is given {@code null} will be returned.
	 * 
	 * @param date
	 *            Date value or {@code null}.
	 * @param time
	 *            Time value or {@code null}.
	 * @return The {@link java.util.Date date} or {@code null}.
	 */
	static Date combineDateTime(final Long date, final Long time)
	{
		final Time localTime = new Time();
		boolean hasDate = (date != null) && (date != 0);
		if (hasDate)
		{
			localTime.set(fromUnixSeconds(date).getTime());
			TimeUtils.normalizeAllDay(localTime);
			if ((time != null) && (time != 0))
			{
				java.util.Date timeDate = fromUnixSeconds(time);
				Time timeTime = new Time();
				timeTime.allDay = false;
				timeTime.set(timeDate.getTime());
				TimeUtils.normalizeAllDay(timeTime);
				localTime.hour = timeTime.hour;
				localTime.minute = timeTime.minute;
				localTime.second = timeTime.second;
			}
		}
		return hasDate ? new Date(TimeUtils.toMillisAllDay(localTime)) : null;
	}

	/**
	 * @param seconds
	 *            Remote timestamp, may be {@code null} or 0.
	 * @param defaultDate
	 *            Date used when there is no timestamp.
	 * @return The date of the timestamp, or {@code defaultDate}.
	 */
	static Date toDateOrDefault(final Long seconds, final Date defaultDate)
	{
		final Date date = fromUnixSeconds(seconds);
		return (date == null) ? defaultDate : date;
	}

	/**
	 * Checks if the time seconds describe a time of 0 seconds.
	 * 
	 * @param time
	 *            Time seconds.
	 * @return {@code true} if time is zero seconds.
	 */
	static boolean isZeroTime(final Long time)
	{
		return (time == null) || (time == 0);
	}

	/**
	 * Checks if toodledo date and time values match a local date with all day
	 * setting.
	 * 
	 * @param date
	 *            Date seconds.
	 * @param time
	 *            Time seconds.
	 * @param localDate
	 *            Local date to compare with toodledo data.
	 * @param allDay
	 *            All day event setting of the local date.
	 * @return {@code true} if the dates and allDay settings are the consider
	 *         logically the same.
	 */
	static boolean isDateEqual(final Long date, final Long time, final Date localDate, final boolean allDay)
	{
		boolean result = false;
		// without a local date the all day flag does not matter
		if ((allDay == isZeroTime(time)) || (localDate == null))
		{
			final Date remoteDateTime = combineDateTime(date, time);
			if (allDay)
			{
				// get dates as millis values that can be compared
				final Time remoteTime = TimeUtils.fromDate(remoteDateTime);
				final Time localTimeObj = TimeUtils.fromDate(localDate);
				if ((remoteTime == null) && (localTimeObj == null))
				{
					result = true;
				}
				else if ((remoteTime != null) && (localTimeObj != null))
				{
					remoteTime.hour = 0;
					remoteTime.minute = 0;
					remoteTime.second = 0;
					localTimeObj.hour = 0;
					localTimeObj.minute = 0;
					localTimeObj.second = 0;
					result = TimeUtils.toMillisAllDay(remoteTime) == TimeUtils.toMillisAllDay(localTimeObj);
				}
			}
			else
			{
				result = IdUtils.areEqual(remoteDateTime, localDate);
			}
		}

		return result;
	}

	/**
	 * Converts the given date to seconds after 1st January 1970, shifted by
	 * the offset of the default time zone.
	 * 
	 * @param date
	 *            The {@link java.util.Date date} o be converted.
	 * @return The seconds value or 0 if {@code date} was {@code null}.
	 */
	private static Long toUnixSeconds(final Date date)
	{
		if (date == null)
		{
			return Long.valueOf(0);
		}
		else
		{
			final long utcMillis = date.getTime();
			return Long.valueOf((utcMillis + TimeZone.getDefault().getOffset(utcMillis)) / 1000);
		}
	}

	/**
	 * Converts the given seconds value to a date, shifted back by the offset
	 * of the default time zone.
	 * 
	 * @param seconds
	 *            The seconds to be converted.
	 * @return The {@link java.util.Date date} or {@code null} if {@code date}
	 *         was {@code null} or 0.
	 */
	private static Date fromUnixSeconds(final Long seconds)
	{
		if ((seconds == null) || (seconds == 0))
		{
			return null;
		}
		else
		{
			long millis = seconds * 1000;
			return new Date(millis - TimeZone.getDefault().getOffset(millis));
		}

	}

	/**
	 * @param date
	 *            Date to convert.
	 * @return 0 for {@code null}, otherwise according timestamp.
	 */
	static long toSecondsOrZero(Date date)
	{
		return (date == null) ? 0 : toUnixSeconds(date);
	}

	/**
	 * Picks time from the local date to imply the start time.
	 * 
	 * @param startTime
	 *            Start time in remote format.
	 * @param startDateTime
	 *            Start date in local format.
	 * @return start time
	 */
	static Date combineStartTime(Long startTime, Date startDateTime)
	{
		Date result = fromUnixSeconds(startTime);
		if (result != null)
		{
			if (startDateTime != null)
			{
				result = TimeUtils.mergeDateTime(result, startDateTime);
			}
		}
		return result;
	}

	/**
	 * @param startTime
	 *            Start time in toodledo format.
	 * @param startDateTime
	 *            Start time in local format.
	 * @return {@code true} for matching start times
	 */
	private static boolean isSameTime(Long startTime, Date startDateTime)
	{
		return (startTime == null) && (startDateTime == null) ? true : ((startTime == null) || (startDateTime == null)) ? false
				: IdUtils.areEqual(combineStartTime(startTime, startDateTime), startDateTime);
	}

	/**
	 * @param task
	 *            Active task.
	 * @return Completion timestamp in seconds, or 0 if the task is not
	 *         completed.
	 */
	static long getCompletedSeconds(final Task task)
	{
		return task.isCompleted() ? toUnixSeconds(task.getCompleted()) : 0;
	}

	/**
	 * Picks completion time from remote format.
	 * 
	 * @param completed
	 *            Remote format completion time.
	 * @param completedDate
	 *            Local format completion date, which includes time.
	 * @return Completion date format time.
	 */
	static Date combineCompletedTime(Long completed, Date completedDate)
	{
		Date result = fromUnixSeconds(completed);
		if (result != null)
		{
			if (completedDate != null)
			{
				result = TimeUtils.mergeDateTime(result, completedDate);
			}
		}
		return result;
	}

	/**
	 * @param taskState
	 *            Local task status.
	 * @return Remote status.
	 */
	static Integer toRemoteStatus(TaskState taskState)
	{
		Integer result;
		if (taskState == null)
		{
			result = Integer.valueOf(0);
		}
		else
		{
			switch (taskState)
			{
				case DONE:
					result = Integer.valueOf(0);
					break;
				case STARTED:
					result = Integer.valueOf(2);
					break;
				case TODO:
					result = Integer.valueOf(0);
					break;
				case WAITING:
					result = Integer.valueOf(5);
					break;
				default:
					result = null;
					break;
			}
		}

		return result;
	}

	/**
	 * @param status
	 *            Remote status
	 * @param completed
	 *            Completion time
	 * @return Local task status ordinal
	 */
	static Integer toLocalStatus(final Integer status, final Long completed)
	{
		final Integer result;
		if ((completed != null) && (completed != 0))
		{
			result = TaskState.DONE.ordinal();
		}
		else
		{
			if (status == null)
			{
				result = DefaultPreferences.getDefaultTaskState(null);
			}
			else
			{
				switch (status)
				{
					case 0:
						result = DefaultPreferences.getDefaultTaskState(null);
						break;
					case 1:
					case 3:
					case 8:
					case 9:
					case 10:
						result = TaskState.TODO.ordinal();
						break;
					case 2:
					case 7:
						result = TaskState.STARTED.ordinal();
						break;
					case 4:
					case 5:
					case 6:
						result = TaskState.WAITING.ordinal();
						break;
					default:
						result = TaskState.TODO.ordinal();
						break;
				}
			}
		}
		return result;
	}

	/**
	 * @param remoteStatus
	 *            Remote status.
	 * @param remoteCompleted
	 *            Remote complete time.
	 * @param localState
	 *            Local task state.
	 * @param completedDate
	 *            Local task date.
	 * @return {@code true} if stati are the same (logically).
	 */
	static boolean isStatusEqual(Integer remoteStatus, Long remoteCompleted, TaskState localState, Date completedDate)
	{
		return toLocalStatus(remoteStatus, remoteCompleted).intValue() == localState.ordinal()
				&& IdUtils.areEqual(combineCompletedTime(remoteCompleted, completedDate), (localState == TaskState.DONE ? completedDate
						: null));
	}

	/**
	 * Inverts priority mapping.
	 * 
	 * @param localPriority
	 *            Local priority.
	 * @return Remote priority.
	 */
	static Integer invertPriority(final Integer localPriority)
	{
		return 4 - localPriority.intValue() - 1;
	}

	/**
	 * @param context
	 *            Current context.
	 * @param remotePriority
	 *            Remote priority, may be {@code null}.
	 * @return Local priority.
	 */
	static int priorityOrDefault(final Context context, final Integer remotePriority)
	{
		return remotePriority == null ? DefaultPreferences.getDefaultPriority(context) : 4 - remotePriority.intValue() - 1;
	}

	/**
	 * @param remotePriority
	 *            Remote priority.
	 * @param context
	 *            Current context.
	 * @param localPriority
	 *            Local priority.
	 * @return {@code true} if the priorities mean the same thing.
	 */
	static boolean isPriorityEqual(final Integer remotePriority, final Context context, final Integer localPriority)
	{
		return IdUtils.areEqual(localPriority, Integer.valueOf(priorityOrDefault(context, remotePriority)));
	}

	/**
	 * Task fields that are stored in the meta data of a toodledo task.
	 */
	public static class Meta
	{
		/**
		 * Repetition.
		 */
		public String repetition;

		/**
		 * Alarms.
		 */
		public String alarm;

		/**
		 * GTask id.
		 */
		public String gTaskId;

		/**
		 * Constructs a new instance.
		 * 
		 * @param repetition
		 *            Repetition
		 * @param alarm
		 *            Alarm
		 * @param gTaskId
		 *            GTask id.
		 */
		public Meta(String repetition, String alarm, String gTaskId)
		{
			this.repetition = repetition;
			this.alarm = alarm;
			this.gTaskId = gTaskId;
		}

		/**
		 * Default constructor used for serialization.
		 */
		public Meta()
		{
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = (prime * result) + ((alarm == null) ? 0 : alarm.hashCode());
			result = (prime * result) + ((gTaskId == null) ? 0 : gTaskId.hashCode());
			result = (prime * result) + ((repetition == null) ? 0 : repetition.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			Meta other = (Meta) obj;
			if (alarm == null)
			{
				if (other.alarm != null)
				{
					return false;
				}
			}
			else if (!alarm.equals(other.alarm))
			{
				return false;
			}
			if (gTaskId == null)
			{
				if (other.gTaskId != null)
				{
					return false;
				}
			}
			else if (!gTaskId.equals(other.gTaskId))
			{
				return false;
			}
			if (repetition == null)
			{
				if (other.repetition != null)
				{
					return false;
				}
			}
			else if (!repetition.equals(other.repetition))
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Serializes task meta as required by toodledo sync.
	 * 
	 * @param task
	 *            Local task.
	 * @return Serialized meta data.
	 */
	public static String serializeMeta(Task task)
	{
		String result = null;
		String repetition = task.getRepetition();
		String alarm = task.getAlarm();
		String gTaskId = task.getGTasksId();
		if (StringUtils.isEmpty(repetition) && StringUtils.isEmpty(alarm) && StringUtils.isEmpty(gTaskId))
		{
			result = "";
		}
		else
		{
			Meta meta = new Meta(repetition, alarm, gTaskId);
			StringWriter xml = new StringWriter();

			XStream serializer = createMetaSerializer();
			serializer.marshal(meta, new CompactWriter(xml));

			result = xml.toString();
			if ((result != null) && (result.length() > 255))
			{
				throw new IllegalStateException("meta exceeds 255 characters '" + result + "'");
			}
		}
		return result;
	}

	/**
	 * Deserializes meta data from the given input.
	 * 
	 * @param xml
	 *            Data to pe parsed.
	 * @return Meta object.
	 */
	public static Meta parseMeta(final String xml)
	{
		Meta result = null;
		if (!StringUtils.isEmpty(xml) && !"null".equals(xml))
		{
			try
			{
				XStream serializer = createMetaSerializer();
				result = (Meta) serializer.fromXML(new StringReader(xml));
			}
			catch (Throwable t)
			{
				Logger.error("Could not parse meta >" + xml + "<", t);
			}
		}
		return result;
	}

	/**
	 * @param remoteMeta
	 *            Remote meta data.
	 * @param task
	 *            Local task.
	 * @return {@code true} if the meta data are the same.
	 */
	static boolean isMetaEqual(String remoteMeta, Task task)
	{
		return (
				(StringUtils.isEmpty(task.getRepetition()) && (StringUtils.isEmpty(task.getAlarm())) && (StringUtils
						.isEmpty(task.getGTasksId())) && (StringUtils.isEmpty(remoteMeta) || "null".equals(remoteMeta))) ? true
						: new Meta(task.getRepetition(), task.getAlarm(), task.getGTasksId()).equals(parseMeta(remoteMeta)));
	}

	private static XStream createMetaSerializer()
	{
		XStream serializer = new XStream(new DomDriver());
		serializer.allowTypes(new Class[] { Meta.class });
		serializer.alias("Meta", Meta.class);
		serializer.useAttributeFor("repetition", String.class);
		serializer.useAttributeFor("alarm", String.class);
		serializer.aliasField("a", Meta.class, "repetition");
		serializer.aliasField("b", Meta.class, "alarm");
		serializer.aliasField("c", Meta.class, "gTaskId");
		serializer.useAttributeFor(Meta.class, "gTaskId");
		return serializer;
	}

	/**
	 * @param localGTaskId
	 *            Local g task id.
	 * @param meta
	 *            Remote meta.
	 * @return local g task id or parsed meta one.
	 */
	static String pickGTaskId(String localGTaskId, Meta meta)
	{
		return localGTaskId == null ? meta == null ? null : meta.gTaskId : localGTaskId;
	}

	/**
	 * @param meta
	 *            Remote meta.
	 * @return Repetition.
	 */
	static String getRepetition(Meta meta)
	{
		return meta == null ? null : meta.repetition;
	}

	/**
	 * @param meta
	 *            Remote meta.
	 * @return Alarm.
	 */
	static String getAlarm(Meta meta)
	{
		return meta == null ? null : meta.alarm;
	}
}
