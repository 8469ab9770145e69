/*
 * Keeps a category's stored values as mutable fields that Category builds on. hasSameContent
 * compares every field, the id and both timestamps included. refresh reloads the same fields from
 * the category's row through TaskDatabase and writes them into this object in place, so every
 * holder of the reference sees the new values.
 */
package com.solroria.taskstodo.database;

import com.solroria.util.IdUtils;

import java.util.Date;

/**
 * Base of the category model: name, default flag, deletion date and the Toodledo and Google Tasks
 * ids with their deletion dates.
 */
public abstract class CategoryEntity<T extends CategoryEntity<T>> extends BaseItem<T> {
    /**
     * Java serialization checks this number; changing it makes earlier serialized categories
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    protected String name;
    /**
     * A non-null date means deleted; Category.isDeleted and clearDates work on this field.
     */
    protected Date deleted;
    protected boolean defaultCategory;
    protected Long toodledoId;
    protected Date toodledoDeleted;
    protected String gTasksId;
    protected Date gTasksDeleted;

    /**
     * Dates are kept by reference, not copied, so later changes to a passed Date show up in this
     * category.
     */
    protected CategoryEntity(Long id, String name, Date deleted, boolean defaultCategory, Long toodledoId,
                         Date toodledoDeleted, String gTasksId, Date gTasksDeleted, Date created, Date changed) {
        super(id, created, changed);
        this.name = name;
        this.deleted = deleted;
        this.defaultCategory = defaultCategory;
        this.toodledoId = toodledoId;
        this.toodledoDeleted = toodledoDeleted;
        this.gTasksId = gTasksId;
        this.gTasksDeleted = gTasksDeleted;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Date getDeleted() { return deleted; }
    public void setDeleted(Date deleted) { this.deleted = deleted; }

    public boolean isDefaultCategory() { return defaultCategory; }
    public void setDefaultCategory(boolean defaultCategory) { this.defaultCategory = defaultCategory; }

    public Long getToodledoId() { return toodledoId; }
    public void setToodledoId(Long toodledoId) { this.toodledoId = toodledoId; }
    public Date getToodledoDeleted() { return toodledoDeleted; }
    public void setToodledoDeleted(Date toodledoDeleted) { this.toodledoDeleted = toodledoDeleted; }

    public String getGTasksId() { return gTasksId; }
    public void setGTasksId(String gTasksId) { this.gTasksId = gTasksId; }
    public Date getGTasksDeleted() { return gTasksDeleted; }
    public void setGTasksDeleted(Date gTasksDeleted) { this.gTasksDeleted = gTasksDeleted; }

    /** True when every stored value of the other category equals this one's. */
    public boolean hasSameContent(CategoryEntity<?> other) {
        // Because ids and timestamps count, two categories with the same name whose changed times
        // are one millisecond apart give false.
        return other != null && IdUtils.areEqual(id, other.id) && IdUtils.areEqual(name, other.name)
                && IdUtils.areEqual(deleted, other.deleted) && defaultCategory == other.defaultCategory
                && IdUtils.areEqual(toodledoId, other.toodledoId) && IdUtils.areEqual(toodledoDeleted, other.toodledoDeleted)
                && IdUtils.areEqual(gTasksId, other.gTasksId) && IdUtils.areEqual(gTasksDeleted, other.gTasksDeleted)
                && IdUtils.areEqual(created, other.created) && IdUtils.areEqual(changed, other.changed);
    }

    /** Reloads the stored values of this category, when it has a stored row. */
    public void refresh() {
        // An unsaved category (null id) is never looked up and stays as it is.
        final Category stored = (id == null) ? null : TaskDatabase.getInstance(null).findCategory(id);
        // When the row is gone the lookup gives null and every field keeps its old value rather
        // than being cleared.
        if (stored != null) {
            name = stored.name;
            deleted = stored.deleted;
            defaultCategory = stored.defaultCategory;
            toodledoId = stored.toodledoId;
            toodledoDeleted = stored.toodledoDeleted;
            gTasksId = stored.gTasksId;
            gTasksDeleted = stored.gTasksDeleted;
            // The id is left alone since it is the key the row was found by.
            created = stored.created;
            changed = stored.changed;
        }
    }
}
