package cn.m4399.operate.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

import java.io.File;

/**
 * 增量合并
 */
class TaskMerge extends AsyncTask<String, Void, Result<Void>> {
    // The library that holds applyPatch, loaded when the class is first used.
    static {
        System.loadLibrary("xdelta3");
    }

    // Applies an xdelta3 patch to the old apk file to generate the new apk.
    @Keep
    public static native int applyPatch(String patchPath, String oldApkPath,
                                        String newApkPath);

    /**
     * Set in doInBackground and read in onPostExecute; it stays null when the input check fails
     * before it is set.
     */
    private String outputPath;

    // For updating progress bar
    ResultCallback3<Void> listener;

    @Override
    protected Result<Void> doInBackground(String... args) {
        // args[0] is the installed apk and args[1] is the downloaded patch; the order is the
        // reverse of applyPatch's parameters.
        String oldFile = args[0];
        String patchFile = args[1];

        // xdelta3 patch file must be readable in storage
        if (!FileUtils.isReadable(patchFile) || !FileUtils.isReadable(oldFile)) {
            return new Result<>(1, false,
                    ResUtils.stringId("m4399_ope_upd_error_file_access"));
        }

        // The output name is the patch path with ".patch" removed, for example "x/app.apk.patch"
        // becomes "x/app.apk". A patch path without that suffix would give the patch's own path,
        // and the patch would then be deleted below.
        outputPath = patchFile.replace(".patch", "");

        // Ensuring output path is cleared for saving the new apk files.
        FileUtils.deleteFile(outputPath);

        if (!FileUtils.createSubFile(outputPath)) {
            return new Result<>(1, false,
                    ResUtils.stringId("m4399_ope_upd_error_merge_io"));
        }

        // The package installer must be able to read the merged apk.
        FileUtils.grantPermissions(outputPath);

        Logger.log("%s, %s, %s", patchFile, oldFile, outputPath);

        // Calling C codes to merge
        int error = applyPatch(patchFile, oldFile, outputPath);
        // Only a native return value of 0 counts as success, and any other value is reported as
        // code 2.
        return error == 0 ? Result.SUCCESS
                : new Result<>(2, false,
                ResUtils.stringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    public void setListener(ResultCallback3<Void> l) {
        listener = l;
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        if (listener != null) {
            if (result.isSuccess()) {
                // Progress 5 means the merge finished. UpgradeManager's listener marks the model
                // as merged when it sees it.
                listener.onProgress(5);

                // On success nothing more is reported unless the installer fails to start, which
                // is then reported as code 3.
                if (!AppInfo.installApk(new File(outputPath))) {
                    listener.onResult(3, ResUtils.getString(
                            ResUtils.stringId("m4399_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                listener.onResult(result.code(), result.message(), null);

                // Clear the output file if merging failed.
                if (outputPath != null) {
                    FileUtils.deleteFile(outputPath);
                }
            }
        } else {
            Logger.i("Patch merge finished, bug progress listener is null");
        }
    }

    @Override
    protected void onPreExecute() {
        if (null != listener) {
            // Progress 4 means merging started, and 5 means it is done.
            listener.onProgress(4);
        }
    }
}
