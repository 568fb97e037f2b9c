/*
 * Runs on a background thread to locate the installed apk, pick a directory for upgrade files and
 * compute the apk's digest. It then hands the Result of UpgradeChecker.fromSource to a
 * ResultCallback3 on the main thread. If the application info is missing, the task stops early
 * with an error Result.
 */
package cn.m4399.operate.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

import java.io.File;

/**
 * Computes the digest of the installed apk and picks a work directory for upgrade files.
 */
class SourceExtractTask extends AsyncTask<Void, Void, Result<UpgradeModel>> {
    private final ResultCallback3<UpgradeModel> listener;

    SourceExtractTask(ResultCallback3<UpgradeModel> l) {
        listener = l;
    }

    private String getSourceDir() {
        ApplicationInfo info = AppInfo.getApplicationInfo();
        return info != null ? info.sourceDir : null;
    }

    /**
     * External app storage is chosen only when it is mounted, exists and has more than 1.5 times
     * the apk's size free, both counted in MB. For example, 1,000,000 available blocks of 4096
     * bytes give 976 × 4 = 3904 MB, and a 30 MB apk needs more than 45. Otherwise the cache
     * directory is used, and it is created and given permissions first.
     */
    private String chooseWorkDir(String basePath) {
        String workDir = AppContext.getConfig().workDirName;
        // Where to save downloading file
        Context context = AppContext.getContext();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File savePath = context.getExternalFilesDir(null);
            if (savePath != null && savePath.exists()) {
                StatFs statfs = new StatFs(savePath.getPath());
                // 剩余空间大小（MB）
                long freeSize = (statfs.getAvailableBlocks() >> 10)
                        * (statfs.getBlockSize() >> 10);
                // 基础文件大小（MB）
                long fileSize = new File(basePath).length() >> 20;
                if (freeSize > fileSize * 1.5) {
                    return savePath.getAbsolutePath() + File.separator + workDir;
                }
            }
        }

        // Use internal
        String sendPath = context.getCacheDir().getAbsolutePath()
                + File.separator + workDir;
        FileUtils.ensureSubDirectory(sendPath);
        FileUtils.grantPermissions(sendPath);
        return sendPath;
    }

    @Override
    protected Result<UpgradeModel> doInBackground(Void... v) {
        String basePath = getSourceDir();
        if (basePath == null) {
            return new Result<>(3, false, ResUtils.stringId("m4399_ope_upd_check_source_error"));
        }

        // The apk path, the chosen work directory and the apk digest are all passed on to
        // fromSource.
        String workDir = chooseWorkDir(basePath);
        String baseSign = Crypto.digest(new File(basePath));

        return UpgradeChecker.fromSource(basePath, baseSign, workDir);
    }

    @Override
    protected void onPostExecute(Result<UpgradeModel> result) {
        // The Result is unpacked into code, message and data for the listener.
        listener.onResult(result.code(), result.message(), result.data());
    }

    @Override
    protected void onPreExecute() {
        listener.onCancel();
    }
}
