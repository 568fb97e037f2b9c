/*
 * Downloads a file over HTTP in the background, with an optional MD5 check before and after.
 * doInBackground skips the work when a non-empty existing file already matches the md5. Otherwise
 * it makes the parent directory, streams the body to the file in 16 KiB chunks while throttling
 * progress, and finally checks the md5. AsyncTask delivers the progress and the result to the
 * TaskListener on the UI thread.
 */
package cn.m4399.operate.support;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.network.RequestHeaders;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Downloads a file over HTTP and checks its MD5. Run it as {@code execute(url, savePath, md5)}; an
 * empty md5 skips the check. The listener gets the progress (bytes received, total bytes) and then
 * the result:
 * <ul>
 * <li>0: downloaded and checked;</li>
 * <li>-1: the file was already there with that md5, nothing was downloaded;</li>
 * <li>2: the file downloaded does not have that md5 (message {@code m4399_download_error_md5}); the
 * file is left for the caller;</li>
 * <li>3: the download failed (message {@code m4399_download_error_io}).</li>
 * </ul>
 * A cancelled task calls {@link TaskListener#onCancel()} instead.
 */
public class DownloadTask extends AsyncTask<String, Long, Result<Void>> {
    /**
     * Both connecting and reading time out after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Progress is told at most once per this many milliseconds, and at the end.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final TaskListener<Void> listener;
    private final Map<String, String> headers;

    public DownloadTask(TaskListener<Void> listener) {
        this(listener, Collections.<String, String>emptyMap());
    }

    /**
     * @param headers extra request headers, e.g. a Referer
     */
    public DownloadTask(TaskListener<Void> listener, Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected Result<Void> doInBackground(String... args) {
        String url = args[0];
        String savePath = args[1];
        // With only two arguments the md5 is null, and both checks are skipped.
        String md5 = args.length > 2 ? args[2] : null;

        File target = new File(savePath);
        // An empty file is never treated as already downloaded.
        if (!TextUtils.isEmpty(md5) && target.length() > 0 && Crypto.checkMd5(savePath, md5)) {
            Logger.debug("%s is already downloaded", savePath);
            // Code -1 comes with success true, so an already present file reaches the caller as a
            // success.
            return new Result<>(-1, true, "");
        }
        // If the parent directory cannot be made, the task fails with code 3 before any connection
        // is opened.
        if (!FileUtils.ensureDirectory(target.getParentFile())) {
            return ioError("no directory for " + savePath);
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", RequestHeaders.getUserAgent());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx fails with code 3 before anything is written. For example,
            // 404 / 100 is 4, and 304 / 100 is 3.
            if (status / 100 != 2) {
                return ioError("HTTP " + status + " for " + url);
            }

            // getContentLength returns -1 when the length is unknown, so progress may report a
            // total of -1.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastTold = 0;
            in = connection.getInputStream();
            // Passing false truncates any older file at this path.
            out = new FileOutputStream(target, false);
            byte[] buffer = new byte[16 * 1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                // Checked once per chunk. After a cancel, AsyncTask calls onCancelled instead of
                // onPostExecute, so this code-3 result is never delivered.
                if (isCancelled()) {
                    return ioError("cancelled");
                }
                out.write(buffer, 0, n);
                received += n;
                long now = System.currentTimeMillis();
                // For example, chunks that arrive 50 ms apart report progress about every fourth
                // chunk.
                if (now - lastTold >= PROGRESS_INTERVAL_MS) {
                    lastTold = now;
                    publishProgress(received, total);
                }
            }
            out.flush();
            // A final report always follows the loop. With an unknown length the total becomes the
            // bytes received, so 5000 of -1 is reported as 5000 of 5000.
            publishProgress(received, total > 0 ? total : received);
        } catch (IOException e) {
            return ioError(e.getMessage());
        } finally {
            // The streams and the connection are released on every path, including the early
            // returns inside the try.
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The downloaded file is checked against the md5. A mismatch gives code 2 and leaves the
        // file in place.
        if (!TextUtils.isEmpty(md5) && !Crypto.checkMd5(savePath, md5)) {
            Logger.warn("md5 of %s is not %s", savePath, md5);
            return new Result<>(2, false, ResUtils.stringId("m4399_download_error_md5"));
        }
        return new Result<>(0, true, "");
    }

    /**
     * Every failure, cancellation included, maps to code 3 with the same message id; the reason
     * only goes to the log.
     */
    private static Result<Void> ioError(String reason) {
        Logger.warn("download failed: %s", reason);
        return new Result<>(3, false, ResUtils.stringId("m4399_download_error_io"));
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.warn("close failed: %s", e.getMessage());
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Unboxes the values for the listener: index 0 is the bytes received and index 1 the
        // total.
        long[] progress = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            progress[i] = values[i];
        }
        listener.onProgress(progress);
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        listener.onResult(result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancel();
    }
}
