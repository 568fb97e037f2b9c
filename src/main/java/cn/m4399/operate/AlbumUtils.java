/*
 * Copies a video file into the shared Movies album on a background thread, then reports the
 * outcome with a toast and a SUCCESS or FAILURE callback on the main thread. saveToAlbum runs
 * copyToAlbum, which uses the media store from Android 10 and a direct file write plus a media
 * scan before that. Both paths stream the bytes through copy. Any exception from the copy becomes
 * FAILURE, so callers see only the boolean outcome.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts videos in the phone's album (the shared Movies folder), where the gallery shows them.
 */
public class AlbumUtils {

    /**
     * Copies the video to the album off the main thread, then tells the player with a toast. The
     * callback gets SUCCESS or FAILURE on the main thread. From Android 10 the copy goes through
     * the media store; before, it is written to the Movies folder and scanned, which needs the
     * storage permission.
     */
    public static void saveToAlbum(final Activity activity, final String videoPath, final Callback<Void> callback) {
        // The thread pool executor lets this copy run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    copyToAlbum(activity, new File(videoPath));
                    return true;
                } catch (Exception e) {
                    Logger.warn("save %s to album failed: %s", videoPath, e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // onPostExecute runs on the main thread, so the toast and the callback may touch
                // the UI; the toast is shown before the callback runs.
                Navigator.toast(ResUtils.stringId(saved ? "m4399_ope_video_saved_to_album"
                        : "m4399_ope_video_save_to_album_failed"));
                callback.onResult(saved ? Result.SUCCESS : Result.FAILURE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void copyToAlbum(Activity activity, File video) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are written; it
            // is set back to 0 below once the copy succeeds.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the store will not create the entry; the exception turns
            // this into FAILURE.
            if (uri == null) {
                throw new IOException("media store refused " + video.getName());
            }
            try {
                copy(new FileInputStream(video), resolver.openOutputStream(uri));
            } catch (IOException e) {
                // The half-written entry is deleted so no broken pending video stays behind, then
                // the error is rethrown for FAILURE.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (!FileUtils.ensureDirectory(movies)) {
                throw new IOException("no folder " + movies);
            }
            File target = new File(movies, video.getName());
            // A file of the same name already in Movies is overwritten.
            copy(new FileInputStream(video), new FileOutputStream(target));
            // The scan adds the new file to the media store so the gallery lists it.
            MediaScannerConnection.scanFile(activity, new String[]{target.getAbsolutePath()},
                    new String[]{"video/mp4"}, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null; the input is closed here because the finally below is
        // never reached on this path.
        if (out == null) {
            in.close();
            throw new IOException("no output stream");
        }
        try {
            byte[] buffer = new byte[64 * 1024];
            // Reads in 64 KiB chunks: a 150 KiB file takes reads of 64, 64 and 22 KiB, then read
            // returns -1.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }
}
