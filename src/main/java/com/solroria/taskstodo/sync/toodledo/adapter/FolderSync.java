/*
 * Reconciles local categories with the Toodledo account's folders as one ItemSync step, keyed by
 * the Toodledo folder id stored on each category. The mapper tells the base class how to build,
 * key, describe and match items. fetchRemote lists the server folders, and createRemote,
 * updateRemote and deleteRemote each carry a single change through the folder add, edit or delete
 * call. isUpToDate lets the whole step be skipped when neither side changed since the last sync.
 * It shares the ToodledoSyncSession with the task sync, reading its stored timestamps and counting
 * inserts, renames and deletes in the session's SyncResult.
 */
package com.solroria.taskstodo.sync.toodledo.adapter;

import android.database.Cursor;

import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.CategoryCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.sync.ItemSync;
import com.solroria.toodledo.Folder;
import com.solroria.toodledo.FolderApi;
import com.solroria.toodledo.SyncException;
import com.solroria.util.IdUtils;
import com.solroria.util.IoUtils;
import com.solroria.util.Joiner;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes the local task categories with the Toodledo folders.
 */
public final class FolderSync extends ItemSync<Long, Folder> {
    /**
     * Kept with its concrete session type so the client, the account info and the stored
     * timestamps can be reached without casts.
     */
    protected final ToodledoSyncSession session;

    public FolderSync(ToodledoSyncSession session) {
        super(session);
        this.session = session;
    }

    @Override
    protected final ItemMapper newMapper() {
        // Local categories are handled as Category objects and are keyed by their Toodledo folder id.
        return new ItemMapper() {
            @Override
            public Category createLocal(String name, Object remoteItem) {
                // The new category carries the folder id, which is what getKey returns, so the
                // base class matches it to this folder on later syncs.
                Folder remoteFolder = (Folder) remoteItem;
                return new Category(name, remoteFolder.id);
            }

            @Override
            public Object getKey(Category category) {
                return category.getToodledoId();
            }

            @Override
            public String describe(Object remoteItem) {
                Folder f = (Folder) remoteItem;
                return f == null ? "--" : f.name;
            }

            @Override
            public void applyRemote(Category category, Object remoteItem) {
                Folder remoteFolder = (Folder) remoteItem;
                category.setToodledoId(remoteFolder.id);
            }

            @Override
            public Object getRemoteKey(Object remoteItem) {
                return ((Folder) remoteItem).id;
            }

            @Override
            public boolean isLocal(Object key) {
                // Answers with a fresh database query for a category holding this Toodledo id.
                Long toodledoId = (Long) key;
                return existsLocally(toodledoId);
            }

            @Override
            public String normalizeName(String name) {
                // Shortens to 32 characters, the same limit used when names are sent to Toodledo,
                // then sanitizes and normalizes; the quote removal below then turns a name like
                // Mom's into Moms.
                String names = StringUtils.normalize(StringUtils.sanitize(StringUtils.truncate(name, 32)));

                // remove single and double quotes
                names = names.replaceAll("['\"]", "");
                return names;
            }

            private boolean existsLocally(Long toodledoId) {
                // The cursor is closed in the finally block even when the emptiness check throws.
                CategoryCursor c = session.taskDatabase.findCategoryByToodledoId(toodledoId);
                try {
                    return !c.isEmpty();
                } finally {
                    IoUtils.closeQuietly(c);
                }
            }
        };
    }

    @Override
    public final boolean isUpToDate() {
        // The folder step is skipped only when both hold: no category row was changed after the
        // recorded start of the previous sync, and the server's folder edit time is not newer than
        // the one saved by saveSyncState. For example, a category changed at 1000 with a previous
        // sync start of 900 makes the step run.
        return getLastChangeTime() <= session.lastSyncStart   // check if we have local changes
                && session.accountInfo.lastEditFolder <= session.getLastEditFolder(); // check if the server has changes
    }

    private Long getLastChangeTime() {
        // An empty table or all-null A_CHANGED values yield 0, so the local side then counts as
        // unchanged.
        Cursor c = TaskDatabase.rawQuery("Select max(A_CHANGED) as MaxChanged from T_CATEGORY", new String[0]);
        try {
            if (c.moveToFirst())
                return c.isNull(0) ? 0 : c.getLong(0);
            return 0l;
        } finally {
            c.close();
        }
    }

    @Override
    protected final List<Folder> fetchRemote() throws JSONException {
        // One request returns every folder as a JSON array, and each element becomes a Folder; a
        // response that is not an array fails the cast.
        JSONArray toodledoCategories = (JSONArray) session.client.execute("2/folders/get.php?key=__KEY__", null, session.isUsingHttps());
        List<Folder> result = new ArrayList<Folder>();
        for (int i = 0; i < toodledoCategories.length(); i++) {
            result.add(new Folder(toodledoCategories.getJSONObject(i)));
        }
        return result;
    }

    @Override
    protected final TaskDatabase.SyncTarget getSource() {
        return TaskDatabase.SyncTarget.Toodledo;
    }

    @Override
    protected final void createRemote(Category category) throws SyncException, JSONException {
        String nameParam, privateParam;
        try {
            // The name is sanitized, cut to 32 characters and URL-encoded; new folders are always
            // sent as not private.
            nameParam = "name=" + StringUtils.urlEncode(StringUtils.truncate(StringUtils.sanitize(category.getName()), 32));
            privateParam = "private=0";
            String procedure = String.format("2/folders/add.php?key=__KEY__;%s;%s", nameParam, privateParam);
            JSONArray folders = (JSONArray) session.client.execute(procedure, null, session.isUsingHttps());
            List<Folder> addedFolders = new ArrayList<Folder>();
            for (int j = 0; j < folders.length(); j++)
                addedFolders.add(new Folder(folders.getJSONObject(j)));
            // The add call must answer with exactly the one created folder; anything else is
            // treated as a malformed response, and the category keeps no Toodledo id.
            if (addedFolders.size() != 1) {
                Logger.error("Toodledo returned not exactly one folder for an add: " + folders);
                throw new JSONException("expected exactly one folder for add folder");
            }
            Folder createdFolder = addedFolders.get(0);
            Logger.debug("Created folder " + createdFolder.name + " on Toodledo ");
            session.syncResult.stats.numInserts++;
            // Storing the new id and saving the category links it to the folder, so the next sync
            // matches the two by key instead of adding the folder again.
            category.setToodledoId(createdFolder.id);
            session.taskDatabase.updateCategory(session.context, category);
        } catch (SyncException e) {
            // Rethrown with the same code plus a listing of both sides; building that listing
            // queries the database and fetches the folders from the server once more.
            throw new SyncException(e.code, e.message + ". Category name: " + category.getName() + " Local categories " + describeLocal() + " Toodledo categories: " + describeRemote());
        }
    }

    @Override
    protected final void updateRemote(Category category, Object remoteItem) throws SyncException, JSONException {
        Folder remoteFolder = (Folder) remoteItem;
        // As in createRemote, the name sent to editFolder below is cut to 32 characters.
        String localName = StringUtils.sanitize(StringUtils.truncate(category.getName(), 32));
        String remoteName = StringUtils.sanitize(remoteFolder.name);
        // The local name is cut to 32 characters before comparing, so a longer local name whose
        // first 32 characters match the folder name is not pushed again on each sync.
        if (!IdUtils.areEqual(localName, remoteName)) {
            // in case of conflict, select the item which was edited last
            boolean updateRemoteFolder = !category.getChanged().before(new Date(session.getLastSyncEnd()))
                    || session.accountInfo.lastEditFolder <= session.getLastEditFolder();
            // The local name wins when the category was changed at or after the end of the
            // previous sync, or when the server reports no folder edits since the saved edit time.
            // Only otherwise is the server's name copied locally: e.g. a category changed before
            // the last sync end while the server's folder edit time moved forward takes the remote
            // name.
            if (updateRemoteFolder) {
                Logger.debug("Changing folder name '" + remoteFolder.name + "' on Toodledo to '" + StringUtils.sanitize(category.getName()) + "'");
                try {
                    // The private and archived flags are sent back as they were read, so only the
                    // name changes on the server.
                    FolderApi.editFolder(session.client, session.isUsingHttps(), remoteFolder.id, StringUtils.truncate(StringUtils.sanitize(category.getName()), 32), remoteFolder.isPrivate == 1, remoteFolder.archived == 1);
                } catch (SyncException e) {
                    throw new SyncException(e.code, e.message + ". Category name: " + category.getName() + " Local categories " + describeLocal() + " Toodledo categories: " + describeRemote());
                }
            } else {
                Logger.debug("Changing category name '" + category.getName() + " in Tasks To Do to " + StringUtils.sanitize(remoteFolder.name));
                category.setName(StringUtils.sanitize(remoteFolder.name));
                session.taskDatabase.updateCategory(session.context, category);
            }
            // Counted for a rename in either direction, but not when the names already matched.
            session.syncResult.stats.numEntries++;
        }
    }

    @Override
    protected final void deleteRemote(Category category, Object remoteItem) throws SyncException, JSONException {
        Folder folder = (Folder) remoteItem;
        // A null folder means there is nothing to remove on the server, and only the local
        // category is deleted.
        if (folder != null) {
            try {
                long toodledoId = folder.id;
                String procedure = String.format("2/folders/delete.php?key=__KEY__;id=%d", toodledoId);
                ((JSONObject) session.client.execute(procedure, null, session.isUsingHttps())).getLong("deleted");
                Logger.debug("Deleted folder and category " + category.getName() + ". The user deleted it locally.");
            } catch (SyncException e) {
                if (e.code == 4) // the folder does not exist on Toodledo
                    Logger.debug("Tried to delete folder " + category.getToodledoId() + "/" + category.getName() + ", but Toodledo reported the folder does not exist.", e);
                else
                    throw new SyncException(e.code, e.message + ". Category name: " + category.getName() + " Local categories " + describeLocal() + " Toodledo categories: " + describeRemote());
            }
        }
        // Reached after a successful delete, a folder already missing on the server, or a null
        // remote item; any other SyncException leaves the local category in place.
        session.taskDatabase.deleteCategory(category, TaskDatabase.SyncTarget.Toodledo);
        session.syncResult.stats.numDeletes++;
    }

    /**
     * Formats each local category as id|name|created|changed for the error messages above.
     */
    private String describeLocal() {
        List<String> categories = new ArrayList<String>();
        List<Category> localCategories = session.taskDatabase.queryCategories().readAll();
        for (Category category : localCategories) {
            categories.add(category.getToodledoId() + "|" +
                    category.getName() + "|" +
                    category.getCreatedText(session.context) + "|" +
                    category.getChangedText(session.context));
        }
        return Joiner.join(categories, ", ");
    }

    /**
     * Issues a fresh folder request, so building an error message can itself fail with
     * JSONException; folders are listed as id/name/archived.
     */
    private String describeRemote() throws JSONException {
        List<Folder> remoteFolders = fetchRemote();
        List<String> categories = new ArrayList<String>();
        for (Folder folder : remoteFolders) {
            categories.add(folder.id + "/" + folder.name + "/" + folder.archived);
        }
        return Joiner.join(categories, ", ");
    }
}
