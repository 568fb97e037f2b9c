/*
 * Uploads crash record files in the background and deletes each one the server accepted.
 * doInBackground takes params[0] as the directory and params[1] as the upload URL, lists the files
 * ending in ".crash", and POSTs each file's raw bytes over HTTPS one at a time. Each file answered
 * with HTTP 200 is published, and onProgressUpdate deletes it on the UI thread; a failed file
 * stays in place for a later run.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashUploadTask extends AsyncTask<String, File, Void> {

    /**
     * Copies the file in 16 KiB chunks into the request body and returns true only for a 200
     * response. Any IOException, from connecting, reading the file or reading the response, is
     * logged and gives false.
     */
    private boolean uploadCrashFile(String url, File file) {
        HttpsURLConnection urlConn = null;
        OutputStream oos = null;
        DataInputStream dis = null;
        try {
            urlConn = openUploadConnection(url);
            oos = urlConn.getOutputStream();

            dis = new DataInputStream(new FileInputStream(file));
            byte[] bytes = new byte[16 * 1024];
            int count = 0;
            while ((count = dis.read(bytes)) != -1) {
                oos.write(bytes, 0, count);
            }
            // Reading the input stream completes the exchange. For a status of 400 or above it
            // throws, so such files take the catch path and count as failed.
            urlConn.getInputStream();
            int code = urlConn.getResponseCode();
            return code == HttpsURLConnection.HTTP_OK;
        } catch (IOException ignore) {
            cn.m4399.operate.util.Logger.info("Upload exception failed: %s, %s", url, ignore.getMessage());
            return false;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (oos != null) {
                    oos.flush();
                    oos.close();
                }
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (IOException ignore) {
                cn.m4399.operate.util.Logger.warn("Close stream failed: %s, %s", url, ignore.getMessage());
            }
        }
    }

    /**
     * A missing directory gives an empty array. listFiles itself can return null, which is why
     * doInBackground checks for null. Files are matched by name suffix only.
     */
    private File[] listCrashFiles(String crashDir) {
        File dir = new File(crashDir);
        if (!dir.exists()) {
            cn.m4399.operate.util.Logger.info("Parent of exception files not exists: %s", crashDir);
            return new File[0];
        }
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {
                return pathName.getName().endsWith(".crash");
            }
        });
    }

    /**
     * The URL must use https, because the connection is cast to HttpsURLConnection. Connect and
     * read each time out after 45 000 ms.
     */
    private HttpsURLConnection openUploadConnection(String url) throws IOException {
        URL finalUrl = new URL(url);
        HttpsURLConnection urlConn = (HttpsURLConnection) finalUrl.openConnection();

        final int timeout = 45 * 1000;
        urlConn.setConnectTimeout(timeout);
        urlConn.setReadTimeout(timeout);
        urlConn.setRequestProperty("Charset", "UTF-8");
        urlConn.setUseCaches(false);
        urlConn.setDoOutput(true);
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Content-Type", "text/html");
        urlConn.setRequestProperty("Cache-Control", "no-cache");

        return urlConn;
    }

    @Override
    protected Void doInBackground(String... params) {
        // params must hold at least two entries: the directory, then the upload URL.
        final String crashDir = params[0];

        File[] crashFiles = listCrashFiles(crashDir);
        if (crashFiles != null) {
            for (File crashFile : crashFiles) {
                if (uploadCrashFile(params[1], crashFile)) {
                    // Deletion happens later on the UI thread, not here, so it may lag behind the
                    // uploads.
                    publishProgress(crashFile);
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // Delete exception record file, which has been successfully uploaded.
        boolean result = values[0].delete();
        cn.m4399.operate.util.Logger.info("Delete exception record file %s %s", values[0].getAbsoluteFile(), result ? "success" : "failed");
    }
}
