/*
 * Keeps one static GameBoxConfig, set by loadConfig, and drives downloads from it. downloadFromUrl
 * looks up the task for the config's download URL, tags it with a package name and hands it to
 * startDownload. startDownload checks the task's current status and then shows a toast, installs
 * the finished file or opens a DownloadDialog. resolveRedirect swaps the config's download URL for
 * the redirect target of a HEAD request. downloadFromUrl returns at once while config is null.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;

public class DownloadHelper {
    private static GameBoxConfig config;

    /**
     * The url is written into the config's source before the lookup, so the dialog and installer
     * see it.
     */
    private void startDownload(final Activity activity, DownloadTask downloadTask, String url, final boolean forceDownload) {
        config.source.url = url;
        new DownloadLookup() {
            @Override
            protected void onFound(DownloadTask task) {
                String message;
                AbsDialog dialog;
                // Looked up again by the found task's URL to read its current status for the
                // forceDownload flag.
                DownloadTask current = DownloadLookup.find(task.getUrl());
                int state = current.resolveStatus(forceDownload);
                // Status 2 only toasts. Status 8 installs the existing file, or reopens the dialog
                // if the file is gone. Every other status opens the dialog.
                switch (state) {
                    case 2:
                        message = "m4399_download_toast_running";
                        break;
                    case 8:
                        if (new File(task.getFilePath()).exists()) {
                            // The toast depends on whether installApk returns true.
                            message = AppInfo.installApk(task.getFilePath()) ?
                                    "m4399_download_toast_success" : "m4399_download_toast_open_file";
                        } else {//下载成功，但用户操作后SD中本文件已被删除，重新下载本文件
                            dialog = new DownloadDialog(activity, task, forceDownload);
                            dialog.show();
                            return;
                        }
                        break;
                    default:
                        dialog = new DownloadDialog(activity, task, forceDownload);
                        dialog.show();
                        return;
                }
                Navigator.show(ResUtils.string(message));
            }
        }.query(downloadTask.getUrl());
    }

    public static GameBoxConfig getConfig() {
        return config;
    }

    public void downloadFromUrl(Activity activity, String url,boolean forceDownload) {
        if (config == null) return;

        DownloadTask task = DownloadLookup.find(config.downloadUrl);
        task.setPkgName("com.m4399.gamecenter");
        startDownload(activity, task, url,forceDownload);
    }

    public void downloadDefault(Activity activity, boolean forceDownload) {
        downloadFromUrl(activity, config.downMsgAsk,forceDownload);
    }

    /**
     * A null json leaves the previous config in place.
     */
    public void loadConfig(JSONObject json) {
        if (json != null) {
            config = new GameBoxConfig();
            config.parse(json);
        }
    }

    public void resolveRedirect() {
        if (!TextUtils.isEmpty(config.downloadUrl)) {
            // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
            // serial executor.
            new RedirectResolveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.downloadUrl);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolveTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String url = "";
            try {
                HttpURLConnection connection = HttpMethod.HEAD.openConnection(RequestBuilder.newHead().setUrl(urls[0]));
                // Redirects are not followed, so the Location header of the first response can be
                // read.
                connection.setInstanceFollowRedirects(false);
                url = connection.getHeaderField("Location");
                // With no Location header, or on any exception, the original URL is returned
                // unchanged.
                urls[0] = TextUtils.isEmpty(url) ? urls[0] : url;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return urls[0];
        }

        @Override
        protected void onPostExecute(String s) {
            String url = s;
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "https://" + url;
            }
            config.downloadUrl = url;
        }
    }
}
