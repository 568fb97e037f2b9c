/*
 * Compares free bytes at a path with a fixed threshold. checkStorage reports the result to the
 * callback at once. When space is short, it also posts a non-cancelable dialog to the main thread,
 * which rechecks on each resume of the activity and closes itself once hasEnoughSpace passes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

public class StorageSpaceChecker {
    private final long minFreeBytes;

    public StorageSpaceChecker() {
        // 50 * 1000 * 1000 = 50,000,000 bytes, counted in decimal megabytes.
        this(50 * 1000 * 1000 /* 50 MB */);
    }

    public StorageSpaceChecker(long minFreeBytes) {
        this.minFreeBytes = minFreeBytes;
    }

    private void showLowStorageDialog(final Activity activity, final String path) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
                .setLayout(ResUtils.layout("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable(false)
                .setPositiveButtonRes(ResUtils.string("m4399_ope_video_clean_space"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        Navigator.startActivity(activity, intent);
                    }
                });

        new StorageDialog(this, activity, builder, activity, path).show();
    }

    public void checkStorage(final Activity activity, final String path, Callback<Void> callback) {
        Result<Void> result;
        if (hasEnoughSpace(path)) {
            result = Result.SUCCESS;
        } else {
            // Posted to the main looper, so checkStorage can run on any thread while the dialog is
            // still created on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLowStorageDialog(activity, path);
                }
            });

            result = Result.FAILURE;
        }

        // Runs synchronously on the caller's thread, before the posted dialog appears.
        callback.onResult(result);
    }

    /**
     * Determines whether or not the available storage space is more than the minimum required. *
     *
     * @return {@code true} if enough, returns {@code false} otherwise
     */
    public boolean hasEnoughSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            long blockSize;
            long blocks;
            // The long getters exist from API 18; older versions use the int ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                blocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                blocks = stat.getAvailableBlocks();
            }

            // For example, 4096-byte blocks with 20,000 available give 81,920,000 bytes, which
            // passes the 50,000,000 default.
            long availableBytes = blockSize * blocks;
            return availableBytes >= minFreeBytes;
        } catch (Throwable e) {
            Logger.error(e);
            // Any failure, such as a path StatFs rejects, counts as enough space, so a failed
            // check never blocks the caller.
            return true;
        }
    }
}
