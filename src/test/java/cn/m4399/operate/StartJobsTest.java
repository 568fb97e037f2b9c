package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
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
    private Thread.UncaughtExceptionHandler systemHandler;

    @Before
    public void setUp() {
        TestEnv.server();
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        StartEndpoints.noUpgrade();
    }

    @Test
    public void theStartCapturesCrashesAndUploadsTheLastRunsCrash() throws Exception {
        AppConfigHolder.initAppContext(game, null);
        File dir = new File(AppContext.getOptions().getRootDir(), "crash");
        assertTrue(dir.mkdirs());
        File left = new File(dir, "1000.crash");
        Files.write(left.toPath(), "error_msg=java.lang.IllegalStateException: 100% full\n\tat cn.m4399.operate.X"
                .getBytes(StandardCharsets.UTF_8));
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });

        assertTrue(TestEnv.start(game));
        for (int i = 0; i < 100 && left.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse("the crash of the last run is uploaded, then deleted", left.exists());

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        String text = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("app_game_key=demo\n"));
        assertTrue(text.contains("error_msg=java.lang.RuntimeException: boom"));
        assertEquals(Collections.<Throwable>singletonList(crash), passedOn);
    }

    /** The start finds the offer, whose dialog downloads the apk on a tap; returns the installer's intent. */
    private Intent upgrade(byte[] apk, String md5) throws Exception {
        File installed = new File(game.getFilesDir(), "base.apk");
        new ZipOutputStream(new FileOutputStream(installed)).close();
        game.getApplication().getApplicationInfo().sourceDir = installed.getPath();
        StartEndpoints.offerUpgrade("2.0", apk, md5);
        assertTrue(TestEnv.start(game));
        Dialog dialog = TestEnv.awaitDialog();
        dialog.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(game.getApplication()).getNextStartedActivity();
            if (next != null || ShadowToast.getTextOfLatestToast() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void anUpgradeOfferIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "version 2.0".getBytes(StandardCharsets.UTF_8);
        Intent install = upgrade(apk, Crypto.digest(new String(apk, StandardCharsets.UTF_8)));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File[] downloads = new File(game.getCacheDir(), "m4399_operate").listFiles();
        assertEquals(1, downloads.length);
        assertArrayEquals(apk, Files.readAllBytes(downloads[0].toPath()));
    }

    @Test
    public void anApkWithAnotherMd5IsNotInstalled() throws Exception {
        Intent install = upgrade("version 2.0".getBytes(StandardCharsets.UTF_8), Crypto.digest("another"));
        assertNull(install);
        assertEquals(ResUtils.getString("m4399_download_error_md5"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoughtGameGoesOnAndReportsItsPlayTime() throws Exception {
        assertTrue(TestEnv.start(game));
        StartEndpoints.PLAYTIME.clear();
        for (int i = 0; i < 200 && StartEndpoints.PLAYTIME.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Map<String, String> report = StartEndpoints.PLAYTIME.get(0);
        assertEquals(AccountEndpoints.uid(StubGameBox.PLAYER), report.get("uid"));
        assertEquals("6", report.get("duration"));
        assertEquals(game.getPackageName(), report.get("package"));
    }

    @Test
    public void theGateRefusesBeforeTheConfigHasLoaded() {
        AppConfigHolder.initAppContext(game, null);
        DeviceManager.getInstance().setConfig(new ConfigModel());
        final List<Result<Void>> results = new ArrayList<>();
        GameBoxLauncher.launch(game, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                results.add(result);
            }
        });
        assertFalse(results.get(0).isSuccess());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
