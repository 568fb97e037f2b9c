/*
 * Tests the SDK's jobs that follow a login, inside Robolectric, against the server from TestEnv.
 * Each test signs a user in through TestEnv. Where a job reads the login chain's state,
 * loginPendingAtTheGate() and loginDelivered() set that state on the LoginManager singleton by
 * reflection. Results coming back on other threads are handed to the test through one-element
 * arrays and CountDownLatch, or polled with TestEnv.playUntil. authenticate() and post() play a
 * web page's part by posting its form straight to the address it was opened at.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.FaceVerifyQuery;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.TestEnv;
import cn.m4399.operate.User;
import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.faceverify.FaceVerifyStatusDialog;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import stub.AntiEndpoints;
import stub.VerifyEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs after a login, tried from behind the activation gate: the signed-in user is put into
 * the hub as the login chain leaves it, and each job starts as its caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TestEnv.start(game));
        // the game is the running task (the float ball reads it when an anti-addiction dialog opens)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The task's top activity names the game's own class, so the float ball finds the game
        // when an anti-addiction dialog opens.
        task.topActivity = new ComponentName(game, game.getClass());
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Reset for each test, so the server sends no popup unless a test sets a code, as the 202
        // test does.
        AntiEndpoints.popups = 0;
    }

    @Test
    public void theLoginHeartbeatLetsTheUserThroughAndTheCountingStarts() throws Exception {
        UserModel user = TestEnv.signIn("anti-login");
        // The callback fills the array and counts the latch down, so the test thread waits for it
        // and then reads it.
        final Result<?>[] answer = new Result<?>[1];
        final CountDownLatch done = new CountDownLatch(1);
        DeviceManager.getInstance().getAntiCheat().loadUser(user, new Callback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                answer[0] = result;
                done.countDown();
            }
        });
        assertTrue(TestEnv.await(done));
        // Code 200 lets the user through, and the PopupConfig2 carries the token later beats must
        // send.
        assertEquals(200, answer[0].getCode());
        String token = ((PopupConfig2) answer[0].getData()).token;
        int beats = AntiEndpoints.BEATS.size();
        // a minute on, a beat of the session reports the time counted
        TestEnv.play(65000);
        // A final copy of the count, for the anonymous Callable to read.
        final int before = beats;
        assertTrue(TestEnv.playUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AntiEndpoints.BEATS.size() > before;
            }
        }));
        // The first beat sent after the clock was moved on.
        Map<String, String> beat = AntiEndpoints.BEATS.get(beats);
        assertEquals(token, beat.get("token"));
        assertEquals("61", beat.get("duration"));
    }

    @Test
    public void anOfflinePopupOfAnotherTypeLeavesTheOtherPopupsRead() throws Exception {
        PopupConfig2 config = new PopupConfig2();
        // An offline entry of type 2 sits next to an other_popups map. The parsed config must keep
        // the "notice" key.
        config.parse(new JSONObject().put("offline", new JSONObject().put("type", 2))
                .put("other_popups", new JSONObject().put("notice", new JSONObject().put("type", 1))));
        assertTrue(config.otherPopups.containsKey("notice"));
    }

    @Test
    public void aBeatSentWhileTheLoginWaitsLeavesTheLoginItsAnswer() throws Exception {
        UserModel user = TestEnv.signIn("anti-beat");
        final int[] code = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        DeviceManager.getInstance().getAntiCheat().loadUser(user, new Callback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                code[0] = result.getCode();
                done.countDown();
            }
        });
        // meanwhile a page closes: the counting restarts with a beat at once
        DeviceManager.getInstance().getAntiCheat().resume();
        assertTrue(TestEnv.await(done));
        assertEquals(200, code[0]);
    }

    @Test
    public void a202PopupShowsAndItsExitActionSignsThePlayerOut() throws Exception {
        // The server answers the load with code 202, which carries a popup.
        AntiEndpoints.popups = 202;
        // null until the listener runs, so FALSE below shows that it was called with valid false.
        final Boolean[] told = new Boolean[1];
        AppConfigHolder.getInstance().setUserListener(new AppConfigHolder.UserListener() {
            @Override
            public void onUserChanged(boolean valid, User user) {
                told[0] = valid;
            }
        });
        UserModel user = TestEnv.signIn("anti-popup");
        final CountDownLatch done = new CountDownLatch(1);
        DeviceManager.getInstance().getAntiCheat().loadUser(user, new Callback<PopupConfig2>() {
            @Override
            public void onResult(Result<PopupConfig2> result) {
                assertEquals(202, result.getCode());
                done.countDown();
            }
        });
        assertTrue(TestEnv.await(done));
        Dialog notice = awaitDialog(AntiAddictionDialog.class);
        TextView exit = notice.findViewById(ResUtils.id("m4399_id_tv_negative"));
        assertEquals("退出游戏", exit.getText().toString());

        exit.performClick();
        // The listener has run by the time the click returns.
        assertEquals(Boolean.FALSE, told[0]);
        // the notice closes and the counting stops
        int beats = AntiEndpoints.BEATS.size();
        TestEnv.play(65000);
        Thread.sleep(500);
        TestEnv.idle();
        assertFalse(notice.isShowing());
        // After 65 seconds played, no new beat is counted and the notice is closed.
        assertEquals(beats, AntiEndpoints.BEATS.size());
    }

    @Test
    public void theRealNameFormRefusesAMalformedIdAndAcceptsAnAdults() throws Exception {
        final UserModel user = TestEnv.signIn("anti-realname");
        // The real-name form is shown while the chain holds the game's activity, as it does before
        // the gate.
        loginPendingAtTheGate();
        RealNameEntry.show(game);
        final Dialog form = awaitDialog(RealNameDialog.class);
        EditText name = form.findViewById(ResUtils.id("m4399_ope_id_edt_name"));
        final EditText id = form.findViewById(ResUtils.id("m4399_ope_id_edt_identify"));
        View commit = form.findViewById(ResUtils.id("m4399_ope_id_tv_commit"));
        final TextView warning = form.findViewById(ResUtils.id("m4399_ope_id_atv_warn_tip"));

        // its help link opens a page whose bridge gives the game's own version
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "3.2.1";
        // The game's version name was set just above. The link opens its page as a started
        // activity.
        form.findViewById(ResUtils.id("m4399_ope_id_atv_link")).performClick();
        assertTrue(TestEnv.playUntil(() -> shadowOf(game).peekNextStartedActivity() != null));
        ActivityController<OperateActivity> help = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The help page's WebView carries a bridge named "clientNegotiation". Its getClient answer
        // is read by reflection as JSON.
        Object negotiation = shadowOf(find(help.get().getWindow().getDecorView(), WebView.class)).getJavascriptInterface("clientNegotiation");
        Method getClient = negotiation.getClass().getMethod("getClient");
        getClient.setAccessible(true);
        assertEquals("3.2.1", new JSONObject((String) getClient.invoke(negotiation)).getString("appVersion"));
        // The help page is taken down before the form is used.
        help.pause().stop().destroy();

        name.setText("张三");
        // This number is refused, and the warning line shows the format error while the form stays
        // open.
        id.setText("110105199003071238");
        commit.performClick();
        assertTrue(TestEnv.playUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return warning.getText().toString().equals("身份证号码格式不正确");
            }
        }));
        assertTrue(form.isShowing());
        assertEquals(0, user.validateState);

        // This number differs only in its last digit and is accepted. The form closes and the user
        // is marked validated and checked as real.
        id.setText("110105199003071239");
        commit.performClick();
        assertTrue(TestEnv.playUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !form.isShowing();
            }
        }));
        assertEquals(1, user.validateState);
        assertTrue(user.idCheckedReal);
    }

    @Test
    public void authenticateBindsThePhoneThenTheIdAndTheUserKeepsItsRealName() throws Exception {
        // The phone step, then the ID step answered 200, end the authenticate with code 50.
        final int[] outcome = authenticate("nophone-auth", "110105199003071239", 200);
        assertTrue(TestEnv.playUntil(() -> outcome[0] != 0));
        assertEquals(50, outcome[0]);
        // the user as the step's refresh answered it
        UserModel user = DeviceManager.getInstance().getUser();
        // The user has been replaced by the step's refresh and now holds its real-name and phone
        // fields.
        assertEquals(1, user.validateState);
        assertTrue(user.idCheckedReal);
        assertEquals(1, user.phoneBound);
    }

    @Test
    public void aMalformedIdLeavesTheIdStepRejected() throws Exception {
        final int[] outcome = authenticate("anti-auth", "110105199003071238", 10402);
        // 51: the step's message, the authenticate left open for another try
        final String rejected = ResUtils.getString(ResUtils.getStringId("m4399_ope_auth_logic_rejected"));
        // The toast is compared as a String, because getTextOfLatestToast may return null.
        assertTrue(TestEnv.playUntil(() -> rejected.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The callback is not called, so the outcome stays 0 and the user stays unvalidated.
        assertEquals(0, outcome[0]);
        assertEquals(0, DeviceManager.getInstance().getUser().validateState);
    }

    /**
     * Starts authenticate for the signed-in user, a login already delivered, and plays each page's
     * part: its form posted to the address it was opened at (the ID form answered with the code
     * given), then its done call. The holder of the outcome's code, 0 until it comes.
     */
    private int[] authenticate(String name, String idNumber, int idAnswer) throws Exception {
        TestEnv.signIn(name);
        // The job reads the chain's delivered flag, so it is set before the job starts.
        loginDelivered();
        final int[] outcome = new int[1];
        new AuthManager().start(game, new ResultCallback() {
            @Override
            public void onResult(int code, String message) {
                outcome[0] = code;
            }
        });
        // The dialog class is loaded by its name, and the test waits for it.
        Dialog logic = awaitDialog(Class.forName("cn.m4399.operate.main.authenticate.LogicDialog").asSubclass(Dialog.class));
        logic.findViewById(ResUtils.id("m4399_ope_auth_logic_main_btn")).performClick();
        WebView page = find(awaitDialog(SupportHtmlDialog.class).getWindow().getDecorView(), WebView.class);
        // The phone page's address is also where its form posts.
        String phonePage = shadowOf(page).getLastLoadedUrl();
        // The first post with the phone sends the SMS. The second carries the code the server sent
        // to that number.
        assertEquals(200, post(phonePage, "phone=13800138000").getInt("code"));
        assertEquals(200, post(phonePage, "phone=13800138000&code=" + VerifyEndpoints.SMS.get("13800138000")).getInt("code"));
        Object bridge = shadowOf(page).getJavascriptInterface("bindPhoneCallback");
        // The bridge's onResult is reached by reflection and called with 2, which the test takes
        // as bound.
        Method onResult = bridge.getClass().getDeclaredMethod("onResult", int.class, String.class);
        onResult.setAccessible(true);
        onResult.invoke(bridge, 2, "绑定成功");

        final ShadowActivity host = shadowOf(game);
        assertTrue(TestEnv.playUntil(() -> host.peekNextStartedActivity() != null));
        // The ID step starts as an activity whose fragment arguments hold the entry address with
        // the user's uid.
        Intent idStep = host.getNextStartedActivity();
        String idPage = idStep.getBundleExtra(AbsActivity.KEY_FRAGMENT_ARGUMENTS).getString(HtmlFragment.KEY_ENTRY_URL);
        assertEquals("https://www.publisher.example/bind/idcard.html?uid=" + DeviceManager.getInstance().getUser().uid, idPage);
        ActivityController<OperateActivity> idHost = Robolectric.buildActivity(OperateActivity.class, idStep).create().start().resume();
        // The ID form is posted straight to the server, and its answer code is the one the test
        // expects.
        assertEquals(idAnswer, post(idPage, "real_name=" + URLEncoder.encode("张三", "UTF-8") + "&id_serial=" + idNumber).getInt("code"));
        WebView idView = find(idHost.get().getWindow().getDecorView(), WebView.class);
        ((BindIdCardFragment) shadowOf(idView).getJavascriptInterface("AppBridge")).send("{\"params\":{\"ok\":\"1\"}}");
        // The page is taken down after its bridge sends ok.
        idHost.pause().stop().destroy();
        return outcome;
    }

    /** What the stand-in answers a page's form posted to its address. */
    private static JSONObject post(String address, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // setDoOutput makes the request a POST whose body is the form encoded in UTF-8.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
            // With "\\A" as the delimiter, the whole body is read as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new JSONObject(answer.useDelimiter("\\A").next());
        }
    }

    @Test
    public void aPassedFaceScanIsUploadedAndShowsTheSuccessCard() throws Exception {
        TestEnv.signIn("anti-face");
        // The scan is set to pass, so the face check gives a success card, one upload and a
        // monitor event.
        WbCloudFaceVerifySdk.setScanOutcome(WbFaceVerifyResult.passed("0.98", "0.95"));
        int uploads = TestEnv.server().calls("/facedetector/result.html");
        new UserCenterJsInterface(game, null, null, "cid", null).faceVerify("order-face-1");
        Dialog card = awaitDialog(FaceVerifyStatusDialog.class);
        TextView status = card.findViewById(ResUtils.viewId("m4399_ope_id_fv_atv_status"));
        assertEquals("人脸验证成功", status.getText().toString());
        assertEquals(uploads + 1, TestEnv.server().calls("/facedetector/result.html"));
        assertTrue(TestEnv.playUntil(() -> AntiEndpoints.MONITOR.contains("fv_result")));
    }

    @Test
    public void aScanThePlayerLeavesReportsItsCode() throws Exception {
        String uid = TestEnv.signIn("anti-face-left").uid;
        // A null outcome stands for a scan the player leaves. The query reports error 41000 and
        // still uploads once.
        WbCloudFaceVerifySdk.setScanOutcome(null);
        int uploads = TestEnv.server().calls("/facedetector/result.html");
        final int[] code = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        FaceVerifyQuery.query(game, "demo", uid, "order-face-2", new ResultCallback4() {
            @Override
            public void onError(int c, String message, String orderNo) {
                code[0] = c;
                done.countDown();
            }
        });
        assertTrue(TestEnv.await(done));
        assertEquals(41000, code[0]);
        assertEquals(uploads + 1, TestEnv.server().calls("/facedetector/result.html"));
    }

    /** The first view of the type in the tree. */
    static <T> T find(View root, Class<T> type) {
        // Depth-first and in order, with the root itself checked first. The first match ends the
        // search, and null means none was found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The login chain as it is left before the activation gate: it holds the game's activity. */
    private void loginPendingAtTheGate() throws Exception {
        Class<?> chain = Class.forName("cn.m4399.operate.account.LoginManager");
        Field activity = chain.getDeclaredField("mActivityRef");
        activity.setAccessible(true);
        Method instance = chain.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        // The singleton's mActivityRef is set to a weak reference to the game, as the chain leaves
        // it before the gate.
        activity.set(instance.invoke(null), new WeakReference<>(game));
    }

    /** The login chain as it is left once it delivered its result to the game. */
    private static void loginDelivered() throws Exception {
        Class<?> chain = Class.forName("cn.m4399.operate.account.LoginManager");
        Field delivered = chain.getDeclaredField("mResultDelivered");
        delivered.setAccessible(true);
        Method instance = chain.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        // The singleton's mResultDelivered is set to true, as after the chain's result reaches the
        // game.
        delivered.set(instance.invoke(null), true);
    }

    /** Runs the main looper until a dialog of the type shows, and returns it; null after about ten seconds. */
    static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        final Object[] found = new Object[1];
        TestEnv.playUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The loop does not stop at a match, so of several showing dialogs of the type the
                // last in the list is kept.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (type.isInstance(dialog) && dialog.isShowing()) {
                        found[0] = dialog;
                    }
                }
                return found[0] != null;
            }
        });
        // playUntil's outcome is ignored. After a timeout the cast returns null, and the caller
        // fails only when it uses the dialog.
        return type.cast(found[0]);
    }
}
