/*
 * Holds one task list view as plain mutable fields: display settings, due-date, task-state and
 * category filters, and three sort criteria. Getters and setters only move values; nothing here
 * validates or saves them. values() lays every field, the id and timestamps included, into one
 * array, and contentEquals compares two such arrays. A field left out of values() is therefore
 * ignored by the comparison, so a new column needs a field, a constructor parameter and an entry
 * there.
 */
package com.solroria.taskstodo.database;

import java.util.Arrays;
import java.util.Date;

/**
 * Base of the task list view model: the values of one T_TASKLISTVIEW row, in column order.
 */
public abstract class DbRecord<T extends DbRecord<T>> extends BaseItem<T> {
    /**
     * Java serialization checks this number; changing it makes earlier serialized views
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Has no setter here, so it only changes through the constructor.
     */
    protected Integer predefinedIndex;
    protected Integer order;
    protected String name;
    /**
     * Integer in the model, but setNameResource takes a Long and narrows it with intValue.
     */
    protected Integer nameResource;
    /**
     * Defaults to visible (1) in the column; setVisible and setHidden both write this one field.
     */
    protected boolean visible;
    protected String icon;
    protected String background;
    protected boolean showAllTasks;
    protected boolean dueNone;
    protected boolean dueOverdue;
    protected boolean dueDue;
    protected boolean futureShow;
    protected boolean futureAll;
    /**
     * Held as a long here against INTEGER in the table, where it defaults to 1; futureUnit
     * defaults to 0. Both are kept as given, with no range check.
     */
    protected long futureCount;
    protected int futureUnit;
    protected boolean notStarted;
    protected boolean started;
    protected boolean waiting;
    protected boolean done;
    protected boolean categoryShowAll;
    protected boolean showWithoutCategory;
    /**
     * Kept as the raw column text; getDisplayedCategoryIds returns it unparsed.
     */
    protected String displayedCategories;
    /**
     * Stored as text; nothing here checks their values or that the three differ.
     */
    protected String sortCriteria1;
    protected String sortCriteria2;
    protected String sortCriteria3;

    /**
     * Arguments are positional and many share a type, so two swapped booleans compile and silently
     * mix up filters. The order follows the T_TASKLISTVIEW columns after _id, with created and
     * changed last.
     */
    protected DbRecord(Long id, Integer predefinedIndex, Integer order, String name, Integer nameResource,
                       boolean visible, String icon, String background, boolean showAllTasks, boolean dueNone,
                       boolean dueOverdue, boolean dueDue, boolean futureShow, boolean futureAll, long futureCount,
                       int futureUnit, boolean notStarted, boolean started, boolean waiting, boolean done,
                       boolean categoryShowAll, boolean showWithoutCategory, String displayedCategories,
                       String sortCriteria1, String sortCriteria2, String sortCriteria3, Date created, Date changed) {
        // No value is checked or copied; Strings and Dates are kept by reference.
        super(id, created, changed);
        this.predefinedIndex = predefinedIndex;
        this.order = order;
        this.name = name;
        this.nameResource = nameResource;
        this.visible = visible;
        this.icon = icon;
        this.background = background;
        this.showAllTasks = showAllTasks;
        this.dueNone = dueNone;
        this.dueOverdue = dueOverdue;
        this.dueDue = dueDue;
        this.futureShow = futureShow;
        this.futureAll = futureAll;
        this.futureCount = futureCount;
        this.futureUnit = futureUnit;
        this.notStarted = notStarted;
        this.started = started;
        this.waiting = waiting;
        this.done = done;
        this.categoryShowAll = categoryShowAll;
        this.showWithoutCategory = showWithoutCategory;
        this.displayedCategories = displayedCategories;
        this.sortCriteria1 = sortCriteria1;
        this.sortCriteria2 = sortCriteria2;
        this.sortCriteria3 = sortCriteria3;
    }

    public Integer getPredefinedIndex() { return predefinedIndex; }
    public Integer getOrder() { return order; }
    public void setOrder(Integer order) { this.order = order; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getNameResId() { return nameResource; }
    /** Drops the name resource (the name no longer is the resource's text). */
    public void setNameResource(Long nameResource) { this.nameResource = nameResource == null ? null : nameResource.intValue(); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /**
     * Same field as setVisible, inverted: setHidden(true) leaves visible false.
     */
    public void setHidden(boolean hidden) { this.visible = !hidden; }
    public String getIcon() { return icon; }
    public String getBackground() { return background; }

    public boolean isShowAllTasks() { return showAllTasks; }
    public void setShowAllTasks(boolean showAllTasks) { this.showAllTasks = showAllTasks; }
    public boolean isDueNone() { return dueNone; }
    public void setDueNone(boolean dueNone) { this.dueNone = dueNone; }
    public boolean isDueOverdue() { return dueOverdue; }
    public void setDueOverdue(boolean dueOverdue) { this.dueOverdue = dueOverdue; }
    public boolean isDueDue() { return dueDue; }
    public void setDueDue(boolean dueDue) { this.dueDue = dueDue; }
    public boolean isDueFutureShow() { return futureShow; }
    public void setDueFutureShow(boolean futureShow) { this.futureShow = futureShow; }
    public boolean isDueFutureAll() { return futureAll; }
    public void setDueFutureAll(boolean futureAll) { this.futureAll = futureAll; }
    public long getFutureDueCount() { return futureCount; }
    public void setFutureDueCount(long futureCount) { this.futureCount = futureCount; }
    public int getFutureDueUnit() { return futureUnit; }
    public void setFutureDueUnit(int futureUnit) { this.futureUnit = futureUnit; }

    public boolean isNotStarted() { return notStarted; }
    public void setNotStarted(boolean notStarted) { this.notStarted = notStarted; }
    public boolean isStarted() { return started; }
    public void setStarted(boolean started) { this.started = started; }
    public boolean isWaiting() { return waiting; }
    public void setWaiting(boolean waiting) { this.waiting = waiting; }
    public boolean isDoneFilter() { return done; }
    public void setDoneFilter(boolean done) { this.done = done; }

    public boolean isCategoryShowAll() { return categoryShowAll; }
    public void setCategoryShowAll(boolean categoryShowAll) { this.categoryShowAll = categoryShowAll; }
    public boolean isShowWithoutCategory() { return showWithoutCategory; }
    public void setShowWithoutCategory(boolean showWithoutCategory) { this.showWithoutCategory = showWithoutCategory; }
    public String getDisplayedCategoryIds() { return displayedCategories; }
    public void setDisplayedCategories(String displayedCategories) { this.displayedCategories = displayedCategories; }

    public String getSortCriteria1() { return sortCriteria1; }
    public void setSortCriteria1(String sortCriteria1) { this.sortCriteria1 = sortCriteria1; }
    public String getSortCriteria2() { return sortCriteria2; }
    public void setSortCriteria2(String sortCriteria2) { this.sortCriteria2 = sortCriteria2; }
    public String getSortCriteria3() { return sortCriteria3; }
    public void setSortCriteria3(String sortCriteria3) { this.sortCriteria3 = sortCriteria3; }


    /**
     * Primitives are boxed here, so Arrays.equals compares them by value through equals. The order
     * only has to match between the two sides, which it does since both use this method.
     */
    private Object[] values() {
        return new Object[] {id, predefinedIndex, order, name, nameResource, visible, icon, background,
                showAllTasks, dueNone, dueOverdue, dueDue, futureShow, futureAll, futureCount, futureUnit,
                notStarted, started, waiting, done, categoryShowAll, showWithoutCategory, displayedCategories,
                sortCriteria1, sortCriteria2, sortCriteria3, created, changed};
    }

    /** True when every value, the dates included, equals the other view's. */
    public boolean contentEquals(DbRecord<?> other) {
        // Arrays.equals treats two nulls as equal and compares Dates by their milliseconds, so
        // views that differ only in the changed time give false. The other view's class is not
        // checked, so any DbRecord subclass with equal values matches.
        return other != null && Arrays.equals(values(), other.values());
    }
}
