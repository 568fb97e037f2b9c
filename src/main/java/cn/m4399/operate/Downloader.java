/*
 * Sends a web page's download links to the shared download registry, tagged with the game box
 * package. download refreshes the task's status through a one-off DownloadLookup, then onStatus
 * decides whether to start it. taskOf gives the same registry task without a refresh.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.webkit.DownloadListener;

import cn.m4399.operate.util.ActivityUtils;

/**
 * Downloads what a web page links to, here the game box, through the download registry, so a file
 * that is on its way or already there is not fetched again. Subclasses may tell the user about the
 * state in {@link #onStatus(DownloadTask)}.
 */
public class Downloader implements DownloadListener {

    /**
     * @return the registered download of the url, or a new one, marked with the app it installs
     */
    public static DownloadTask taskOf(String url, String pkgName) {
        // Sets the package on every call, so the latest caller's package wins.
        DownloadTask task = DownloadLookup.find(url);
        task.setPkgName(pkgName);
        return task;
    }

    /**
     * Brings the url's download up to date with the system's DownloadManager, then hands it to
     * {@link #onStatus(DownloadTask)}.
     */
    public void download(String url, final String pkgName) {
        // An anonymous lookup per call; query runs on the caller's thread and calls onFound before
        // download returns.
        new DownloadLookup() {
            @Override
            protected void onFound(DownloadTask task) {
                // Set again because the task may have been made fresh by the lookup.
                task.setPkgName(pkgName);
                onStatus(task);
            }
        }.query(url);
    }

    /**
     * Starts the download unless the app is installed (0), the file is on its way (2) or is there
     * (8).
     */
    protected void onStatus(DownloadTask task) {
        int status = task.getStatus();
        // For example, STATUS_PENDING (1), which query gives for a forgotten download, or
        // STATUS_FAILED (16) leads to start.
        if (status != 0
                && status != DownloadManager.STATUS_RUNNING
                && status != DownloadManager.STATUS_SUCCESSFUL) {
            task.start();
        }
    }

    public void downloadGameBox(String url) {
        download(url, ActivityUtils.GAME_BOX_PACKAGE);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Only the URL is used; the user agent, headers, type and length are ignored.
        downloadGameBox(url);
    }
}
