/*
 * Keeps one DownloadTask per URL in a static map and refreshes its status from the system
 * DownloadManager. A subclass says what to do with the result in onFound. query works
 * synchronously: it finds or makes the task, then reads the row of the task's request id if it has
 * one. It rewrites status, and always ends by calling onFound on the caller's thread. A task with
 * no request id keeps whatever status it had.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;

/**
 * The downloads of the SDK, one {@link DownloadTask} per URL. {@link #query(String)} brings a
 * task's status up to date with the system's DownloadManager and hands the task to
 * {@link #onFound(DownloadTask)}.
 */
public abstract class DownloadLookup {
    /**
     * The tasks by URL; a task started by {@link DownloadTask#start()} is put here again.
     */
    static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    /**
     * @return the task of the URL, made and kept on the first call
     */
    public static DownloadTask find(String url) {
        // Tasks are never removed, so a URL keeps the same task for the life of the process.
        DownloadTask task = tasks.get(url);
        if (task == null) {
            task = new DownloadTask(url);
            tasks.put(url, task);
        }
        return task;
    }

    /**
     * Reads the task's status from the DownloadManager, then calls {@link #onFound}. A download
     * that waits (pending or paused) counts as running; one that the DownloadManager no longer
     * knows counts as not started.
     */
    public void query(String url) {
        DownloadTask task = find(url);
        // A request id above 0 means the task has been handed to the DownloadManager; otherwise no
        // query is made.
        if (task.requestId > 0) {
            DownloadManager manager = (DownloadManager) AppContext.getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = null;
            try {
                cursor = manager.query(new DownloadManager.Query().setFilterById(task.requestId));
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Folds waiting states into running. For example, STATUS_PAUSED (4) becomes
                    // STATUS_RUNNING (2), while STATUS_FAILED (16) stays 16.
                    task.status = status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED
                            ? DownloadManager.STATUS_RUNNING : status;
                } else {
                    // No row for the id means the DownloadManager has forgotten the download, so
                    // the task is marked pending.
                    task.status = DownloadManager.STATUS_PENDING;
                }
            } catch (Exception e) {
                // On a query error the task keeps its previous status; onFound is still called.
                Logger.warn("Query download %s failed: %s", url, e.getMessage());
            } finally {
                if (cursor != null) {
                    // Closed on every path, so the cursor never leaks.
                    cursor.close();
                }
            }
        }
        // Runs whether or not a query was made or succeeded.
        onFound(task);
    }

    /**
     * Acts on the task once its status is known.
     */
    protected abstract void onFound(DownloadTask task);
}
