package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.support.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.support.TaskListener;

import java.io.File;

public class UpgradeManager {
    /**
     * Get host base apk info for requesting update info
     *
     * @param l result listener
     */
    public static void fetchSourceInfo(ResultCallback3<UpgradeModel> l) {
        new SourceExtractTask(l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadUpdateInfo(Callback<UpgradeModel> callback) {
        new UpgradeChecker().check(callback);
    }

    /**
     * The start's check: the installed apk, then the server's offer, shown in its dialog. A
     * failure or an answer without an offer ends quietly.
     */
    public static void checkForUpdate() {
        fetchSourceInfo(new ResultCallback3<UpgradeModel>() {
            @Override
            public void onResult(int code, String msg, UpgradeModel source) {
                if (code != 0) {
                    Logger.info("[Upgrade] no check: %s", msg);
                    return;
                }
                loadUpdateInfo(new Callback<UpgradeModel>() {
                    @Override
                    public void onResult(Result<UpgradeModel> result) {
                        if (result.isSuccess()) {
                            showDialog(result.getData(), null);
                        } else {
                            Logger.info("[Upgrade] no upgrade: %s", result.getMessage());
                        }
                    }
                });
            }
        });
    }

    public static void showDialog(UpgradeModel info,
                                  DialogInterface.OnDismissListener listener) {
        UpgradeDialogs.showUpdateDialog(info, listener);
    }

    public static void downloadUpdate(final UpgradeModel info,
                                      final ResultCallback3<Void> callback) {
        // Records the download event before the save file is created, so it is counted even when
        // that fails.
        UpgradeStatistics.onDownload();

        String baseApkSavePath = info.downloadPath();
        TaskListener<Void> progressListener = new TaskListener<Void>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onResult(Result<Void> result) {
                int code = result.code();
                // Codes 0 and -1 both mark the download as finished on the model, before the
                // caller hears it. installUpdate reads that state to choose between installing and
                // merging.
                if (code == 0 || code == -1) {
                    info.onDownloaded();
                }
                callback.onResult(code, result.message(), result.data());
            }

            @Override
            public void onProgress(long... values) {
                callback.onProgress(values);
            }
        };
        AsyncTask<String, Long, Result<Void>> task = new DownloadTask(progressListener);
        // The save file must exist and carry permissions before DownloadTask writes to it. If it
        // cannot be created, the task never runs and code 3 is reported.
        if (FileUtils.createSubFile(baseApkSavePath)) {
            // All file operations in Upgrade should has read-write permissions
            // after create.
            FileUtils.grantPermissions(baseApkSavePath);

            // Download the patch when there is one, otherwise the full apk
            if (info.hasPatch()) {
                // DownloadTask takes its arguments as url, save path and checksum, in that order.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,//
                        info.patchUrl(), baseApkSavePath, info.patchChecksum());
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        info.apkUrl(), baseApkSavePath, info.apkChecksum());
            }
        } else {
            callback.onResult(3, ResUtils.getString(ResUtils.stringId("m4399_download_error_io")),
                    null);
        }
    }

    public static void installUpdate(final UpgradeModel info,
                                     final ResultCallback3<Void> callback) {
        UpgradeStatistics.onInstall();

        String errKey;

        // A full apk is checked before a patch. A merged patch may also report itself as an apk
        // here, depending on how the model tracks its state.
        if (info.isApkDownloaded()) {
            // Full apk: report completion and launch the installer
            callback.onProgress(5);

            if (AppInfo.installApk(new File(info.downloadPath()))) {
                return;
            }

            errKey = "m4399_ope_upd_error_launch_apk_installer";
        } else if (info.isPatchDownloaded()) {
            // Patch: merge it with the installed apk first
            TaskMerge task = new TaskMerge();
            task.setListener(new ResultCallback3<Void>() {
                @Override
                public void onProgress(long... values) {
                    callback.onProgress(values);
                    // download file merge finished
                    if (values[0] == 5) {
                        info.onMerged();
                    }
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onResult(int code, String hint, Void result) {
                    callback.onResult(code, hint, null);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    info.sourcePath(), info.downloadPath());
            // Results of the merge arrive later through the listener, so this returns without
            // falling through to the error report.
            return;
        } else {
            errKey = "m4399_ope_upd_error_no_file";
        }

        callback.onResult(3, ResUtils.getString(ResUtils.stringId(errKey)), null);
    }
}
