/*
 * Builds a JSON description of the game box download on a background thread and hands it to the
 * caller on the main thread, also storing it in the static info. load reads the game box config on
 * the calling thread. The worker then resolves the download URL and fills in the JSON. The posted
 * runnable sets info and calls the callback in one step, so both see the same object.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

/**
 * Info on the file that an action from a page's bridge downloads: the game box's package. Its
 * address is the game box config's download URL, followed through a redirect with a HEAD request;
 * the package name and the download dialog's texts come with it, under the keys of an action's
 * download args ("url", "package", "title", "prompt", "negative_text", "positive_text").
 */
class FileInfoRequest {
    /**
     * The info loaded last; empty before the first load and when there is no game box config.
     */
    static JSONObject info = new JSONObject();

    /**
     * Loads the info off the main thread and reports it on the main thread: SUCCESS with the info,
     * or FAILURE with an empty object when there is no download URL.
     */
    static void load(final Callback<JSONObject> callback) {
        // Read on the caller's thread before the worker starts, so the worker uses the config as
        // it was at this call.
        final GameBoxConfig config = DownloadHelper.getConfig();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = new JSONObject();
                // Defaults to FAILURE with the empty object. That stays the answer when there is
                // no config or URL, or when a put fails.
                Result<JSONObject> result = new Result<>(Result.FAILURE, json);
                if (config != null && !TextUtils.isEmpty(config.downloadUrl)) {
                    try {
                        // resolve does network I/O, which Android does not allow on the main
                        // thread; hence the worker thread.
                        json.put("url", resolve(config.downloadUrl))
                                .put("package", ActivityUtils.GAME_BOX_PACKAGE)
                                .put("title", config.download.title)
                                .put("prompt", config.download.tips)
                                .put("negative_text", config.download.firstButton)
                                .put("positive_text", config.download.secondButton);
                        // Reached only when every put succeeded.
                        result = new Result<>(Result.SUCCESS, json);
                    } catch (JSONException e) {
                        Logger.warn("File info failed: %s", e.getMessage());
                    }
                }

                // A final copy is needed because result is reassigned and the anonymous Runnable
                // can only capture a final variable.
                final Result<JSONObject> loaded = result;
                // A new Handler on the main Looper moves the delivery to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        info = json;
                        callback.onResult(loaded);
                    }
                });
            }
        }).start();
    }

    /**
     * @return the redirect's target, or the URL itself when the server doesn't redirect or can't
     *     be reached
     */
    private static String resolve(String url) {
        try {
            HttpURLConnection connection = HttpMethod.HEAD.openConnection(RequestBuilder.newHead().setUrl(url));
            // Redirects are not followed, so the Location header of the first answer can be read
            // instead of the target's content.
            connection.setInstanceFollowRedirects(false);
            // An answer without Location, such as a plain 200, leaves location empty, and the URL
            // itself is returned.
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return TextUtils.isEmpty(location) ? url : location;
        } catch (Exception e) {
            Logger.warn("Resolve %s failed: %s", url, e.getMessage());
            return url;
        }
    }
}
