/*
 * Holds one Toodledo task in nullable final fields. The fields are filled either by the public
 * constructor, which leaves remind, repeat and repeatFrom null, or from a JSON object through
 * getLong, getInt and getString, which turn a missing or JSON-null member into null. addParam
 * writes "name":value fragments for a request and skips null values, so a null field is left out
 * of what is sent. hasChanges tells whether any sendable field besides the id is set, and isValid
 * only checks for an id.
 */
package com.solroria.toodledo;

import org.json.JSONObject;

import java.util.List;

/**
 * A Toodledo task as sent or received. A null field is not sent; times are seconds.
 */
public final class ToodledoTask {
    /**
     * A null id makes isValid false; hasChanges does not look at it.
     */
    public final Long id;
    public final String title;
    public final Long parent;
    public final Long folder;
    public final Long dueDate;
    public final Integer dueDateMod;
    public final Long dueTime;
    public final Integer remind;
    public final String repeat;
    public final Integer repeatFrom;
    public final Integer status;
    public final Integer priority;
    public final Long modified;
    public final Long completed;
    public final Long added;
    public final String note;
    public final String meta;
    public final String ref;
    /**
     * A primitive, so never null; the JSON constructor always sets it false and hasChanges ignores
     * it.
     */
    public final boolean reschedule;

    public ToodledoTask(Long id, String title, Long parent, Long folder, Long dueDate, Integer dueDateMod,
            Long dueTime, Integer status, Integer priority, Long modified, Long completed, Long added, String note,
            String meta, String ref, boolean reschedule) {
        // Passes null for remind, repeat and repeatFrom, so those three are set only when a task
        // is read from JSON.
        this(id, title, parent, folder, dueDate, dueDateMod, dueTime, null, null, null, status, priority, modified,
                completed, added, note, meta, ref, reschedule);
    }

    private ToodledoTask(Long id, String title, Long parent, Long folder, Long dueDate, Integer dueDateMod,
            Long dueTime, Integer remind, String repeat, Integer repeatFrom, Integer status, Integer priority,
            Long modified, Long completed, Long added, String note, String meta, String ref, boolean reschedule) {
        this.id = id;
        this.title = title;
        this.parent = parent;
        this.folder = folder;
        this.dueDate = dueDate;
        this.dueDateMod = dueDateMod;
        this.dueTime = dueTime;
        this.remind = remind;
        this.repeat = repeat;
        this.repeatFrom = repeatFrom;
        this.status = status;
        this.priority = priority;
        this.modified = modified;
        this.completed = completed;
        this.added = added;
        this.note = note;
        this.meta = meta;
        this.ref = ref;
        this.reschedule = reschedule;
    }

    /** Reads a task of the API; a missing member gives null. */
    public ToodledoTask(JSONObject json) {
        // Member names are the lower-case API names, e.g. dueDateMod comes from "duedatemod"; the
        // argument order must match the private constructor exactly.
        this(getLong(json, "id"), getString(json, "title"), getLong(json, "parent"), getLong(json, "folder"),
                getLong(json, "duedate"), getInt(json, "duedatemod"), getLong(json, "duetime"),
                getInt(json, "remind"), getString(json, "repeat"), getInt(json, "repeatfrom"),
                getInt(json, "status"), getInt(json, "priority"), getLong(json, "modified"),
                getLong(json, "completed"), getLong(json, "added"), getString(json, "note"),
                getString(json, "meta"), getString(json, "ref"), false);
    }

    private static Long getLong(JSONObject json, String name) {
        // Both has and isNull are checked so that a JSON null gives null instead of optLong's 0,
        // e.g. {"folder":null} gives null and {"folder":5} gives 5L.
        return json.has(name) && !json.isNull(name) ? Long.valueOf(json.optLong(name)) : null;
    }

    private static Integer getInt(JSONObject json, String name) {
        return json.has(name) && !json.isNull(name) ? Integer.valueOf(json.optInt(name)) : null;
    }

    private static String getString(JSONObject json, String name) {
        // The isNull check keeps a JSON null from becoming a string; it stays null.
        return json.has(name) && !json.isNull(name) ? json.optString(name) : null;
    }

    /** Adds "name":value to pars unless value is null; strings are quoted. */
    public static void addParam(List<String> pars, String name, Object value) {
        if (value != null) {
            // e.g. ("title", "Milk") adds "title":"Milk" with both parts quoted, and ("status", 2)
            // adds "status":2, since a non-String value goes in unquoted through toString.
            pars.add(JSONObject.quote(name) + ":"
                    + (value instanceof String ? JSONObject.quote((String) value) : value.toString()));
        }
    }

    /** True when any field besides the id would be sent. */
    public boolean hasChanges() {
        // parent, ref and reschedule are not checked, so a task that sets only these counts as
        // having no changes.
        return title != null || folder != null || dueDate != null || dueDateMod != null || dueTime != null
                || remind != null || repeat != null || repeatFrom != null || status != null || priority != null
                || modified != null || completed != null || added != null || note != null || meta != null;
    }

    /** True when the task has a Toodledo id. */
    public boolean isValid() {
        return id != null;
    }

    @Override
    public String toString() {
        // parent, dueDateMod, remind, repeat, repeatFrom, added and reschedule are not printed.
        return "ToodledoTask [id=" + id + ", title=" + title + ", folder=" + folder + ", duedate=" + dueDate
                + ", duetime=" + dueTime + ", status=" + status + ", priority=" + priority + ", modified="
                + modified + ", completed=" + completed + ", note=" + note + ", meta=" + meta + ", ref=" + ref + "]";
    }
}
