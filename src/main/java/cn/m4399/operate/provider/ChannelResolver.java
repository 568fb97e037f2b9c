/*
 * Finds the channel id and caches it in preferences under CANAL_IDENTIFIER. A saved value wins.
 * Otherwise the manifest meta-data is read, and if that is also empty, a one-time background scan
 * of the installed APK looks for a marker directory and stores what it finds when it finishes.
 * Callers that run before the scan completes still see an empty saved channel.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handling channel resolution.
 */
class ChannelResolver {
    /**
     * Static, so the APK scan is launched at most once per process, even across several resolver
     * instances or calls.
     */
    protected static boolean scanStarted;

    /**
     * Reads the channel id from the application meta-data.
     *
     * @return the channel id, or an empty string if none.
     */
    private String readMetaChannel() {
        String channel = "";
        Context context = AppContext.getContext();

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo.metaData && appInfo.metaData.containsKey("FTNN_CHANNEL_ID")) {
                // String.valueOf makes numeric meta-data usable too; for example, an integer 12
                // becomes "12".
                channel = String.valueOf(appInfo.metaData.get("FTNN_CHANNEL_ID"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return channel;
    }

    /**
     * Check and handling channel.
     */
    void resolveChannel() {
        String channel = loadSavedChannel();
        if (TextUtils.isEmpty(channel)) {
            channel = readMetaChannel();
            if (!TextUtils.isEmpty(channel)) {
                Preferences.putString("CANAL_IDENTIFIER", channel);
            } else {
                if (!scanStarted) {
                    scanStarted = true;
                    new ChannelScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    String loadSavedChannel() {
        return Preferences.getString("CANAL_IDENTIFIER", "");
    }

    /**
     * Scans the apk for the canal identifier.
     */
    private static class ChannelScanTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                ApplicationInfo ai = AppInfo.getApplicationInfo();
                if (ai != null) {
                    final ZipFile zf = new ZipFile(ai.sourceDir);
                    Enumeration entries = zf.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry ze = (ZipEntry) entries.nextElement();
                        final String name = ze.getName();
                        // Matches an empty directory entry whose path contains assets/m4399. For
                        // example, assets/m4399_abc/ yields abc: the text after the first
                        // underscore up to the last slash.
                        if (ze.isDirectory() && ze.getSize() == 0 && name.contains("assets/m4399")) {
                            // Here is the canal name which after the underline mark.
                            final String canal = name.substring(name.indexOf('_') + 1, name.lastIndexOf("/"));
                            zf.close();
                            return canal;
                        }
                    }
                    zf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String canal) {
            super.onPostExecute(canal);
            // Stores the result even when it is empty; an empty saved value makes the next
            // resolveChannel read the meta-data again, but scanStarted stops a second scan.
            Preferences.putString("CANAL_IDENTIFIER", canal);
        }
    }
}
