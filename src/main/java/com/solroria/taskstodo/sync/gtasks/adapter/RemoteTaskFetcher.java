/*
 * Collects the remote tasks changed since the last sync from every local category that is not
 * deleted and has a Google Tasks id. When the same remote id shows up more than once, a single
 * entry is kept. A LinkedHashMap keyed by remote id holds one entry per id, and later sightings
 * replace or are dropped by their deletion flags and updated times. Each result pairs the remote
 * task with the category it was listed under. getRemoteListId maps a local task to the list id
 * used in API calls.
 */
package com.solroria.taskstodo.sync.gtasks.adapter;

import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;
import com.google.api.client.http.HttpResponseException;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches tasks from google tasks API.
 */
public final class RemoteTaskFetcher {

	/**
	 * Retrieves new, changed or deleted tasks since last sync in all remote tasklists
	 * 
	 * @return the changed or new remote tasks
	 */
	public static Collection<CategorizedTask> fetchChangedRemoteTasks(GoogleTasksSyncContext ctx)
			throws HttpResponseException {

		// Insertion order is kept, so results follow listing order, and replacing a key with put
		// keeps that key's original position.
		Map<String, CategorizedTask> remoteIdToTask = new LinkedHashMap<String, CategorizedTask>();

		Logger.info("Retrieving new/deleted/changed tasks from Google Tasks");

		List<Category> remoteCategories = ctx.taskDatabase.queryAllCategories().readAll();

		for (Category remoteCategory: remoteCategories) {
			if (!remoteCategory.isDeleted() && remoteCategory.getGTasksId() != null) { // skip deleted categories and
												// categories w/o Google Tasks id
				try {
					// Only tasks updated since the start of the last sync are requested, and the
					// list may include deleted entries, which the checks below resolve.
					List<com.google.api.services.tasks.model.Task> remoteTasks = ctx.api.listTasks(
							remoteCategory.getGTasksId(),
							ctx.getStartOfLastSync());

					Logger.info("Retrieved " + remoteTasks.size() + " new/deleted/changed tasks from Google Tasks for category " + remoteCategory.getName());

					for (com.google.api.services.tasks.model.Task task : remoteTasks) {
						CategorizedTask mapEntry = remoteIdToTask.get(task.getId());
						if (mapEntry == null) {
							mapEntry = new CategorizedTask(remoteCategory, task);
							remoteIdToTask.put(task.getId(), mapEntry);
						}
						else {
							// For a repeated id, a non-deleted version beats a deleted one.
							// Between two non-deleted versions the later updated time wins, and
							// equal times favour the version seen last.
							if (isDeleted(task) && isDeleted(mapEntry.task)) {
								Logger.trace("Ignoring deletion of task " + task.getId() + " / " + task.getTitle() + ". Already reported as deleted. ");
							}
							else if (!isDeleted(task) && isDeleted(mapEntry.task)) {
								Logger.trace("Ignoring deletion of task " + mapEntry.task.getId() + " / " + mapEntry.task.getTitle() + ". Google already reported a non-deleted version. ");
								remoteIdToTask.put(task.getId(), mapEntry = new CategorizedTask(remoteCategory, task));
							}
							else if (isDeleted(task) && !isDeleted(mapEntry.task)) {
								Logger.trace("Ignoring deletion of task " + task.getId() + " / " + task.getTitle() + ". Google reported a non-deleted version. ");
							}
							else if (!isDeleted(task) && !isDeleted(mapEntry.task)) {
								// two changed entries: take the newest
								Date currentUpdated = TimeUtils.parseRfc3339ToDate(task.getUpdated());
								Date oldUpdated = TimeUtils.parseRfc3339ToDate(mapEntry.task.getUpdated());								
								// An unparsable updated time on either side keeps the entry
								// already stored.
								if (currentUpdated == null || oldUpdated == null || currentUpdated.before(oldUpdated)) {
									Logger.trace("Ignoring older changes of task " + task.getId() + " / " + task.getTitle() + ". Google already reported a newer version. ");
								}
								else {
									remoteIdToTask.put(task.getId(), new CategorizedTask(remoteCategory, task));
									Logger.trace("Ignoring older changes of task " + mapEntry.task.getId() + " / " + mapEntry.task.getTitle() + ". Google reported a newer version. ");
								}
							}
						}
					}
				}
				catch (HttpResponseException ex) {
					// A 400 response for one list is logged and that list is skipped so the others
					// still load; any other status aborts the whole fetch.
					if (ex.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
						Logger.info("Ignoring tasklist " + remoteCategory.getName(), ex);
					}
					else {
						throw ex;
					}
				}
			}
		}

		return remoteIdToTask.values();
	}

	private static boolean isDeleted(com.google.api.services.tasks.model.Task task) {
		// getDeleted returns a Boolean that may be null, and null counts as not deleted.
		return task.getDeleted() != null && task.getDeleted();
	}

	/**
	 * Helper to get the task list id
	 */
	public static String getRemoteListId(Task task) {
		Category category = task.getCategory();

		// A task with no category, or whose category has no Google Tasks id, is addressed through
		// the "@default" list id.
		return category == null || category.getGTasksId() == null ? "@default" : category.getGTasksId();
	}

	/**
	 * A {@link com.google.api.services.tasks.model.Task} decorated with its originating {@link Category category}
	 */
	public static final class CategorizedTask
	{
		/**
		 * The category of the task {@link #task}
		 */
		public final Category category;

		/**
		 * The task
		 */
		public final com.google.api.services.tasks.model.Task task;

		/**
		 * Creates a new entry
		 */
		public CategorizedTask(Category category, com.google.api.services.tasks.model.Task task) {
			this.category = category;
			this.task = task;
		}
	}

}
