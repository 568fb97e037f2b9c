/*
 * Fetches, verifies and loads the ffmpeg native library for the device's CPU ABI, and reports the
 * outcome through one callback. start() runs at most once per instance. If the library is already
 * loaded in this process, it reports success. Otherwise downloadSo() asks the server for library
 * info and checks the reply's RSA signature. It then either downloads a new file or loads the
 * stored one. The stored file's path and MD5 live in preferences and are rechecked before
 * System.load. Failures open a retry dialog, and a download progress dialog is held back while
 * that dialog is open.
 */
package cn.m4399.operate.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.Crypto;
import cn.m4399.operate.support.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.common.ProgressListener;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.StringUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.PayRequestSigner;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.dialog.LoadingDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class FfmpegSoLoader {

    /**
     * Static, so it covers every instance in the process; it is set after a successful System.load
     * and checked by start() to skip the download.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Maps each supported ABI name to the type code sent to the server. Any other ABI, such as
     * x86_64, maps to null and fails with a not-supported message.
     */
    private static final Map<String, String> ABI_CODES = new LinkedHashMap<>();

    static {
        ABI_CODES.put("armeabi", "1");
        ABI_CODES.put("armeabi-v7a", "2");
        ABI_CODES.put("arm64-v8a", "3");
        ABI_CODES.put("x86", "4");
    }

    /**
     * Per-instance guard so that start() does its work at most once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final Activity activity;
    private final Callback<Void> callback;
    private final SoPrefs prefs = new SoPrefs();
    /**
     * Both dialog fields are read and replaced inside synchronized methods; the progress dialog is
     * shown only while no retry dialog is open.
     */
    private LoadingDialog progressDialog;
    private ConfirmDialog retryDialog;

    public FfmpegSoLoader(Activity owner, Callback<Void> callback) {
        this.activity = owner;
        this.callback = callback;
    }

    private void onFailure() {
        reportFailure("failure");
    }

    /**
     * Strips the PEM header, footer and newlines, base64-decodes the rest, and builds an RSA
     * public key from the X.509 bytes.
     */
    private PublicKey loadPublicKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKey =
                "-----BEGIN PUBLIC KEY-----\n"
                        + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n"
                        + "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n"
                        + "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n"
                        + "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n"
                        + "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n"
                        + "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n"
                        + "6QIDAQAB\n"
                        + "-----END PUBLIC KEY-----";

        final String tag =
                publicKey
                        .replaceAll("-----BEGIN PUBLIC KEY-----", "")
                        .replaceAll("\n", "")
                        .replaceAll("-----END PUBLIC KEY-----", "");
        byte[] base64Text = Base64.decode(tag, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(base64Text);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(x509KeySpec);
    }

    private void loadLocalSo() {
        String path = prefs.getPath2();
        String md5 = prefs.getMd5();
        if (Logger.isDebugEnabled()) {
            Logger.debugFormat("load local so: %s %s", path, md5);
        }
        // If the MD5 check fails, the file and its record are removed so nothing stale is kept,
        // and failure is reported.
        if (!verifyFile(path, md5)) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("local so file corruption");
            }
            clearLocalSo();
            onFailure();
            return;
        }
        if (loadLibrary(path)) {
            onLoadSuccess();
        } else {
            onFailure();
        }
    }

    /**
     * Shows the progress dialog that showProgress created but held back while a retry dialog was
     * open.
     */
    private synchronized void showPendingDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Deletes the file if a path is stored, then blanks the path, URL and MD5 entries and resets
     * the upgrade time to 0.
     */
    private void clearLocalSo() {
        String path = prefs.getPath2();
        if (StringUtils.isNotEmpty(path)) {
            FileUtils.deleteFile(path);
        }
        prefs.setPath("");
        prefs.setDownloadUrl("");
        prefs.setMd5("");
        prefs.setUpgradeTime(0);
    }

    private void onLoadSuccess() {
        if (Logger.isDebugEnabled()) {
            Logger.debug("ffmpeg dynamic load success");
        }
        callback.onResult(Result.OK);
    }

    /**
     * Builds <files dir>/<sdkName>/ffmpeg/ffmpeg_<abi>_<md5>.so, for example
     * ffmpeg_arm64-v8a_<md5>.so, creating the directory if needed; the MD5 in the name keeps
     * versions apart.
     */
    private File soFile(Context context, String abi, String md5) {
        File targetDir = new File(new File(context.getFilesDir(), DeviceManager.sdkName), "ffmpeg");
        FileUtils.ensureDirectory(targetDir);
        return new File(targetDir, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    /**
     * Byte counts are cast to int for the dialog's max and progress.
     */
    private synchronized void updateProgress(long current, long max) {
        if (progressDialog != null) {
            progressDialog.setMax((int) max);
            progressDialog.setProgress((int) current);
        }
    }

    /**
     * Only one retry dialog can be open at a time; a request made while one is open returns
     * without calling its callback. With an invalid activity, the callback gets FAILED at once.
     * Retry answers OK and Close answers FAILED.
     */
    private synchronized void showRetryDialog(final Callback<Void> callback) {
        if (retryDialog != null) {
            return;
        }
        if (!ActivityUtils.isValid(activity)) {
            Logger.warn("activity no valid");
            callback.onResult(Result.FAILED);
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setWidth(ResUtils.dimenPx("m4399_ope_dialog_width_304"))
                .setTitleRes(ResUtils.stringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                .setCancelable2(false)
                .setPositiveButtonRes(
                        ResUtils.stringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.OK);
                            }
                        })
                .setNegativeButtonRes(
                        ResUtils.stringId("m4399_action_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.FAILED);
                            }
                        });
        retryDialog = new ConfirmDialog(activity, builder, ResUtils.stringId("m4399_ope_video_edit_upgrade_library_failure_message"));
        // Clearing the field on dismiss allows the next retry dialog and shows any progress dialog
        // created in the meantime.
        retryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                retryDialog = null;
                showPendingDialog();
            }
        });
        retryDialog.show();
    }

    private void reportFailure(String reason) {
        if (Logger.isDebugEnabled()) {
            Logger.debugFormat("ffmpeg dynamic load failure: %s", reason);
        }
        // Failures carry code 3 with the reason as the message.
        callback.onResult(new Result<>(
                        3,
                        false,
                        reason
                )
        );
    }

    /**
     * Removes the previous record and its file first, then stores the new path, URL, MD5 and the
     * current time in milliseconds.
     */
    private void saveLocalRecord(String url, String path, String md5) {
        clearLocalSo();
        prefs.setPath(path);
        prefs.setDownloadUrl(url);
        prefs.setMd5(md5);
        prefs.setUpgradeTime(System.currentTimeMillis());
    }

    private boolean isLocalValid() {
        // 校验已下载的 so
        return verifyFile(prefs.getPath2(), prefs.getMd5());
    }

    private boolean verifySignature(SoInfo info) {
        try {
            // The sign field is base64 RSA data; decrypting it with the built-in public key must
            // give exactly the MD5 text from the same reply. Any exception, such as an empty or
            // malformed sign, yields false.
            byte[] result = decryptRsa(Base64.decode(info.getSign(), Base64.DEFAULT));
            return new String(result, "UTF-8").equals(info.getMd5());
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    private boolean verifyFile(String soPath, String libMd5) {
        // An empty path or MD5 returns false before any file is hashed.
        return StringUtils.isNotEmpty(soPath) && StringUtils.isNotEmpty(libMd5) && Crypto.checkMd5(soPath, libMd5);
    }

    // 下载 native 库
    private void downloadSo() {
        // Build.CPU_ABI gives only the primary ABI.
        final String abi = Build.CPU_ABI;
        final String abiCode = abiCode(abi);
        if (abiCode == null) {
            reportFailure(ResUtils.getString(ResUtils.stringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("gamekey", AppConfigHolder.getInstance().getConfig().getGameKey());
        params.put("type", abiCode);
        // Sends the stored MD5, which is empty when no file is recorded.
        params.put("md5", prefs.getMd5());

        String apiUrl = "https://api.example/openapiv2/abiLoad-get.html";
        Map<String, String> finalParams =
                PayRequestSigner.signParams(apiUrl, params, "SIGN_SECRET_PLACEHOLDER");
        RequestBuilder.newPost()
                .setUrl(apiUrl)
                .addBodyParams(finalParams)
                .enqueueTyped(SoInfo.class, new Callback<SoInfo>() {
                    @Override
                    public void onResult(Result<SoInfo> result) {
                        // Only a successful reply with a valid signature is acted on. When
                        // isUpgrade is set, the file is downloaded to an MD5-named path; otherwise
                        // the stored file is loaded. Any other outcome goes to ensureLibrary.
                        if (result.isSuccess() && verifySignature(result.getData())) {
                            SoInfo resultModel = result.getData();
                            if (resultModel.isUpgrade()) {
                                String targetPath = soFile(activity, abi, resultModel.getMd5()).getPath();
                                downloadLibrary(resultModel.getUrl(), targetPath, resultModel.getMd5());
                            } else {
                                loadLocalSo();
                            }
                        } else {
                            ensureLibrary();
                        }
                    }
                });
    }

    private void downloadLibrary(final String url, final String path, final String md5) {
        Map<String, String> headers = Collections.singletonMap("Referer", "https://api.example/openapiv2/abiLoad-get.html");
        new DownloadTask(
                new ProgressListener<Void>() {
                    @Override
                    public void onFinish(Result<Void> result) {
                        super.onFinish(result);
                        // A download counts as good only if it succeeded and its message is not
                        // the MD5-error string. An MD5 error deletes the file at the target path,
                        // and any failure offers a retry of the same download.
                        boolean ok = result.isSuccess();
                        String md5error = ResUtils.getString(ResUtils.stringId("m4399_download_error_md5"));
                        boolean md5invalid = md5error.equals(result.getMessage());
                        if (ok && !md5invalid) {
                            saveLocalRecord(url, path, md5);
                            loadLocalSo();
                        } else {
                            if (md5invalid) {
                                FileUtils.deleteFile(path);
                            }
                            retryDownload(url, path, md5);
                        }
                    }

                    @Override
                    public void onProgress(long... values) {
                        super.onProgress(values);
                        // values[0] is the current amount and values[1] the total.
                        updateProgress(values[0], values[1]);
                    }
                },
                headers
        ).execute(url, path, md5);
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(String path) {
        // Any Throwable from System.load, such as UnsatisfiedLinkError, is logged and turned into
        // false, so loading never throws to the caller.
        try {
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Used when the info request fails. A stored file that passes the MD5 check is loaded.
     * Otherwise, Retry in the dialog repeats the whole info request and Close reports failure.
     */
    private void ensureLibrary() {
        if (isLocalValid()) {
            loadLocalSo();
        } else {
            showRetryDialog(
                    new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                downloadSo();
                            } else {
                                onFailure();
                            }
                        }
                    });
        }
    }

    private void markLoaded(String path) {
        loaded.set(true);
    }

    /**
     * Retries only the file download with the same URL, path and MD5, not the info request.
     */
    private void retryDownload(final String url, final String path, final String md5) {
        showRetryDialog(
                new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            downloadLibrary(url, path, md5);
                        } else {
                            onFailure();
                        }
                    }
                });
    }

    private String abiCode(String abi) {
        return ABI_CODES.containsKey(abi) ? ABI_CODES.get(abi) : null;
    }

    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            // Dropping the reference lets a later showProgress build a new dialog.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the progress dialog at most once. With an invalid activity, nothing is created. While
     * a retry dialog is open, the dialog is only created and is shown when that dialog closes.
     */
    public synchronized void showProgress() {
        if (progressDialog != null) {
            return;
        }
        if (!ActivityUtils.isValid(activity)) {
            Logger.warn("activity no valid");
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setLayout(ResUtils.layoutId("m4399_ope_progress_dialog"))
                .setWidth(ResUtils.dimenPx("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.styleId("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setTitleRes(ResUtils.stringId("m4399_ope_loading"));
        progressDialog = new LoadingDialog(activity, builder) {
            @Override
            protected void initData() {
                super.initData();
                // The bar starts at 0 of 100 until download sizes arrive through updateProgress.
                setMax(100);
                setProgress(0);
            }
        };
        if (retryDialog == null) {
            progressDialog.show();
        }
    }

    public void start() {
        // compareAndSet makes any repeat call a no-op, even from another thread.
        if (started.compareAndSet(false, true)) {
            if (loaded.get()) {
                onLoadSuccess();
            } else {
                downloadSo();
            }
        }
    }

    /**
     * 用指定的public key 解密数据
     *
     * @param content 需要解密的数据
     * @return 返回解密后的数据
     */
    public byte[] decryptRsa(byte[] content)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            InvalidKeySpecException, InvalidKeyException {
        // PKCS#1 RSA decryption with the public key recovers data produced with the matching
        // private key, which is how verifySignature checks the server's sign.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(content);
    }

    /**
     * Server reply model: isSuccess requires code 200 and a non-empty result, and parse reads the
     * fields from the JSON it is given.
     */
    private static class SoInfo implements JsonModel {
        private boolean isUpgrade;
        private String url;
        private String md5;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return isUpgrade;
        }

        public String getMd5() {
            return md5;
        }

        public String getSign() {
            return sign;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int actualStatus, JSONObject json) {
            return new JsonChecker()
                    .requireValue(200, "code")
                    .requireNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            md5 = json.optString("md5");
            url = json.optString("url");
            // A missing isUpgrade defaults to 0, which means no upgrade.
            isUpgrade = json.optInt("isUpgrade", 0) == 1;
            time = json.optString("time");
            sign = json.optString("sign");
        }
    }

    /**
     * Thin wrapper over the preference keys; both getters default to an empty string.
     */
    private static class SoPrefs {
        public String getPath2() {
            return Preferences.getString("ffmpeg_so_path", "");
        }

        public void setPath(String path) {
            Preferences.putString("ffmpeg_so_path", path);
        }

        public String getMd5() {
            return Preferences.getString("ffmpeg_so_md5", "");
        }

        public void setMd5(String md5) {
            Preferences.putString("ffmpeg_so_md5", md5);
        }

        public void setDownloadUrl(String url) {
            Preferences.putString("ffmpeg_so_download_url", url);
        }

        public void setUpgradeTime(long time) {
            // Stored as a decimal string of epoch milliseconds, or "0" after a clear.
            Preferences.putString("ffmpeg_so_upgrade_time", String.valueOf(time));
        }
    }
}
