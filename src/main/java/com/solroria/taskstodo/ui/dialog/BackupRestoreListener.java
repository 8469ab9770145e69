/*
 * Handles the choices of the backup/restore dialog. The first item exports at once, and any other
 * item opens a second dialog over the backup names from BackupManager, whose chosen entry is
 * imported. Both paths end in showResult, which turns a BackupResult into a long toast.
 */
package com.solroria.taskstodo.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.backup.BackupManager;
import com.solroria.taskstodo.database.TaskDatabase;

import java.text.MessageFormat;

/**
 * The items of the backup/restore dialog: 0 writes a backup, 1 offers the backups, newest first,
 * and restores the chosen one. The result is shown as a toast.
 */
public final class BackupRestoreListener implements DialogInterface.OnClickListener {

    /**
     * Used as the context for the database, the toasts and the nested dialog, and also captured by
     * the inner item listener.
     */
    private final Activity activity;

    public BackupRestoreListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only 0 is tested, so every other index takes the restore path.
        if (which == 0) {
            showResult(BackupManager.exportBackup(activity, TaskDatabase.getInstance(activity)));
            return;
        }
        // Final so the anonymous listener can read it; the same array serves as the item labels
        // and as the names passed to importBackup.
        final String[] backups = BackupManager.listBackups();
        // With no backups no second dialog opens; a toast explains why.
        if (backups.length == 0) {
            Toast.makeText(activity, R.string.BackupRestore_NoBackups, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.restore)
                .setItems(backups, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        // i is the tapped row, and setItems shows the array in order, so it
                        // indexes the same name that was displayed.
                        showResult(BackupManager.importBackup(activity, TaskDatabase.getInstance(activity), backups[i]));
                    }
                })
                .show();
    }

    private void showResult(BackupManager.BackupResult result) {
        // An error is shown as it stands; otherwise the format receives imported, total and file
        // name in that order, with a null file giving an empty name.
        final CharSequence text = result.hasError() ? result.error
                : MessageFormat.format(activity.getString(R.string.BackupRestore_Result), result.imported, result.total,
                        result.file == null ? "" : result.file.getName());
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
