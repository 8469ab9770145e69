package com.solroria.taskstodo.sync;

import android.accounts.AuthenticatorException;

import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.util.Logger;

import org.json.JSONException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two-way sync of the local categories with a list of remote items (K: the remote key, R: the remote item).
 * Locally deleted categories are deleted remotely, new ones are matched by name or created remotely, remote
 * items without a local category are created locally, and categories whose remote item is gone are deleted.
 */
public abstract class ItemSync<K, R> {
    protected final SyncContext context;

    protected ItemSync(SyncContext context) {
        this.context = context;
    }

    /** Maps between local categories and remote items. */
    protected abstract class ItemMapper {
        public abstract Category createLocal(String name, Object remoteItem);

        /** The remote key stored in the category, or null. */
        public abstract Object getKey(Category category);

        public abstract String describe(Object remoteItem);

        /** Links the category to the remote item. */
        public abstract void applyRemote(Category category, Object remoteItem);

        public abstract Object getRemoteKey(Object remoteItem);

        /** True when a local category holds the given remote key. */
        public abstract boolean isLocal(Object key);

        public abstract String normalizeName(String name);
    }

    protected abstract ItemMapper newMapper();

    public abstract boolean isUpToDate();

    protected abstract List<R> fetchRemote() throws JSONException;

    protected abstract TaskDatabase.SyncTarget getSource();

    protected abstract void createRemote(Category category) throws JSONException;

    protected abstract void updateRemote(Category category, Object remoteItem) throws JSONException;

    /** Deletes the remote item (null when it is gone already) and the local category. */
    protected abstract void deleteRemote(Category category, Object remoteItem) throws JSONException;

    public void sync() throws AuthenticatorException, JSONException {
        if (isUpToDate()) {
            Logger.info("Categories are up to date");
            return;
        }
        final ItemMapper mapper = newMapper();
        final List<R> remoteItems = fetchRemote();
        final Map<Object, R> remoteByKey = new HashMap<Object, R>();
        for (R item : remoteItems) {
            remoteByKey.put(mapper.getRemoteKey(item), item);
        }
        final Set<Object> matched = new HashSet<Object>();
        final TaskDatabase db = context.taskDatabase;
        for (Category category : db.queryAllCategories().readAll()) {
            if (context.isCanceled()) {
                return;
            }
            final Object key = mapper.getKey(category);
            final R remote = key == null ? null : remoteByKey.get(key);
            if (category.isDeleted()) {
                if (key != null) {
                    deleteRemote(category, remote);
                    matched.add(key);
                }
            } else if (key == null) {
                final R sameName = findByName(mapper, remoteItems, matched, category.getName());
                if (sameName == null) {
                    createRemote(category);
                } else {
                    Logger.debug("Linking category " + category.getName() + " to " + mapper.describe(sameName));
                    mapper.applyRemote(category, sameName);
                    db.updateCategory(context.context, category);
                    matched.add(mapper.getRemoteKey(sameName));
                }
            } else if (remote != null) {
                matched.add(key);
                updateRemote(category, remote);
            } else {
                Logger.debug("Deleting category " + category.getName() + ", it is gone remotely");
                db.deleteCategory(category, getSource());
                context.syncResult.stats.numDeletes++;
            }
        }
        for (R item : remoteItems) {
            final Object key = mapper.getRemoteKey(item);
            if (!matched.contains(key) && !mapper.isLocal(key)) {
                Logger.debug("Creating category " + mapper.describe(item));
                db.updateCategory(context.context, mapper.createLocal(mapper.describe(item), item));
                context.syncResult.stats.numInserts++;
            }
        }
    }

    private R findByName(ItemMapper mapper, List<R> remoteItems, Set<Object> matched, String name) {
        final String normalized = mapper.normalizeName(name);
        for (R item : remoteItems) {
            final Object key = mapper.getRemoteKey(item);
            if (!matched.contains(key) && !mapper.isLocal(key)
                    && mapper.normalizeName(mapper.describe(item)).equals(normalized)) {
                return item;
            }
        }
        return null;
    }
}
