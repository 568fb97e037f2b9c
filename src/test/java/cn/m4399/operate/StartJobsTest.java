/*
 * Robolectric tests of the jobs that TestEnv.start sets going. They cover the crash handler that
 * writes crash files and uploads the one left by the last run; the upgrade offer, downloaded and
 * checked by md5 or merged from a patch; the playtime report of a bought game; and the paid-game
 * gate before the config loads. The tests share the game activity, the saved default crash handler
 * and the installed apk file, while offer and download chain the upgrade flow from the offer
 * dialog to either an installer intent or an error toast. setUp clears FileProvider's static root
 * cache, and tearDown restores the crash handler and withdraws the offer, because both outlive a
 * test.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import cn.m4399.operate.flow.GameBoxLauncher;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import stub.AccountEndpoints;
import stub.StartEndpoints;
import stub.StubGameBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs the start sets going: crash capture, the upgrade check and the paid-game gate.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Activity game;
    /**
     * Taken in setUp and put back in tearDown, since the start installs its own default handler,
     * which would otherwise carry into later tests.
     */
    private Thread.UncaughtExceptionHandler systemHandler;
    /**
     * Set by offer: the file the app's sourceDir points at, which the merge-error test overwrites.
     */
    private File installed;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // the installer's FileProvider keeps the roots of the first test's files: this test's are others
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        StartEndpoints.noUpgrade();
    }

    @Test
    public void theStartCapturesCrashesAndUploadsTheLastRunsCrash() throws Exception {
        // Sets up the app context first, so the crash directory under its root dir can be made
        // before the start.
        AppConfigHolder.initAppContext(game, null);
        File dir = new File(AppContext.getOptions().getRootDir(), "crash");
        assertTrue(dir.mkdirs());
        File left = new File(dir, "1000.crash");
        Files.write(left.toPath(), "error_msg=java.lang.IllegalStateException: 100% full\n\tat cn.m4399.operate.X"
                .getBytes(StandardCharsets.UTF_8));
        final List<Throwable> passedOn = new ArrayList<>();
        // Installed before the start, so the handler the start sets finds this one as its
        // predecessor and hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });

        assertTrue(TestEnv.start(game));
        // Up to 100 rounds of idling and 50 ms sleeps, about 5 s, for the upload to delete the
        // file.
        for (int i = 0; i < 100 && left.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse("the crash of the last run is uploaded, then deleted", left.exists());

        RuntimeException crash = new RuntimeException("boom");
        // Called directly on the test thread, so the crash file is written before listFiles reads
        // the directory; the old file is gone, so the one file found is the new one.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        String text = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("app_game_key=demo\n"));
        assertTrue(text.contains("error_msg=java.lang.RuntimeException: boom"));
        // Passed on exactly once, as the same instance.
        assertEquals(Collections.<Throwable>singletonList(crash), passedOn);
    }

    /**
     * The start finds the offer and shows its dialog; with patch, the server has the installed apk
     * (an empty zip, in installed) and offers a patch from it.
     */
    private Dialog offer(byte[] apk, String md5, boolean patch) throws Exception {
        installed = new File(game.getFilesDir(), "base.apk");
        // An empty but valid zip; setting sourceDir makes it the app's installed apk.
        new ZipOutputStream(new FileOutputStream(installed)).close();
        game.getApplication().getApplicationInfo().sourceDir = installed.getPath();
        // With patch, the server gets the installed apk's bytes to build the patch from; null asks
        // for a full apk.
        StartEndpoints.offerUpgrade("2.0", apk, md5, patch ? Files.readAllBytes(installed.toPath()) : null);
        assertTrue(TestEnv.start(game));
        return TestEnv.awaitDialog();
    }

    /** A tap on the offer's dialog downloads it; returns the installer's intent. */
    private Intent download(Dialog dialog) throws Exception {
        // The positive button starts the download.
        dialog.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(game.getApplication()).getNextStartedActivity();
            // Either an installer intent or any toast ends the wait; a toast with no intent, the
            // error path, returns null.
            if (next != null || ShadowToast.getTextOfLatestToast() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        // Also null when neither came within about 5 s.
        return null;
    }

    @Test
    public void anUpgradeOfferIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "version 2.0".getBytes(StandardCharsets.UTF_8);
        // The offered md5 is the digest of the apk's own text, so the check passes.
        Intent install = download(offer(apk, Crypto.digest(new String(apk, StandardCharsets.UTF_8)), false));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download lands in the m4399_operate cache directory as the only file, byte for byte
        // the offered apk.
        File[] downloads = new File(game.getCacheDir(), "m4399_operate").listFiles();
        assertEquals(1, downloads.length);
        assertArrayEquals(apk, Files.readAllBytes(downloads[0].toPath()));
    }

    @Test
    public void anApkWithAnotherMd5IsNotInstalled() throws Exception {
        // The digest of other text, so the md5 check fails: no installer, and the md5 error toast.
        Intent install = download(offer("version 2.0".getBytes(StandardCharsets.UTF_8), Crypto.digest("another"), false));
        assertNull(install);
        assertEquals(ResUtils.getString("m4399_download_error_md5"), ShadowToast.getTextOfLatestToast());
    }

    /** Version 2.0's apk: the installed apk (an empty zip) with the version as its comment. */
    private static byte[] version2() throws Exception {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(apk);
        // The comment is the only difference from the installed empty zip, so the patch carries a
        // real change.
        zip.setComment("version 2.0");
        zip.close();
        return apk.toByteArray();
    }

    @Test
    public void aPatchOfferIsDownloadedMergedIntoTheOfferedApkAndHandedToTheInstaller() throws Exception {
        byte[] apk = version2();
        String md5 = Crypto.digest(new String(apk, StandardCharsets.UTF_8));
        Intent install = download(offer(apk, md5, true));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The merged apk is named by the md5, and the patch stays next to it with ".patch" added.
        File merged = new File(game.getCacheDir(), "m4399_operate/upgrade_" + md5 + ".apk");
        assertTrue(new File(merged.getPath() + ".patch").exists());
        assertArrayEquals(apk, Files.readAllBytes(merged.toPath()));
    }

    @Test
    public void aPatchThatDoesNotFitTheInstalledApkEndsInTheMergeError() throws Exception {
        byte[] apk = version2();
        Dialog dialog = offer(apk, Crypto.digest(new String(apk, StandardCharsets.UTF_8)), true);
        // the installed apk changes after the check, so the patch made for it no longer fits
        Files.write(installed.toPath(), "another apk".getBytes(StandardCharsets.UTF_8));
        assertNull(download(dialog));
        assertEquals(ResUtils.getString("m4399_ope_upd_error_merge_xdelta3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoughtGameGoesOnAndReportsItsPlayTime() throws Exception {
        assertTrue(TestEnv.start(game));
        // Cleared after the start, so only a report that arrives from now on ends the wait.
        StartEndpoints.PLAYTIME.clear();
        // Plain sleeps with no looper work, up to 200 × 50 ms, about 10 s, so the report arrives
        // without the main looper.
        for (int i = 0; i < 200 && StartEndpoints.PLAYTIME.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Map<String, String> report = StartEndpoints.PLAYTIME.get(0);
        // The uid is the one AccountEndpoints gives StubGameBox.PLAYER.
        assertEquals(AccountEndpoints.uid(StubGameBox.PLAYER), report.get("uid"));
        assertEquals("6", report.get("duration"));
        assertEquals(game.getPackageName(), report.get("package"));
    }

    @Test
    public void theGateRefusesBeforeTheConfigHasLoaded() {
        AppConfigHolder.initAppContext(game, null);
        // An empty ConfigModel, as before the config has loaded.
        DeviceManager.getInstance().setConfig(new ConfigModel());
        final List<Result<Void>> results = new ArrayList<>();
        GameBoxLauncher.launch(game, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                results.add(result);
            }
        });
        // Read without idling the looper, so the callback has already run by the time launch
        // returns; no activity was started.
        assertFalse(results.get(0).isSuccess());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
