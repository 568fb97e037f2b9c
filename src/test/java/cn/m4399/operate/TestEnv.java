package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.util.AppContext;
import stub.AccountEndpoints;
import stub.StubServer;

/**
 * Starts the stand-in server once per JVM and what the SDK needs before a network call.
 */
public class TestEnv {
    public static StubServer server() {
        return StubServer.start();
    }

    /** The stand-in server, the app context and the request queue, as the SDK's start sets them. */
    public static StubServer network() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(new AppContext.AnimationConfig(app));
        NetworkManager.init(app);
        return server();
    }

    /** Starts the SDK for the game "demo" through the front, as the game does; true once the config came. */
    public static boolean start(Activity game) throws Exception {
        return start(game, "demo");
    }

    /** Starts the SDK for the game, on a device the servers have not seen yet. */
    public static boolean start(Activity game, String gameKey) throws Exception {
        server();
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        AppConfigHolder.getInstance().init(game, new OperateConfig.Builder(game).setGameKey(gameKey).build(),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean success, int code, String msg) {
                        ok[0] = success;
                        done.countDown();
                    }
                });
        boolean started = await(done) && ok[0];
        // a device the servers have not seen: each test starts on its own
        DeviceManager.getInstance().setUdid(UUID.randomUUID().toString());
        return started;
    }

    /**
     * Puts the user that the stand-in's sign-in gives for this name into the hub, as the login
     * chain's save does before the activation gate.
     */
    public static UserModel signIn(String name) throws Exception {
        UserModel user = new UserModel();
        user.parse(AccountEndpoints.user(name));
        DeviceManager.getInstance().setUser(user);
        return user;
    }

    /** Runs the main looper until the latch opens; false after about ten seconds. */
    public static boolean await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (latch.await(50, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until a dialog shows, and returns it; null after about ten seconds. */
    public static Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
