/*
 * startActionBackup starts the service with ACTION_BACKUP, and onHandleIntent runs on the
 * IntentService worker thread. It first runs a full checkpoint on the SQLite database through the
 * shared helper, then copies the database file byte for byte into BACKUP_DIR under the same name.
 * FileOutputStream overwrites any earlier backup there.
 */
package com.zalremex.applock.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's database file into the app folder on external storage, off the main thread.
 */
public class BackupIntentService extends IntentService {

    private static final String TAG = BackupIntentService.class.getSimpleName();
    private static final String ACTION_BACKUP = "com.zalremex.applock.receiver.action.BACKUP";
    public static final String BACKUP_DIR = "/.appLockAndroid/.backup";

    public BackupIntentService() {
        super("BackupIntentService");
    }

    public static void startActionBackup(Context context) {
        Intent intent = new Intent(context, BackupIntentService.class);
        intent.setAction(ACTION_BACKUP);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_BACKUP.equals(intent.getAction())) {
            backupDatabase();
        }
    }

    private void backupDatabase() {
        File database = getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // If the database file does not exist yet, nothing is copied.
        if (!database.isFile()) {
            return;
        }
        // Rows still in the write-ahead log (WAL mode) go into the database file before the copy.
        try {
            Cursor checkpoint = OpenHelperManager.getHelper(this, DatabaseHelper.class).getWritableDatabase()
                    .rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            // rawQuery only prepares the statement; moveToFirst runs it, and without that step no
            // checkpoint would take place.
            checkpoint.moveToFirst();
            checkpoint.close();
        } finally {
            // The helper is released whether or not the checkpoint succeeds.
            OpenHelperManager.releaseHelper();
        }
        File backup = new File(Utility.createAppDir(BACKUP_DIR), DatabaseHelper.DATABASE_NAME);
        try {
            InputStream in = new FileInputStream(database);
            try {
                OutputStream out = new FileOutputStream(backup);
                try {
                    // The file is copied in 8 KB chunks. read returns -1 at end of file, which
                    // ends the loop.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input, even when a
                    // read or write fails.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed copy is only logged; nothing is retried.
            Log.e(TAG, "backupDatabase: " + e.getMessage());
        }
    }
}
