package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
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
        server();
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        AppConfigHolder.getInstance().init(game, new OperateConfig.Builder(game).setGameKey("demo").build(),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean success, int code, String msg) {
                        ok[0] = success;
                        done.countDown();
                    }
                });
        return await(done) && ok[0];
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

    /**
     * Runs the main looper as a device's would for this span of its clock, a frame (16 ms) at a
     * time: a frame runs the tasks due when it began, a task posted during it waits for the next.
     * A task that posts itself again at once (the float ball's slide to the edge) so runs once a
     * frame, where idleMainLooper, with the clock standing, would run it for ever.
     */
    public static void play(long millis) {
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            frame();
        }
    }

    /** Plays the main looper until the condition holds; false after about ten seconds. */
    public static boolean playUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            frame();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    private static void frame() {
        final boolean[] ended = new boolean[1];
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ended[0] = true;
            }
        });
        // bounded: a task behind a view's sync barrier waits for the traversal of a later frame
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !ended[0]; i++) {
            main.runOneTask();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
    }
}
