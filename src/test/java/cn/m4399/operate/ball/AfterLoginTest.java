/*
 * Robolectric tests drive a started game activity against a stub server and check what a signed-in
 * player gets: the floating ball's drag, snap, bin hiding and gyroscope return, the user center
 * and its JavaScript bridge, the complaint bubble, the review countdown, the VIP notice with
 * coupons, and the game box's download and routing. Before each test, setUp clears the user held
 * by the DeviceManager singleton, builds and sets up a plain Activity, and starts TestEnv on it.
 * Helpers find views in the shadow window manager, synthesize touches, and wait for dialogs by
 * playing the looper through TestEnv.playUntil. Server traffic is checked by counting calls to an
 * endpoint path before and after an action.
 */
package cn.m4399.operate.ball;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.TestEnv;
import cn.m4399.operate.account.popup.PopupHelper;
import cn.m4399.operate.comment.CommentDialog;
import cn.m4399.operate.comment.CommentManager;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.extension.index.InformationCenterDialog;
import cn.m4399.operate.extension.index.UserCenterDialog2;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ResUtils;
import stub.AccountEndpoints;
import stub.CenterEndpoints;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a signed-in player gets: the float ball, the user center and its bridge, the info center,
 * the review prompt, the VIP notice and coupons, and the game box's pages and download.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {
    /**
     * Kept beside the activity so a test can pause and resume the game, which is what unlocks the
     * ball's dragging.
     */
    private ActivityController<Activity> gameActivity;
    private Activity game;
    /**
     * The stub server from TestEnv; its calls(path) count is how the tests see that a request went
     * out.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // the hub outlives a test: the previous test's ball goes with its user
        DeviceManager.getInstance().clearUser();
        // Runs the activity through create, start and resume, so TestEnv.start gets a live
        // foreground activity.
        gameActivity = Robolectric.buildActivity(Activity.class).setup();
        game = gameActivity.get();
        server = TestEnv.server();
        // A failed start fails every test at setup, before any sign-in.
        assertTrue(TestEnv.start(game));
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance().clearUser();
    }

    /**
     * The ball's FabController as DeviceManager returns it from getVerifyManager; isShowing on it
     * is what the tests poll.
     */
    private FabController fab() {
        return DeviceManager.getInstance().getVerifyManager();
    }

    /**
     * The ball, the bin and the bubble are added to the window manager rather than to the
     * activity's view tree, so they are found in the views that Robolectric's shadow records.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
    }

    /**
     * Returns the first matching view in the order it was added, or null when none is attached; a
     * null here is how the tests show that the ball has gone.
     */
    private <T> T window(Class<T> type) {
        for (View view : windows()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** Signs in and plays the looper until the ball shows. */
    private FloatBallView signInWithBall(String name) throws Exception {
        TestEnv.signIn(name);
        // playUntil returns false if the ball never shows, so the assertion stops the test rather
        // than returning a null ball.
        assertTrue(TestEnv.playUntil(() -> fab().isShowing()));
        return window(FloatBallView.class);
    }

    private static void touch(View view, int action, long down, int x, int y) {
        // Every event of one gesture shares the down time, so the view treats them as one stream;
        // each event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up at the same point with no move, so the ball reads it as a click and not as a
     * drag.
     */
    private static void tap(View view, int x, int y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        touch(view, MotionEvent.ACTION_UP, down, x, y);
    }

    @SuppressWarnings("unchecked")
    private <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        // The simple class name is the failure message; passing Dialog.class accepts whichever
        // dialog is showing latest.
        assertTrue(type.getSimpleName(), TestEnv.playUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing()));
        // The cast is unchecked because ShadowDialog returns a plain Dialog; the poll above has
        // already checked the type.
        return (T) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String id) {
        // The view is looked up by resource name through ResUtils, so a name missing from the
        // layout ends in a null pointer here.
        dialog.findViewById(ResUtils.id(id)).performClick();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtils.id(id))).getText().toString();
    }

    @Test
    public void theBallAttachesOnSignInSnapsToAnEdgeAndGoesOnSignOut() throws Exception {
        FloatBallView ball = signInWithBall("ball");

        // dragged to the middle and let go, it slides to the nearer side, then half past it; the
        // bin that the drag showed goes
        dragToTheMiddle(ball);
        // Right after release the ball is still on screen, so the snap is animated rather than a
        // jump.
        assertTrue(ball.getPosX() > 0);
        assertEquals(View.GONE, window(TrashView.class).getVisibility());
        // Four seconds of clock let the slide end; the ball then sits half past the left edge, for
        // example a size of 100 gives posX -50. The left edge is chosen because release is 20 px
        // left of centre: on a 1080 px screen, 520 is nearer 0 than 1080.
        TestEnv.play(4000);
        assertEquals(-ball.getSize() / 2, ball.getPosX());

        // a touch that a modal dialog hands over locks the dragging until the game resumes
        fab().onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        dragToTheMiddle(ball);
        assertEquals(-ball.getSize() / 2, ball.getPosX());
        // Pausing and resuming the game activity clears the lock, so the next drag moves the ball
        // again.
        gameActivity.pause().resume();
        dragToTheMiddle(ball);
        assertTrue(ball.getPosX() > 0);

        DeviceManager.getInstance().clearUser();
        assertFalse(fab().isShowing());
        assertNull(window(FloatBallView.class));

        // a player in and out while the config had the ball off leaves nothing behind for the next
        ConfigModel config = DeviceManager.getInstance().getTokenManager();
        ConfigModel.Assist on = config.assist;
        // The Assist constructor is private, so it is reached by reflection; built from two empty
        // JSON objects, it turns the ball off.
        Constructor<ConfigModel.Assist> assist = ConfigModel.Assist.class.getDeclaredConstructor(JSONObject.class, JSONObject.class, String.class);
        assist.setAccessible(true);
        config.assist = assist.newInstance(new JSONObject(), new JSONObject(), "assist");
        // Signs in without waiting for a ball, since none should come with assist off.
        TestEnv.signIn("noball");
        DeviceManager.getInstance().clearUser();
        config.assist = on;
        // After the original assist is restored, the next player must still get a ball, so no
        // state from the ball-less session may linger.
        signInWithBall("ball");
    }

    private static void dragToTheMiddle(FloatBallView ball) {
        long down = SystemClock.uptimeMillis();
        // Down on the ball's centre, then move and up at 20 px left of the screen's middle, all in
        // one gesture.
        touch(ball, MotionEvent.ACTION_DOWN, down, ball.getPosX() + ball.getSize() / 2, ball.getPosY() + ball.getSize() / 2);
        touch(ball, MotionEvent.ACTION_MOVE, down, ball.getScreenWidth() / 2 - 20, ball.getScreenHeight() / 2);
        touch(ball, MotionEvent.ACTION_UP, down, ball.getScreenWidth() / 2 - 20, ball.getScreenHeight() / 2);
    }

    @Test
    public void theBallDroppedOnTheBinHidesAfterAskingAndAFlipOfThePhoneBringsItBack() throws Exception {
        // The gyroscope is added to the shadow SensorManager before sign-in; the flip that brings
        // the ball back is sent through it.
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        FloatBallView ball = signInWithBall("hider");

        int x = ball.getPosX() + ball.getSize() / 2;
        int y = ball.getPosY() + ball.getSize() / 2;
        long down = SystemClock.uptimeMillis();
        touch(ball, MotionEvent.ACTION_DOWN, down, x, y);
        // A first 40 px move starts the drag and shows the bin; 100 ms of play lets the bin be
        // laid out, so its height can be read.
        touch(ball, MotionEvent.ACTION_MOVE, down, x + 40, y);
        TestEnv.play(100);
        // onto the middle of the bin, which TrashView places 23 dp above the bottom and checks 30 dp off
        TrashView bin = window(TrashView.class);
        int offset = ResUtils.dpToPx(30);
        // Each axis moves by the gap from the ball's position to the bin's centre, less the 30 dp
        // check offset. For example, with width 1080, posX 0, size 100 and an offset of 90 px, x
        // becomes 50 + 40 + 540 - 90 = 540.
        x += 40 + ball.getScreenWidth() / 2 - offset - ball.getPosX();
        y += ball.getScreenHeight() - ResUtils.dpToPx(23) - bin.getHeight() / 2 - offset - ball.getPosY();
        touch(ball, MotionEvent.ACTION_MOVE, down, x, y);
        // Hovering is checked before release, since release over the bin is what asks before
        // hiding.
        assertTrue(bin.isHovering());
        touch(ball, MotionEvent.ACTION_UP, down, x, y);
        Dialog hint = awaitDialog(HideHintDialog.class);
        // The positive button confirms the hiding, so the ball is gone before the flip.
        click(hint, "m4399_id_tv_positive");
        assertFalse(fab().isShowing());

        // past 48 degrees, then past 145 within the second
        TestEnv.play(200);
        // ten days since the phone started: the sensor's nanoseconds are past a float's precision
        long start = 10 * 86400 * 1000000000L;
        // Each pair is milliseconds after start and the x rotation rate: 0 at 0 ms, then 10 at 100
        // ms and at 300 ms. The timestamps are start plus milliseconds times 1,000,000, on a start
        // of 864,000,000,000,000 ns.
        for (long[] sample : new long[][]{{0, 0}, {100, 10}, {300, 10}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[]{sample[1], 0, 0}).setTimestamp(start + sample[0] * 1000000L).build());
        }
        assertTrue(TestEnv.playUntil(() -> fab().isShowing()));
    }

    /** Opens the user center with a tap on the ball; the dialog and its bridge. */
    private UserCenterJsInterface openUserCenter(String name) throws Exception {
        FloatBallView ball = signInWithBall(name);
        // A tap on the ball's centre opens UserCenterDialog2.
        tap(ball, ball.getPosX() + ball.getSize() / 2, ball.getPosY() + ball.getSize() / 2);
        UserCenterDialog2 center = awaitDialog(UserCenterDialog2.class);
        WebView page = (WebView) center.findViewById(ResUtils.id("m4399_native_webview"));
        // The bridge is the object the page registered under the name opeNativeApi, taken from the
        // shadow WebView.
        return (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
    }

    /** Calls the bridge as the page does, on a thread of its own. */
    private static void fromPage(Callable<?> call) throws Exception {
        // The one-slot array carries an exception out of the lambda; after join it is rethrown on
        // the test thread, so a failing bridge call fails the test.
        final Exception[] failure = new Exception[1];
        Thread page = new Thread(() -> {
            try {
                call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        page.start();
        page.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Test
    public void aTapOpensTheUserCenterWhoseBridgeAnswersThePage() throws Exception {
        UserCenterJsInterface bridge = openUserCenter("center");
        // The latest dialog is still the center that openUserCenter waited for.
        UserCenterDialog2 center = (UserCenterDialog2) ShadowDialog.getLatestDialog();
        // The ball hides while the user center is open and comes back when it is cancelled.
        assertFalse(fab().isShowing());

        String uid = AccountEndpoints.uid("center");
        JSONObject user = new JSONObject(bridge.user());
        assertEquals(uid, user.getString("uid"));
        // The stub server answers the state as "state-" plus the uid, and the bridge passes it on.
        assertEquals("state-" + uid, user.getString("state"));
        assertEquals(DeviceManager.getInstance().getTokenManager().gamebox.boxId, new JSONObject(bridge.game()).getInt("boxId"));
        // installed is false because no game-box package has been added to the package manager
        // yet.
        assertFalse(new JSONObject(bridge.gameBox()).getBoolean("installed"));
        // sync returns its argument unchanged.
        assertEquals("{\"c1\":2}", bridge.sync("{\"c1\":2}"));

        // an action from the page opens its popup on the main thread
        fromPage(() -> {
            bridge.performAction("{\"action_type\":\"popup\",\"action_args\":{\"title\":\"提示\",\"prompt\":\"去看看\"}}");
            return null;
        });
        // The popup is awaited only after the page thread has joined, and it shows as the looper
        // plays, so it was posted to the main thread.
        awaitDialog(ConfirmDialog.class).dismiss();

        center.cancel();
        assertTrue(TestEnv.playUntil(() -> fab().isShowing()));
    }

    @Test
    public void theBridgeHandsTheAccountPagesOnOnTheMainThread() throws Exception {
        UserCenterJsInterface bridge = openUserCenter("account");

        // the bind-phone page checks the session first; the signed-in one keeps it open
        final int sessions = server.calls("/openapiv2/oauth.html");
        fromPage(() -> {
            bridge.bindPhoneClick("https://www.publisher.example/bind.html", "绑定手机", true);
            return null;
        });
        BindPhoneDialog bind = awaitDialog(BindPhoneDialog.class);
        assertTrue(TestEnv.playUntil(() -> server.calls("/openapiv2/oauth.html") > sessions));
        // After the check, a further 200 ms gives the dialog time to close if the session had
        // failed; a signed-in player keeps it open.
        TestEnv.play(200);
        assertTrue(bind.isShowing());
        bind.dismiss();

        // with the game box there, switching goes to the login, from the main thread
        installGameBox("7.0.0.0");
        final int labels = server.calls("/openapiv2/label-index.html");
        fromPage(() -> {
            bridge.switchAccount();
            return null;
        });
        // While the test thread sleeps 300 ms the looper does not play, so an unchanged count
        // shows that switchAccount posted its work to the main thread instead of calling the
        // server on the page thread.
        Thread.sleep(300);
        assertEquals(labels, server.calls("/openapiv2/label-index.html"));
        assertTrue(TestEnv.playUntil(() -> server.calls("/openapiv2/label-index.html") > labels));

        fromPage(() -> {
            bridge.logoutClick();
            return null;
        });
        // Logging out asks first; the positive button signs the player out.
        click(awaitDialog(ConfirmDialog.class), "m4399_id_tv_positive");
        assertFalse(DeviceManager.getInstance().isLoggedIn());
    }

    @Test
    public void theComplaintBubbleOpensTheInfoCenter() throws Exception {
        signInWithBall("messages");
        // the close hint of a first ball shows first; then the newest answer to a complaint
        final String prompt = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_msg_prompt"));
        assertTrue(TestEnv.playUntil(() -> {
            BallPopOverlay bubble = window(BallPopOverlay.class);
            return bubble != null && bubble.model != null && prompt.equals(bubble.model.content);
        }));
        BallPopOverlay bubble = window(BallPopOverlay.class);
        // Measuring, laying out and drawing the bubble off-screen leaves lookRect as it stands
        // after a draw. The field is private in BallPopView, which the bubble is an instance of,
        // so it is read by reflection.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
        bubble.layout(0, 0, bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
        bubble.draw(new Canvas(Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888)));
        Field look = BallPopView.class.getDeclaredField("lookRect");
        look.setAccessible(true);
        Rect link = (Rect) look.get(bubble);
        // A single ACTION_DOWN at the centre of the link rectangle is enough to open the info
        // center.
        touch(bubble, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), link.centerX(), link.centerY());

        InformationCenterDialog center = awaitDialog(InformationCenterDialog.class);
        WebView page = (WebView) center.findViewById(ResUtils.id("m4399_native_webview"));
        assertTrue(TestEnv.playUntil(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The info center loads the complaint list page.
        assertEquals("https://www.publisher.example/game/demo/complaintList.html", shadowOf(page).getLastLoadedUrl());
        // The answer is marked as acknowledged under "reply-" plus the uid, so the same bubble
        // does not come back.
        assertTrue(new FloatBallPrefs().isNewMsgAcked("reply-" + AccountEndpoints.uid("messages")));
    }

    /** The game box as installed: its package, of this version, and its router page. */
    private static void installGameBox(String version) {
        // Only the package name and version are set; the version is what the launcher sees.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        // The router activity gets the router action and the default category, so an implicit
        // intent for that action resolves to the box.
        ComponentName router = new ComponentName(box.packageName, box.packageName + ".RouterActivity");
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(router);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(router, filter);
    }

    @Test
    public void theReviewPromptShowsAfterTheCountdownUnlessTheUserHasCommented() throws Exception {
        TestEnv.signIn("commented");
        // A uid added to COMMENTED makes the stub's comment check report that this player has
        // commented.
        CenterEndpoints.COMMENTED.add(AccountEndpoints.uid("commented"));
        int configs = server.calls("/openapiv2/comment.html");
        DeviceManager.getInstance().reporter.startCheck();
        final int checks = server.calls("/openapiv2/comment-check.html");
        assertTrue(TestEnv.playUntil(() -> server.calls("/openapiv2/comment-check.html") > checks));
        TestEnv.play(1000);
        // After the check, a further second with no new comment.html call shows that a player who
        // has commented gets no prompt config.
        assertEquals(configs, server.calls("/openapiv2/comment.html"));

        TestEnv.signIn("reviewer");
        DeviceManager.getInstance().reporter.startCheck();
        // A player who has not commented gets the config fetched.
        assertTrue(TestEnv.playUntil(() -> server.calls("/openapiv2/comment.html") > configs));
        // the minute counts from the config's answer, when the countdown starts
        Field countdown = CommentManager.class.getDeclaredField("timer");
        countdown.setAccessible(true);
        // The timer field is set only once the config answer has started the countdown, so the 61
        // seconds are played only from then.
        assertTrue(TestEnv.playUntil(() -> countdown.get(DeviceManager.getInstance().reporter) != null));
        TestEnv.play(61000);
        CommentDialog prompt = awaitDialog(CommentDialog.class);
        assertEquals("喜欢游戏demo吗？来评价一下吧", text(prompt, "m4399_ope_id_atv_message"));

        // to the game box, where the player comments: the prompt closes with thanks, no use of "later" counted
        installGameBox("7.0.0.0");
        // With the box installed, the top button starts OperateActivity, which hands the player on
        // to the box.
        click(prompt, "m4399_ope_id_btn_top");
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        // The host is built from the started intent so that its own start for result can be read.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        // The host activity does not replace the game as the current activity in DeviceManager.
        assertSame(game, DeviceManager.getInstance().getActivity());
        ShadowActivity.IntentForResult box = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("gamedetail/activity", box.intent.getStringExtra("routerUrl"));
        // The stub marks the reviewer as commented before the result comes back, so the recheck
        // after RESULT_OK finds the comment.
        CenterEndpoints.COMMENTED.add(AccountEndpoints.uid("reviewer"));
        shadowOf(host).receiveResult(box.intent, Activity.RESULT_OK, null);
        assertTrue(TestEnv.playUntil(() -> !prompt.isShowing()));
        assertEquals("感谢你的评价", ShadowToast.getTextOfLatestToast());
        // The "later" count preference stays empty, since the prompt was closed by commenting.
        assertEquals("", Preferences.getString("key_comment_experience_again_times", ""));
    }

    /**
     * One coupon as the stub returns it; only id and money differ between coupons.
     */
    private static JSONObject coupon(String id, String money) throws Exception {
        return new JSONObject().put("id", id).put("money", money).put("title", "VIP专享").put("desc", "满50元可用");
    }

    @Test
    public void theVipNoticeLeadsToTheServersCouponsShownOnce() throws Exception {
        TestEnv.signIn("vip");
        String uid = AccountEndpoints.uid("vip");
        // Two coupons are queued on the stub for this uid, so the dialog pager should have two
        // pages.
        CenterEndpoints.COUPONS.put(uid, new JSONArray().put(coupon("c1", "5元")).put(coupon("c2", "10元")));

        // PopupHelper shows the VIP upgrade notice to the signed-in player.
        PopupHelper.getInstance().show();
        Dialog notice = awaitDialog(Dialog.class);
        assertEquals("恭喜升级VIP", text(notice, "m4399_ope_vip_upgrade_dialog_tv_title"));
        final int reads = server.calls("/openapiv2/boxVip-read.html");
        // The get button opens the benefits page first; the coupon dialog follows once the server
        // answers.
        click(notice, "m4399_ope_id_btn_vip_upgrade_get");
        // the benefits page opens as a panel of the user center, dimmed; the coupons come over it
        final Dialog benefits = ShadowDialog.getLatestDialog();
        assertTrue(benefits instanceof ViceDialog);
        assertTrue((benefits.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        // The poll waits until a different dialog from the benefits panel is on top and showing.
        assertTrue(TestEnv.playUntil(() -> ShadowDialog.getLatestDialog() != benefits && ShadowDialog.getLatestDialog().isShowing()));
        Dialog coupons = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) coupons.findViewById(ResUtils.id("m4399_ope_vip_coupon_new_viewPager"));
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 of the pager is the second coupon, so it shows its money, 10元.
        assertEquals("10元", ((TextView) ((View) pager.getAdapter().instantiateItem(pager, 1))
                .findViewById(ResUtils.id("m4399_ope_vip_coupon_item_tv_money"))).getText().toString());

        // received: the dialog closes; the server was told which coupons were shown, and has no others
        click(coupons, "m4399_ope_id_btn_coupon_cancel");
        assertFalse(coupons.isShowing());
        // Closing the dialog reports to boxVip-read, which tells the server that the coupons were
        // shown.
        assertTrue(TestEnv.playUntil(() -> server.calls("/openapiv2/boxVip-read.html") > reads));
        final int asked = server.calls("/openapiv2/gbcoupon-vipNew.html");
        PopupHelper.getInstance().show();
        // A second show asks the server for coupons again, but the 500 ms after the answer bring
        // no new dialog, since the server has no others.
        assertTrue(TestEnv.playUntil(() -> server.calls("/openapiv2/gbcoupon-vipNew.html") > asked));
        TestEnv.play(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aGameBoxPageWithoutTheBoxOffersItsDownloadAndStartsIt() throws Exception {
        TestEnv.signIn("links");
        // With no box installed, the jump-to-circle action asks to download it instead.
        ActionDispatcher.dispatchAction(game, null, "jump-to-circle");
        Dialog prompt = awaitDialog(Dialog.class);
        assertEquals("下载游戏盒，进入游戏论坛", text(prompt, "m4399_ope_box_download_dialog_content"));
        click(prompt, "m4399_id_tv_positive");
        DownloadManager manager = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Exactly one download is queued, for the stub's box APK address.
        assertEquals(1, downloads.getRequestCount());
        Cursor request = manager.query(new DownloadManager.Query());
        assertTrue(request.moveToFirst());
        assertEquals(CenterEndpoints.BOX_APK, request.getString(request.getColumnIndex(DownloadManager.COLUMN_URI)));

        // the running download is not offered again
        new GameBoxLauncher().toStrategy().show3(game);
        assertTrue(TestEnv.playUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(ResUtils.getString(ResUtils.stringId("m4399_download_toast_running")), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());

        // with the box, the page opens in it
        installGameBox("7.0.0.0");
        // With the box installed, the coupon page is opened in it, with the router URL and the
        // coupon id as extras.
        new GameBoxLauncher().toCoupon("c9").show3(game);
        TestEnv.play(100);
        Intent coupon = shadowOf(game).getNextStartedActivity();
        assertEquals("coupon/center", coupon.getStringExtra("routerUrl"));
        assertEquals("c9", coupon.getStringExtra("coupon_id"));
    }

    @Test
    public void linksCopyTheTextAfterThePrefixAndOpenServiceWithTheMarkerJoinedToTheQuery() throws Exception {
        TestEnv.signIn("service");
        // Only the first "copy:" is taken as the prefix; the rest, including the second "copy:",
        // is what goes to the clipboard.
        ActionDispatcher.dispatchAction(game, null, "copy:ID copy:42");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ID copy:42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String service = "https://www.publisher.example/service.html?title=在线客服";
        // The service page opens through AbsActivity with CustomerServiceFragment54 as its entry
        // fragment.
        new CustomerServiceLauncher().openCustomerService(game, service, new JSONObject().put("orientation", "portrait"));
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(CustomerServiceFragment54.class.getName(), page.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        Bundle arguments = page.getBundleExtra(AbsActivity.KEY_FRAGMENT_ARGUMENTS);
        assertEquals(service, arguments.getString("HtmlFragment.KEY_ENTRY_URL"));
        // The title comes from the URL's title query parameter, while the URL itself is passed on
        // as it was given.
        assertEquals("在线客服", arguments.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
    }
}
