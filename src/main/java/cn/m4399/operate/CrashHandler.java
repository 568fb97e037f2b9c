/*
 * Records crashes in this code to local files while keeping any earlier crash handling. install
 * builds a crash directory under the configured root. It registers a CrashHandler as the
 * process-wide default handler and remembers the handler it displaced. Outside debug mode it also
 * starts a background task given that directory and a report endpoint. When a thread dies,
 * uncaughtException renders the stack trace and, only if the trace mentions this code's package
 * root, writes a device, app, SDK and user snapshot to a timestamped file, then always passes the
 * crash on to the displaced handler.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ChainedMap;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Directory that receives the .crash files; fixed when install runs.
     */
    private final String crashDir;
    /**
     * Handler that was the default before install; every crash is forwarded to it after recording.
     * It may be null.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Memoized ABI string shared by all instances; an empty result is recomputed on the next call.
     */
    private static String abiCache;

    private CrashHandler(String crashDir, Thread.UncaughtExceptionHandler previousHandler) {
        this.crashDir = crashDir;
        this.previousHandler = previousHandler;
    }

    /**
     * Joins the device ABIs with single spaces, e.g. SUPPORTED_ABIS {"arm64-v8a","armeabi-v7a"}
     * gives "arm64-v8a armeabi-v7a". Before API 21 the primary and secondary ABIs are joined
     * around a literal "+" element, giving "armeabi-v7a + armeabi".
     */
    public static String getSupportedAbis() {
        if (!TextUtils.isEmpty(abiCache)) return abiCache;

        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            abis = Build.SUPPORTED_ABIS;
        else
            abis = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < abis.length; i++) {
            String abi;
            // A space goes before every element except the first, so there is no leading or
            // trailing space.
            if (i > 0) {
                sb.append(" ");
                abi = abis[i];
            } else {
                abi = abis[i];
            }

            sb.append(abi);
        }

        return abiCache = sb.toString();
    }

    /**
     * Names the file after the crash time in milliseconds, e.g. timestamp 123456 gives
     * crashDir/123456.crash; a second crash in the same millisecond overwrites it.
     */
    private String crashFilePath(long timestamp) {
        return crashDir + File.separator + timestamp + ".crash";
    }

    private String stackTraceOf(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // printStackTrace writes the whole cause chain into the in-memory buffer; closing a
            // ByteArrayOutputStream does not discard its contents, so toString below still sees
            // them.
            PrintStream os = new PrintStream(baos);
            e.printStackTrace(os);
        } finally {
            try {
                baos.close();
            } catch (IOException e1) {
                Logger.error("Close stream failed: %s", e1.getMessage());
            }
        }

        // Decodes the bytes with the platform default charset.
        return baos.toString();
    }

    private boolean isAppCrash(String stackTrace) {
        // The directory check runs only for matching traces and recreates the directory if it has
        // gone since install; if it cannot be made, the crash is not recorded.
        return stackTrace.contains("cn.m4399") && FileUtils.ensureDirectoryPath(crashDir);
    }

    /**
     * 注册应用崩溃捕捉
     */
    public static void install() {
        // Crash files live in a crash subdirectory of the options' root directory.
        String crashDir = AppContext.getOptions().getRootDir() + File.separator + "crash";

        // If the directory cannot be ensured, no handler is installed and no upload is started.
        if (FileUtils.ensureDirectoryPath(crashDir)) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // A later start replaces the handler an earlier one installed rather than stacking it.
            if (previous instanceof CrashHandler) previous = ((CrashHandler) previous).previousHandler;
            CrashHandler crashHandler = new CrashHandler(crashDir, previous);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);

            // The upload runs on the shared AsyncTask thread pool, so install does not block on
            // it.
            if (!AppContext.isDebug()) {
                new CrashUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashDir,
                        "https://api.example/openapiv2/report-index.html");
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The trace is built once and used both for the app-crash test and as the error_msg value.
        String stackTrace = stackTraceOf(e);

        if (isAppCrash(stackTrace)) {
            try {
                // The same timestamp names the file and fills error_time, which ties the two
                // together.
                long now = System.currentTimeMillis();
                AppContext.UserInfo userInfo = AppContext.getUserInfo();
                AppContext.AnimationConfig appInfo = AppContext.getOptions();

                ChainedMap<String, String> params = new ChainedMap<String, String>()
                        .with("device_id", DeviceManager.getInstance().getUdid())
                        .with("device_model", Build.MODEL)
                        .with("device_model_version", Build.VERSION.RELEASE)
                        .with("device_plateform_type", "Android")
                        .with("device_network_type", DeviceInfo.getNetworkType())
                        .with("device_abi_list", getSupportedAbis())
                        .with("app_game_key", appInfo.gameKey)
                        .with("app_version", AppInfo.getVersionName() + "+" + AppInfo.getVersionCode())
                        .with("app_pkg_name", AppContext.getContext().getPackageName())
                        .with("sdk_name", appInfo.sdkName)
                        .with("sdk_version", appInfo.sdkVersion)
                        .with("user_id", userInfo.getUid())
                        .with("user_name", userInfo.getName())
                        .with("user_state", userInfo.getState())
                        .with("error_time", String.valueOf(now))
                        .with("error_msg", stackTrace);

                // If the writer throws, it is not closed.
                FileWriter writer = new FileWriter(crashFilePath(now), false);
                // Entries are formatted with a key=value pattern and newline separators; error_msg
                // itself spans several lines.
                writer.write(params.join("%s=%s", "\n"));
                writer.close();
            } catch (IOException | RuntimeException e1) {
                // Write failures are only logged, so the crash still reaches the previous handler
                // below.
                e1.printStackTrace();
                Logger.error("Write trace message failed, %s", e1.getMessage());
            }
        }

        // Chaining keeps the displaced handler's behaviour; with none, handling ends here after
        // recording.
        if (previousHandler != null) previousHandler.uncaughtException(t, e);
    }
}
