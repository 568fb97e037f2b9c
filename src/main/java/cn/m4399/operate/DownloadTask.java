/*
 * Represents one download of a URL. The constructor takes the file name from the URL and places it
 * under the configured download directory. start() prepares that directory, then hands the URL to
 * the system DownloadManager; it opens the URL in a VIEW intent when the directory can't be
 * prepared, the manager is unavailable or enqueue throws. It then marks the task running and
 * registers it in DownloadLookup.tasks keyed by URL. The status getters report 0 for an installed
 * package and turn a cached success into pending when the file has disappeared.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import cn.m4399.operate.support.network.RequestHeaders;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

public class DownloadTask {
    final String url;
    String filePath;
    String fileName;
    long    requestId;
    int     status;
    String pkgName;

    DownloadTask(final String url) {
        this.status = DownloadManager.STATUS_PENDING;
        this.url = url;
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        this.filePath = AppContext.getConfig().getDownloadDir() + File.separator + fileName;
    }

    /**
     * Opens the URI with a VIEW intent.
     *
     * @param uri the URI to open.
     * @return always -1, as no download request is made.
     */
    private static long openInBrowser(String uri) {
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
        // -1 stands in for a request id, since nothing was enqueued with DownloadManager.
        return -1;
    }

    private static long downloadWithManager(final String url, final String saveFileName) {
        DownloadManager downloadManager =
                (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The system stores the file under the app's external files directory, in a subfolder
        // named by downloadDirName.
        request.setDestinationInExternalFilesDir(
                AppContext.getContext(),
                File.separator + AppContext.getConfig().downloadDirName + File.separator,
                saveFileName);
        request.setDescription(
                ResUtils.text(
                        ResUtils.stringId("m4399_download_message_download_dir")));

        request.addRequestHeader("User-Agent", RequestHeaders.getUserAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        long requestId;
        try {
            // getSystemService can return null, in which case the download falls back to the VIEW
            // intent.
            if (downloadManager != null) {
                requestId = downloadManager.enqueue(request);
            } else {
                Logger.warn("DownloadManager invalid, use system intent instead");
                requestId = openInBrowser(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("Downloading by DownloadManager failed, use system intent instead");
            requestId = openInBrowser(url);
        }

        return requestId;
    }

    /**
     * Resolves the current status.
     *
     * @return 0 if the package is installed (unless {@code acceptPseudoFile}), pending if the
     *     downloaded file is gone, otherwise the cached status.
     */
    public int resolveStatus(boolean acceptPseudoFile) {
        // 0 matches none of the DownloadManager status constants, so callers can tell "already
        // installed" apart; acceptPseudoFile true skips this check.
        if (!acceptPseudoFile && !TextUtils.isEmpty(pkgName) && AppInfo.isInstalled(pkgName)) {
            return 0;
        }
        int status = this.status;
        // Works on a local copy, so the cached field keeps STATUS_SUCCESSFUL; e.g. a deleted file
        // reports STATUS_PENDING while status stays 8.
        if (status == DownloadManager.STATUS_SUCCESSFUL
                && !(filePath != null && new File(filePath).exists())) {
            // File not exists, invalid STATUS_SUCCESSFUL cache.
            status = DownloadManager.STATUS_PENDING;
        }

        return status;
    }

    public void start() {
        // requestId becomes -1 whenever the browser path was taken.
        requestId = FileUtils.ensureDirectoryPath(AppContext.getConfig().getDownloadDir())
                ? downloadWithManager(url, fileName)
                : openInBrowser(url);
        // Set even when the download went to the browser.
        status = DownloadManager.STATUS_RUNNING;
        DownloadLookup.tasks.put(this.url, this);
        Logger.debug("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setPkgName(final String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Gives the same result as resolveStatus(false).
     */
    public int getStatus() {
        if (!TextUtils.isEmpty(pkgName) && AppInfo.isInstalled(pkgName)) {
            return 0;
        }
        int status = this.status;
        if (status == DownloadManager.STATUS_SUCCESSFUL
                && !(filePath != null && new File(filePath).exists())) {
            // File not exists, invalid STATUS_SUCCESSFUL cache.
            status = DownloadManager.STATUS_PENDING;
        }

        return status;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "UrlProjection{"
                + "url='"
                + url
                + '\''
                + ", requestId="
                + requestId
                + ", filepath='"
                + filePath
                + '\''
                + ", pkgName='"
                + pkgName
                + '\''
                + ", status="
                + status
                + '}';
    }
}
