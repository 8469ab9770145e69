package com.solroria.taskstodo.database;

import java.io.Serializable;
import java.util.Date;

/**
 * Root of the stored models (task, category, task list view): the row id and the creation and
 * change times. The field names are used by the backup XML.
 */
public abstract class BaseItem<T extends BaseItem<T>> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    protected Long id;
    protected Date created;
    protected Date changed;

    protected BaseItem(Long id, Date created, Date changed) {
        this.id = id;
        this.created = created;
        this.changed = changed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public Date getChanged() {
        return changed;
    }

    public void setChanged(Date changed) {
        this.changed = changed;
    }
}
