/*
 * Holds one upgrade check's answer from the server, plus the installed apk it starts from and the
 * work directory its files go to, and tracks how far the download has got. An instance filled by
 * parse has no source path, MD5 or work directory until attachSource copies them from an instance
 * built with the three-argument constructor, and downloadPath needs that work directory.
 * downloadPath, onDownloaded and onMerged share the state field. After a patch is downloaded, the
 * path still names the ".patch" file, and it names the apk only after onMerged.
 */
package cn.m4399.operate.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

import java.io.File;

/**
 * An upgrade of the game that the server offers, together with the installed apk it starts from
 * and the directory its files go to. The check's "result" gives:
 * <ul>
 * <li>{@code upgrade_type}: 1 the SDK downloads and installs it, 2 an outside page (or the game
 * box) has it, 3 the game box only recommends it;</li>
 * <li>{@code upgrade_mode}: 2 forced, anything else optional;</li>
 * <li>{@code version_name}, {@code description}, {@code publish_time} (seconds),
 * {@code external_url};</li>
 * <li>{@code apk_url}, {@code apk_md5}, {@code apk_size} (bytes) and, when the server has a patch
 * for the installed apk, {@code patch_url} and {@code patch_md5}.</li>
 * </ul>
 */
public class UpgradeModel implements JsonModel {
    private static final int TYPE_INTERNAL = 1;
    private static final int TYPE_EXTERNAL = 2;
    private static final int TYPE_RECOMMENDED = 3;
    private static final int MODE_FORCE = 2;

    /**
     * Download progress, read only by downloadPath, isApkDownloaded, isPatchDownloaded and
     * toString. It stays STATE_NONE until onDownloaded runs.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_APK = 1;
    private static final int STATE_PATCH = 2;
    private static final int STATE_MERGED = 3;

    /**
     * These three fields never come from the JSON. Only the constructor below or attachSource sets
     * them.
     */
    private String sourcePath;
    private String sourceMd5;
    private String workDir;

    private int upgradeType;
    private int upgradeMode;
    private String versionName;
    private String description;
    private long publishTime;
    private String externalUrl;
    private String apkUrl;
    private String apkMd5;
    private long apkSize;
    private String patchUrl;
    private String patchMd5;

    private int state = STATE_NONE;

    public UpgradeModel() {
    }

    /**
     * The installed apk, before any check: its path, its MD5 and the work directory.
     */
    UpgradeModel(String sourcePath, String sourceMd5, String workDir) {
        this.sourcePath = sourcePath;
        this.sourceMd5 = sourceMd5;
        this.workDir = workDir;
    }

    /**
     * Copies only the source apk and work directory. The parsed server fields and the download
     * state of this instance are left as they are.
     */
    void attachSource(UpgradeModel source) {
        sourcePath = source.sourcePath;
        sourceMd5 = source.sourceMd5;
        workDir = source.workDir;
    }

    String sourceMd5() {
        return sourceMd5;
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // The response is accepted only when "code" is 200 and "result" is non-empty; otherwise
        // parse's fields mean nothing.
        return new JsonChecker()
                .requireValue(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // A missing key gives 0 or "", not an exception. So a missing upgrade_type makes
        // isInternal, isExternal and isRecommended all false, and a missing patch_url makes
        // hasPatch false.
        upgradeType = json.optInt("upgrade_type");
        upgradeMode = json.optInt("upgrade_mode");
        versionName = json.optString("version_name");
        description = json.optString("description");
        // The server sends seconds and publishTime() returns milliseconds, so 90 becomes 90000.
        publishTime = json.optLong("publish_time") * 1000L;
        externalUrl = json.optString("external_url");
        apkUrl = json.optString("apk_url");
        apkMd5 = json.optString("apk_md5");
        apkSize = json.optLong("apk_size");
        patchUrl = json.optString("patch_url");
        patchMd5 = json.optString("patch_md5");
    }

    public String sourcePath() {
        return sourcePath;
    }

    public int upgradeType() {
        return upgradeType;
    }

    public int upgradeMode() {
        return upgradeMode;
    }

    public boolean isInternal() {
        return upgradeType == TYPE_INTERNAL;
    }

    public boolean isExternal() {
        return upgradeType == TYPE_EXTERNAL;
    }

    public boolean isRecommended() {
        return upgradeType == TYPE_RECOMMENDED;
    }

    public boolean isForce() {
        // Any upgrade_mode but 2, including a missing one (0), counts as optional.
        return upgradeMode == MODE_FORCE;
    }

    public String versionName() {
        return versionName;
    }

    public String description() {
        return description;
    }

    /**
     * Milliseconds.
     */
    public long publishTime() {
        return publishTime;
    }

    public String externalUrl() {
        return externalUrl;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String apkChecksum() {
        return apkMd5;
    }

    public long apkSize() {
        return apkSize;
    }

    public boolean hasPatch() {
        // Only the URL decides whether there is a patch; an empty patch_md5 does not change this.
        return !TextUtils.isEmpty(patchUrl);
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String patchChecksum() {
        return patchMd5;
    }

    /**
     * Where the download goes: the apk, or its patch (the apk's name and ".patch") until the patch
     * is merged into the apk.
     */
    public String downloadPath() {
        // The file is named after the apk's MD5, so the same build always maps to the same file;
        // versionName is used when the MD5 is empty. With workDir "/w" and apkMd5 "abc" this gives
        // "/w/upgrade_abc.apk".
        String apk = workDir + File.separator + "upgrade_"
                + (TextUtils.isEmpty(apkMd5) ? versionName : apkMd5) + ".apk";
        // With a patch the path is "/w/upgrade_abc.apk.patch" until onMerged, and the plain apk
        // path after it, so callers must read the path again after merging.
        return hasPatch() && state != STATE_MERGED ? apk + ".patch" : apk;
    }

    /**
     * The download at {@link #downloadPath()} is complete: the patch when there is one, else the apk.
     */
    public void onDownloaded() {
        // When there is a patch, the completed download is the patch, not the apk, so
        // isApkDownloaded stays false until onMerged.
        state = hasPatch() ? STATE_PATCH : STATE_APK;
    }

    /**
     * The patch was merged into the apk, which {@link #downloadPath()} now names.
     */
    public void onMerged() {
        state = STATE_MERGED;
    }

    /**
     * @return true once the full apk is there, downloaded or merged from the patch
     */
    public boolean isApkDownloaded() {
        return state == STATE_APK || state == STATE_MERGED;
    }

    public boolean isPatchDownloaded() {
        return state == STATE_PATCH;
    }

    @Override
    public String toString() {
        // The MD5s, the size and the description are left out of this text.
        return "UpgradeModel{type=" + upgradeType + ", mode=" + upgradeMode + ", version='" + versionName
                + "', apk='" + apkUrl + "', patch='" + patchUrl + "', external='" + externalUrl
                + "', source='" + sourcePath + "', state=" + state + '}';
    }
}
