/*
 * Holds a task's stored values as mutable fields, plus a transient alarm date that Java
 * serialization skips. The category is held as a Category object while the row stores only its id;
 * setCategoryId builds a placeholder carrying just the id, which CategoryEntity.refresh can later
 * fill from the database. Several flags are derived rather than stored: completion and deletion
 * from their dates, all-day from the nullable flag, and repetition from parsing the stored text.
 * applyCompletion, setSyncedDate and clearIds each change several fields together.
 */
package com.solroria.taskstodo.database;

import com.solroria.widget.repetition.CountRepetition;

import java.util.Date;

/**
 * Base of the task model: the values of one T_TASK row, in column order, with the Toodledo and
 * Google Tasks sync values.
 */
public abstract class SyncableTask<T extends SyncableTask<T>> extends BaseItem<T> {
    /**
     * Java serialization checks this number; changing it makes earlier serialized tasks
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    protected String title;
    /**
     * Only the id reaches the T_TASK row (A_CATEGORY); the other category values here may be a
     * placeholder's.
     */
    protected Category category;
    protected Integer priority;
    protected Integer taskState;
    protected String note;
    protected Date due;
    protected Boolean dueWholeDay;
    protected String repetition;
    protected String alarm;
    protected Long alarmNotificationId;
    /**
     * A non-null date is what isCompleted reports, independent of taskState.
     */
    protected Date completed;
    protected Date deleted;
    protected Long parent;
    protected Long toodledoId;
    protected Long toodledoParent;
    protected Date toodledoSynced;
    protected Date toodledoDeleted;
    protected String gTasksId;
    protected String gTasksParent;
    protected String gTasksPosition;
    protected Boolean gTasksHidden;
    protected Date gTasksSynced;
    protected Date gTasksDeleted;
    /** Set by Task.applyAlarmDate; not a stored column. */
    protected transient Date alarmDate;

    /**
     * Positional arguments follow the T_TASK column order after _id, with created and changed
     * last; neighbouring Dates and Longs swap without a compile error.
     */
    protected SyncableTask(Long id, String title, Category category, Integer priority, Integer taskState, String note,
                           Date due, Boolean dueWholeDay, String repetition, String alarm, Long alarmNotificationId,
                           Date completed, Date deleted, Long parent, Long toodledoId, Long toodledoParent,
                           Date toodledoSynced, Date toodledoDeleted, String gTasksId, String gTasksParent,
                           String gTasksPosition, Boolean gTasksHidden, Date gTasksSynced, Date gTasksDeleted,
                           Date created, Date changed) {
        super(id, created, changed);
        this.title = title;
        this.category = category;
        this.priority = priority;
        this.taskState = taskState;
        this.note = note;
        this.due = due;
        this.dueWholeDay = dueWholeDay;
        this.repetition = repetition;
        this.alarm = alarm;
        this.alarmNotificationId = alarmNotificationId;
        this.completed = completed;
        this.deleted = deleted;
        this.parent = parent;
        this.toodledoId = toodledoId;
        this.toodledoParent = toodledoParent;
        this.toodledoSynced = toodledoSynced;
        this.toodledoDeleted = toodledoDeleted;
        this.gTasksId = gTasksId;
        this.gTasksParent = gTasksParent;
        this.gTasksPosition = gTasksPosition;
        this.gTasksHidden = gTasksHidden;
        this.gTasksSynced = gTasksSynced;
        this.gTasksDeleted = gTasksDeleted;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Category getCategory() { return category; }
    public void setCategory(Category category) { this.category = category; }
    /**
     * An unsaved category object (null id) also yields null, the same as no category.
     */
    public Long getCategoryId() { return category == null ? null : category.getId(); }
    public void setCategoryId(Long categoryId) {
        if (categoryId == null) {
            category = null;
        } else {
            // A bare Category() gets an empty name and the current time as created and changed, so
            // this placeholder is not the stored category; refresh on it loads the real values by
            // id.
            category = new Category();
            category.setId(categoryId);
        }
    }

    public Integer getPriority() { return priority; }
    public void setPriority(Integer priority) { this.priority = priority; }
    public Integer getTaskState() { return taskState; }
    public void setTaskState(Integer taskState) { this.taskState = taskState; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public Date getDue() { return due; }
    public void setDue(Date due) { this.due = due; }
    public Boolean getDueWholeDay() { return dueWholeDay; }
    public void setDueWholeDay(Boolean dueWholeDay) { this.dueWholeDay = dueWholeDay; }
    /**
     * Null counts as not all-day: only Boolean.TRUE gives true.
     */
    public boolean isDueAllDay() { return dueWholeDay != null && dueWholeDay; }

    public String getRepetition() { return repetition; }
    public void setRepetition(String repetition) { this.repetition = repetition; }
    /**
     * Parses the stored text on each call, so a text that CountRepetition.parse cannot read counts
     * as not repeating.
     */
    public boolean isRepeating() { return CountRepetition.parse(repetition) != null; }

    public String getAlarm() { return alarm; }
    public void setAlarm(String alarm) { this.alarm = alarm; }
    public Long getAlarmNotificationId() { return alarmNotificationId; }
    public void setAlarmNotificationId(Long alarmNotificationId) { this.alarmNotificationId = alarmNotificationId; }
    public Date getAlarmDate() { return alarmDate; }
    public void setAlarmDate(Date alarmDate) { this.alarmDate = alarmDate; }

    public Date getCompleted() { return completed; }
    public void setCompleted(Date completed) { this.completed = completed; }
    /**
     * Goes by the date alone: a task whose taskState is DONE but whose completed is null reports
     * false.
     */
    public boolean isCompleted() { return completed != null; }

    /** A task with a completion date is done. */
    public void applyCompletion() {
        // Only ever moves the state to DONE; a null completion date leaves taskState as it was, so
        // clearing completion does not undo this. The stored value is the enum position, so
        // reordering TaskState changes the meaning of stored rows.
        if (completed != null)
            taskState = TaskState.DONE.ordinal();
    }

    /**
     * Touches only changed; completed and taskState stay as they are.
     */
    public void updateAfterCompletion() { this.changed = new Date(); }

    public Date getDeleted() { return deleted; }
    public void setDeleted(Date deleted) { this.deleted = deleted; }
    public boolean isDeleted() { return deleted != null; }

    public Long getParentId() { return parent; }
    public void setParentId(Long parent) { this.parent = parent; }

    public Long getToodledoId() { return toodledoId; }
    public void setToodledoId(Long toodledoId) { this.toodledoId = toodledoId; }
    public Long getToodledoParent() { return toodledoParent; }
    public Date getToodledoSynced() { return toodledoSynced; }
    public void setToodledoSynced(Date toodledoSynced) { this.toodledoSynced = toodledoSynced; }
    public Date getToodledoDeleted() { return toodledoDeleted; }
    public void setToodledoDeleted(Date toodledoDeleted) { this.toodledoDeleted = toodledoDeleted; }
    /** Marks the task as synced with Toodledo now. */
    public void markSynced() { this.toodledoSynced = new Date(); }

    public String getGTasksId() { return gTasksId; }
    public void setGTasksId(String gTasksId) { this.gTasksId = gTasksId; }
    public String getGTasksParent() { return gTasksParent; }
    public String getGTasksPosition() { return gTasksPosition; }
    public Boolean getGTasksHidden() { return gTasksHidden; }
    public Date getGTasksSynced() { return gTasksSynced; }
    public void setGTasksSynced(Date gTasksSynced) { this.gTasksSynced = gTasksSynced; }
    public Date getGTasksDeleted() { return gTasksDeleted; }
    public void setGTasksDeleted(Date gTasksDeleted) { this.gTasksDeleted = gTasksDeleted; }

    /** Sets both sync dates (null: the task counts as not synced anywhere). */
    public void setSyncedDate(Date synced) {
        // Both fields get the same Date object, so mutating it later changes both.
        this.toodledoSynced = synced;
        this.gTasksSynced = synced;
    }

    /**
     * Afterwards the task has no row id and no server ids, so saving stores it as a new task. The
     * alarm notification id stays, so the copy can cancel the alarm it took over.
     */
    public void clearIds() {
        // parent, toodledoParent and gTasksParent stay, so a cleared copy keeps pointing at the
        // original's parent.
        this.id = null;
        this.toodledoId = null;
        this.gTasksId = null;
    }
}
