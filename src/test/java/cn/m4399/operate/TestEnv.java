/*
 * Helpers shared by the SDK tests: they start StubServer and the SDK through the front, answer the
 * paid-game gate, sign a user in, and drive Robolectric's main looper with a moving clock. Every
 * driver builds on frame, which runs the tasks already due, at most 100, and then moves the clock
 * 16 ms. idle, play, playUntil, await, awaitDialog and gate differ only in when they stop and how
 * long they may take. gate also calls openGate each round, so a start whose gate page appears
 * midway still completes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.util.AppContext;
import stub.AccountEndpoints;
import stub.StubGameBox;
import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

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
        // Sets up the app context and request queue first, for tests that call the network without
        // going through a start.
        AppContext.init(new AppContext.AnimationConfig(app));
        NetworkManager.init(app);
        return server();
    }

    /**
     * Starts the SDK for the game "demo" through the front, as the game does, with the game marked
     * bought on the game box stand-in (the test's own call); true once the config came and the
     * paid-game gate let the game on.
     */
    public static boolean start(Activity game) throws Exception {
        return start(game, "demo");
    }

    /** Starts the SDK for the game, on a device the servers have not seen yet. */
    public static boolean start(Activity game, String gameKey) throws Exception {
        server();
        // Marked before init, so the gate's purchase check finds the game bought.
        StubGameBox.markBought(game.getPackageName());
        // The array and latch let the anonymous listener hand its result back to this thread.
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
        // True only when the latch opened within gate's bound and the start reported success.
        boolean started = gate(game, done) && ok[0];
        // a device the servers have not seen, without the game box that answered the purchase
        // check: each test starts on its own and installs the box where its job needs it
        DeviceManager.getInstance().setUdid(UUID.randomUUID().toString());
        // Both done only after the gate, so the start itself ran with the earlier udid and with
        // the box installed.
        shadowOf(game.getPackageManager()).removePackage(StubGameBox.PACKAGE);
        return started;
    }

    /**
     * Runs the main looper until the latch opens (false after about ten seconds), playing the host
     * of the paid-game gate on the way ({@link #openGate}); once the gate's page is open, the clock
     * moves on for its animation.
     */
    public static boolean gate(Activity game, CountDownLatch done) throws InterruptedException {
        boolean opened = false;
        // 200 rounds with a 50 ms wait each, about ten seconds of real time on top of the idling.
        for (int i = 0; i < 200; i++) {
            if (opened) {
                // Only after the page has opened does each round add 100 ms on top of the 16 ms
                // steps of idle's frames.
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            }
            idle();
            // |= keeps the flag once it is set; later calls return false unless another gate page
            // is started, since the first was taken off the queue.
            opened |= openGate(game);
            if (done.await(50, TimeUnit.MILLISECONDS)) {
                // One more idle, so tasks posted together with the result run before the caller
                // looks.
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * The host's part of the paid-game gate, once the start has opened the gate's page over the
     * game: the game box stand-in is installed, the page created and its purchase check answered by
     * the stand-in. False while no page was opened.
     */
    public static boolean openGate(Activity game) {
        Intent next = shadowOf(game).peekNextStartedActivity();
        // Only an OperateActivity intent counts as the gate's page; anything else stays queued.
        if (next == null || next.getComponent() == null
                || !OperateActivity.class.getName().equals(next.getComponent().getClassName())) {
            return false;
        }
        // Installed before the page is created, so its purchase check can find the box.
        shadowOf(game.getPackageManager()).installPackage(StubGameBox.packageInfo());
        // getNextStartedActivity takes the intent off the queue, so the next round's peek no
        // longer sees it.
        Activity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        ShadowActivity.IntentForResult check = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).getNextStartedActivity(); // the same request, handled
        // The check is answered with RESULT_OK and the data StubGameBox.answer builds for that
        // request.
        shadowOf(page).receiveResult(check.intent, Activity.RESULT_OK, StubGameBox.answer(check.intent));
        return true;
    }

    /**
     * Puts the user that the stand-in's sign-in gives for this name into the hub, as the login
     * chain's save does before the activation gate.
     */
    public static UserModel signIn(String name) throws Exception {
        UserModel user = new UserModel();
        // Parsed from the same response the sign-in endpoint sends for that name.
        user.parse(AccountEndpoints.user(name));
        DeviceManager.getInstance().setUser(user);
        return user;
    }

    /**
     * Signs the name in as the login chain hands the user on past the activation gate: into the
     * hub, and to the game through the front.
     */
    public static UserModel deliver(String name) throws Exception {
        UserModel user = signIn(name);
        AppConfigHolder.getInstance().setDeliveredUser(user);
        return user;
    }

    /**
     * Runs what the main looper holds, a frame at a time ({@link #play}), until nothing is due: an
     * animation that re-posts itself (the float ball's snap) ends as the clock moves on.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 500 frames, 8 s of clock; a task that re-posts itself would otherwise keep the
        // looper busy for ever.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            frame();
        }
    }

    /** Runs the main looper until the latch opens; false after about ten seconds. */
    public static boolean await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            // 200 rounds, each waiting up to 50 ms of real time.
            if (latch.await(50, TimeUnit.MILLISECONDS)) {
                idle();
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until a dialog shows, and returns it; null after about ten seconds. */
    public static Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog does not count; the latest one must still be showing.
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
        // The end is fixed once: play(100) starting at t runs frames at t, t+16 … t+96, seven in
        // all, leaving the clock at t+112.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            frame();
        }
    }

    /** Plays the main looper until the condition holds; false after about ten seconds. */
    public static boolean playUntil(Callable<Boolean> condition) throws Exception {
        // Up to 2000 frames with 5 ms sleeps, about 32 s of clock; the condition is tested after
        // each frame, so at least one frame always runs.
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
        // The marker goes behind what is already queued, so a task that one of those posts during
        // this frame lands after the marker and waits for the next frame.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ended[0] = true;
            }
        });
        // bounded: a task behind a view's sync barrier waits for the traversal of a later frame
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !ended[0]; i++) {
            main.runOneTask();
        }
        // The clock moves after the tasks have run, so delayed tasks come due over later frames.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
    }
}
