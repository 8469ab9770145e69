/*
 * Keeps the local categories and the Google Tasks lists paired one to one. It reads all remote
 * lists and the default list's id (stored in ctx.defaultListId), then makes three passes. First,
 * categories that already carry a list id: if either side is gone, the category is deleted and its
 * list removed; if both exist, differing names are settled. Second, categories with no list id are
 * linked to the default list, to an unclaimed list with the same title, or to a newly created
 * list. Third, lists that no category claims become new categories. The mapped set is shared by
 * all passes, so no list is ever given to two categories.
 */
package com.solroria.taskstodo.sync.gtasks.adapter;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.tasks.model.TaskList;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches the categories with the Google Tasks lists: each live category gets a list, each list a
 * category. The default category goes with the default list, others by name or by a new list; a
 * name differing on both sides takes the newer one.
 */
final class TaskListSync {

    static void syncTaskLists(GoogleTasksSyncContext ctx) throws HttpResponseException {
        Logger.info("Syncing categories with Google Tasks lists");

        // LinkedHashMap keeps the order the API returned the lists in, so when several lists share
        // a title, the name match in the second pass takes the first of them.
        final Map<String, TaskList> remoteLists = new LinkedHashMap<String, TaskList>();
        for (TaskList list : ctx.api.listTaskLists()) {
            remoteLists.put(list.getId(), list);
        }
        // "@default" asks the API for the user's default list, whatever its real id is.
        ctx.defaultListId = ctx.api.getTaskList("@default").getId();

        final Set<String> mapped = new HashSet<String>();
        // This list includes deleted categories, and the first pass relies on that to carry local
        // deletions over to Google Tasks.
        final List<Category> categories = ctx.taskDatabase.queryAllCategories().readAll();
        for (Category category : categories) {
            final String listId = category.getGTasksId();
            if (listId == null) {
                continue;
            }
            final TaskList list = remoteLists.get(listId);
            if (category.isDeleted() || list == null) {
                // deleted on one side: delete on the other (the default list cannot be deleted)
                if (list != null && !listId.equals(ctx.defaultListId)) {
                    ctx.api.deleteTaskListIfPresent(listId);
                    // Taking the list out of remoteLists stops the third pass from recreating a
                    // category for a list that was just deleted. The default list stays in the map
                    // and is not added to mapped, so unless another category claims it, the third
                    // pass gives it a new category.
                    remoteLists.remove(listId);
                }
                ctx.taskDatabase.deleteCategory(category, TaskDatabase.SyncTarget.GTasks);
                Logger.debug("Deleted task list / category " + category.getName());
                continue;
            }
            mapped.add(listId);
            if (!list.getTitle().equals(category.getName())) {
                // The newer side wins. If the category changed before the list's updated time, the
                // remote title is copied to the category. If the times are equal, or the category
                // is later, the local name is pushed to the list.
                if (category.getChanged().before(TimeUtils.parseRfc3339ToDate(list.getUpdated()))) {
                    category.setName(list.getTitle());
                    ctx.taskDatabase.updateCategory(ctx.context, category);
                }
                else {
                    ctx.api.renameTaskList(listId, category.getName());
                }
                Logger.debug("Renamed task list / category " + category.getName());
            }
        }

        for (Category category : categories) {
            if (category.isDeleted() || category.getGTasksId() != null) {
                continue;
            }
            TaskList match = null;
            // The default category only takes the default list if the first pass has not already
            // given it to another category; otherwise it falls through to the name match below.
            if (category.isDefaultCategory() && !mapped.contains(ctx.defaultListId)) {
                match = remoteLists.get(ctx.defaultListId);
            }
            for (TaskList list : remoteLists.values()) {
                // The match == null test makes the loop keep the first hit, or the default list
                // chosen above, and the mapped test stops two categories with the same name from
                // sharing one list.
                if (match == null && !mapped.contains(list.getId()) && list.getTitle().equals(category.getName())) {
                    match = list;
                }
            }
            if (match == null) {
                match = ctx.api.insertTaskList(category.getName());
                Logger.debug("Created task list " + category.getName());
            }
            // Marking the list as claimed stops a later category with the same name from taking
            // it, and keeps the third pass from making a duplicate category for it.
            mapped.add(match.getId());
            category.setGTasksId(match.getId());
            ctx.taskDatabase.updateCategory(ctx.context, category);
        }

        for (TaskList list : remoteLists.values()) {
            if (!mapped.contains(list.getId())) {
                // The new category is built from the list's title and id and stored through
                // updateCategory, so it is already linked on the next sync.
                ctx.taskDatabase.updateCategory(ctx.context, new Category(list.getTitle(), list.getId()));
                Logger.debug("Created category " + list.getTitle());
            }
        }
    }
}
