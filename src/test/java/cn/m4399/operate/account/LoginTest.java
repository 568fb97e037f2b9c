/*
 * Drives the SDK's account jobs through AppConfigHolder as a game would, inside Robolectric, with
 * the server from TestEnv answering the account, verify and page calls. start() registers
 * listeners that turn every user change, logout and login report into a short string in notices.
 * record() gives each job a callback that appends its Result to results, so a test can check both
 * in the order they came. The await helpers idle the main looper and sleep 50 ms per pass, up to
 * 200 passes, until a dialog, a started SDK page or a count of results appears, and otherwise
 * throw an AssertionError. submit() plays the web page's part by handing the callback address to
 * the page's WebViewClient.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.TestEnv;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import stub.AccountEndpoints;
import stub.StubServer;
import stub.VerifyEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the front, as the game calls them, against the stand-in server. A login
 * ends at the activation gate, which refuses; what comes after it is tried from behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The address a login page is sent to with the name and password. The page's WebViewClient
     * must take it over instead of loading it.
     */
    private static final String CALLBACK = "https://m.4399api.com/openapi/oauth-callback.html";

    private final AppConfigHolder front = AppConfigHolder.getInstance();
    /**
     * Every callback from record() appends here in arrival order. results.get(n) is therefore the
     * (n+1)th job to finish in the test, whichever job it was.
     */
    private final List<Result<User>> results = new ArrayList<>();
    /**
     * Listener events as strings, checked whole through the list's toString(). An invalid user
     * with an empty uid followed by a logout reads "[user false , logout false]".
     */
    private final List<String> notices = new ArrayList<>();
    private Activity game;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A plain activity brought to resumed stands as the game, and is fresh for each test, so
        // dialogs and started pages attach to it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestEnv.server();
    }

    /**
     * Starts the SDK with the given game key and fails the test if that does not succeed. The
     * three listeners are registered only afterwards, and before any job is started.
     */
    private void start(String gameKey) throws Exception {
        assertTrue(TestEnv.start(game, gameKey));
        front.setUserListener(new AppConfigHolder.UserListener() {
            @Override
            public void onUserChanged(boolean valid, User user) {
                // The uid is appended even for an invalid user, where it is empty, which is why
                // such a notice reads "user false " with a trailing space.
                notices.add("user " + valid + " " + user.getUid());
            }
        });
        front.setLoginSettings(new AppConfigHolder.LoginSettings() {
            @Override
            public void onLogout(boolean showLoginOnExit) {
                notices.add("logout " + showLoginOnExit);
            }
        });
        front.setLoginReporter(new AppConfigHolder.LoginReporter() {
            @Override
            public void reportLogin(boolean fromUserCenter, User user) {
                notices.add("login " + fromUserCenter + " " + user.getUid());
            }
        });
    }

    private Callback<User> record() {
        return new Callback<User>() {
            @Override
            public void onResult(Result<User> result) {
                results.add(result);
            }
        };
    }

    /** Runs the looper until a dialog holding the view shows, and returns it. */
    private static Dialog awaitDialog(String viewId) throws InterruptedException {
        return awaitDialog(viewId, null);
    }

    /** Runs the looper until a dialog holding the view (with this text, unless null) shows, and returns it. */
    private static Dialog awaitDialog(String viewId, String text) throws InterruptedException {
        // 200 passes, each with a looper idle and a 50 ms sleep, wait a little over ten seconds
        // before failing. The sleep gives background network threads time to post their answers.
        for (int i = 0; i < 200; i++) {
            TestEnv.idle();
            // Every shown dialog is checked on each pass and the first showing match is returned.
            // A dialog that opens while this pass runs is found on the next one.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View view = dialog.findViewById(ResUtils.id(viewId));
                // The text is compared only when one is given, and then the view is cast to
                // TextView.
                if (dialog.isShowing() && view != null
                        && (text == null || text.equals(((TextView) view).getText().toString()))) {
                    return dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + viewId + " " + text);
    }

    /** Runs the looper until the login-intercept popup shows, and returns it. */
    private static Dialog awaitIntercept() throws InterruptedException {
        // The login-intercept popup is told apart from other dialogs by the text on its positive
        // button.
        return awaitDialog("m4399_id_tv_positive", "去登录");
    }

    private static void click(Dialog dialog, String viewId) {
        dialog.findViewById(ResUtils.id(viewId)).performClick();
    }

    /** Runs the looper until the activity starts one of the SDK's pages, and shows it. */
    private static ActivityController<OperateActivity> awaitPageController(Activity from) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            TestEnv.idle();
            // getNextStartedActivity takes the intent off the queue, so each started page is built
            // once. A test that wants a later page must not leave earlier intents queued.
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                // not made visible: a new window's layout would set the float ball's snap going
                // inside Robolectric's own looper idling, where the clock stands still
                return Robolectric.buildActivity(OperateActivity.class, started).create().start().resume();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page started");
    }

    private static Object fragment(OperateActivity host) {
        List<android.support.v4.app.Fragment> shown = host.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the page on show. An empty list
        // throws IndexOutOfBoundsException.
        return shown.get(shown.size() - 1);
    }

    private static OperateActivity awaitPage(Activity from) throws InterruptedException {
        return awaitPageController(from).get();
    }

    private void awaitResults(int count) throws InterruptedException {
        // Polls only until at least count results exist, then asserts exactly count, so an extra
        // result fails the test as well as a missing one.
        for (int i = 0; i < 200 && results.size() < count; i++) {
            TestEnv.idle();
            Thread.sleep(50);
        }
        assertEquals(count, results.size());
    }

    /** Agrees to the login agreement, and returns the login page that opens. */
    private LoginWebFragment agreeAndOpenLoginPage() throws InterruptedException {
        // The agreement dialog is recognised by its title view, and its positive button accepts.
        // Accepting is what makes the activity start the login page.
        click(awaitDialog("m4399_ope_id_atv_title"), "m4399_id_tv_positive");
        return (LoginWebFragment) fragment(awaitPage(game));
    }

    private static String url(LoginWebFragment page) {
        // The entry address the page was opened with, read from the fragment's arguments under
        // that literal key.
        return page.getArguments().getString("HtmlFragment.KEY_ENTRY_URL");
    }

    /** The page's part: it sends the name and password to the callback address. */
    private static void submit(LoginWebFragment page, String name, String password) throws Exception {
        WebView view = page.getView().findViewById(ResUtils.id("m4399_native_webview"));
        // Only the name is URL-encoded; the password goes in as given. An empty password gives
        // "password=" with nothing after it, as in the refusal test.
        String url = CALLBACK + "?username=" + URLEncoder.encode(name, "UTF-8") + "&password=" + password;
        // true means the client claims the callback address and does the login itself, rather than
        // letting the WebView load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    /** Whether the server has ended the name's session, waiting a while for the sign-out to reach it. */
    private static boolean signedOut(String name) throws InterruptedException {
        // The server keys each session by "state-" followed by the account's uid.
        String state = "state-" + AccountEndpoints.uid(name);
        // Up to 100 passes of 50 ms, ending as soon as the session is gone, since the sign-out
        // request may still be in flight.
        for (int i = 0; i < 100 && AccountEndpoints.isSignedIn(state); i++) {
            TestEnv.idle();
            Thread.sleep(50);
        }
        return !AccountEndpoints.isSignedIn(state);
    }

    @Test
    public void aWebLoginReachesTheActivationGateWhoseRefusalTheGameHears() throws Exception {
        start("demo");
        front.login(game, record());
        LoginWebFragment page = agreeAndOpenLoginPage();
        // The first login page of a fresh device asks with a usernames parameter that is still
        // empty.
        assertTrue(url(page).startsWith("https://www.publisher.example/login/main.html?usernames="));

        submit(page, "alice", "secret");
        // The activation gate is recognised by its close button. Reaching it means the login chain
        // has run up to the gate.
        Dialog gate = awaitDialog("m4399_ope_id_ib_close");
        // saved before the gate, but not yet the game's user
        assertEquals(AccountEndpoints.uid("alice"), DeviceManager.getInstance().getUser().uid);
        assertFalse(front.isLoggedIn());
        // Until the gate lets the user on, the front reports an empty uid, although DeviceManager
        // already holds alice.
        assertEquals("", front.getUser().getUid());

        click(gate, "m4399_ope_id_ib_close");
        awaitResults(1);
        assertFalse(results.get(0).isSuccess());
        // Closing the gate refuses the login with code 25, delivered to the callback as a failure.
        assertEquals(25, results.get(0).getCode());
        // The game hears the user become invalid, then a logout with showLoginOnExit false, and no
        // login report.
        assertEquals("[user false , logout false]", notices.toString());
        assertFalse(DeviceManager.getInstance().isLoggedIn());
        assertTrue(signedOut("alice"));
        // the intercept popup offers the login again
        awaitIntercept();

        // the next login page is told the accounts of this device; the agreement is not asked again
        front.login(game, record());
        // No agreement dialog is awaited this time. The page starts directly, and its address ends
        // with the one account this device has saved.
        assertTrue(url((LoginWebFragment) fragment(awaitPage(game))).endsWith("?usernames=alice"));
    }

    @Test
    public void theLoginPageEndsWithTheServersRefusalOrACancel() throws Exception {
        start("demo");
        front.login(game, record());
        LoginWebFragment page = agreeAndOpenLoginPage();
        // An empty password: the server's refusal comes back as code 25 with its message, and the
        // page's activity finishes.
        submit(page, "bob", "");
        awaitResults(1);
        assertEquals(25, results.get(0).getCode());
        assertEquals("请输入帐号和密码", results.get(0).getMessage());
        assertTrue(page.getActivity().isFinishing());

        front.login(game, record());
        page = (LoginWebFragment) fragment(awaitPage(game));
        // Leaving the page ends the second login with code 18, recorded as the second result.
        page.closePage();
        awaitResults(2);
        assertEquals(18, results.get(1).getCode());
    }

    @Test
    public void theUserOfTheLastSessionSignsInAgainThroughTheChain() throws Exception {
        TestEnv.network();
        // A user built from the server's account JSON is persisted before start(), so start()
        // restores it to DeviceManager without telling the game.
        UserModel saved = new UserModel();
        saved.parse(AccountEndpoints.user("carol"));
        saved.persist();
        start("demo");
        // restored, but not delivered to the game
        assertEquals(AccountEndpoints.uid("carol"), DeviceManager.getInstance().getUser().uid);
        assertFalse(front.isLoggedIn());

        // The page count is taken before the login, so the equality below shows that the restored
        // user reached the gate without loading the login page.
        int pages = server.calls("/login/main.html");
        front.login(game, record());
        // the protocol notice for this device, then the chain up to the gate
        click(awaitDialog("m4399_ope_id_atv_title"), "m4399_id_tv_positive");
        awaitDialog("m4399_ope_id_ib_close");
        assertEquals(pages, server.calls("/login/main.html"));
        // The heartbeat count shows the chain went on to the heartbeat for the restored session.
        assertTrue(server.calls("/online/heartbeat") > 0);
    }

    @Test
    public void aSwitchSignsThePreviousAccountOutOnceTheGateLetsTheNewOneOn() throws Exception {
        start("demo");
        TestEnv.signIn("dave");
        front.switchAccount(game, record());
        LoginWebFragment page = agreeAndOpenLoginPage();
        submit(page, "erin", "secret");
        // Dismissing the gate, rather than closing it by its button, leaves the chain waiting.
        // dave is still signed in at that point.
        awaitDialog("m4399_ope_id_ib_close").dismiss();
        assertTrue(AccountEndpoints.isSignedIn("state-" + AccountEndpoints.uid("dave")));

        // behind the gate: the step it hands on to
        LoginManager.getInstance().onAuthorized();
        awaitResults(1);
        assertTrue(results.get(0).isSuccess());
        // Code 16 ends the switch as a success. The notices show erin made the valid user and
        // reported as a login with fromUserCenter false.
        assertEquals(16, results.get(0).getCode());
        assertEquals(AccountEndpoints.uid("erin"), results.get(0).getData().getUid());
        assertEquals("[user true " + AccountEndpoints.uid("erin") + ", login false " + AccountEndpoints.uid("erin") + "]",
                notices.toString());
        // The previous account's session ends only after the new one is let on, and erin's session
        // stays.
        assertTrue(signedOut("dave"));
        assertTrue(AccountEndpoints.isSignedIn("state-" + AccountEndpoints.uid("erin")));
        assertTrue(front.isLoggedIn());
        assertEquals(AccountEndpoints.uid("erin"), front.getUser().getUid());

        // a switch the player leaves keeps the user signed in
        front.switchAccount(game, record());
        ((LoginWebFragment) fragment(awaitPage(game))).closePage();
        // Leaving the second switch's page gives code 18 and keeps erin as the game's user.
        awaitResults(2);
        assertEquals(18, results.get(1).getCode());
        assertTrue(front.isLoggedIn());
        assertEquals(AccountEndpoints.uid("erin"), front.getUser().getUid());
    }

    @Test
    public void logoutTellsTheGameAndTheLoginItOffersAgainSignsTheUserIn() throws Exception {
        start("demo");
        TestEnv.signIn("frank");
        // With showLoginOnExit true the logout notice carries true. DeviceManager is signed out at
        // once, while the server's sign-out is awaited below.
        front.logout(true);
        assertEquals("[user false , logout true]", notices.toString());
        assertFalse(DeviceManager.getInstance().isLoggedIn());

        Dialog intercept = awaitIntercept();
        assertTrue(signedOut("frank"));
        // The popup's positive button starts a fresh login, which again opens with the agreement.
        click(intercept, "m4399_id_tv_positive");
        // the login starts again with its agreement; the user it brings past the gate is the game's
        LoginWebFragment page = agreeAndOpenLoginPage();
        submit(page, "frank", "secret");
        awaitDialog("m4399_ope_id_ib_close").dismiss();
        // Dismissing the gate leaves the front signed out. Only onAuthorized makes frank the
        // game's user.
        assertFalse(front.isLoggedIn());
        LoginManager.getInstance().onAuthorized();
        assertTrue(front.isLoggedIn());
        assertEquals(AccountEndpoints.uid("frank"), front.getUser().getUid());
    }

    @Test
    public void theAgreementRefusedEndsTheLoginWithCode24() throws Exception {
        start("demo");
        front.login(game, record());
        // The negative button on the agreement refuses it. The login ends with code 24 and the
        // disagreement message from the resources.
        click(awaitDialog("m4399_ope_id_atv_title"), "m4399_id_tv_negative");
        awaitResults(1);
        assertEquals(24, results.get(0).getCode());
        assertEquals(ResUtils.getString("m4399_ope_account_login_disagreement"), results.get(0).getMessage());
    }

    @Test
    public void anUnreachableLoginPageFallsToTheBackupThenEndsWithCode23() throws Exception {
        start("demo");
        // With the main login page answering 503, the login falls back to the backup page's
        // address.
        server.fail("/login/main.html", 503);
        try {
            front.login(game, record());
            assertTrue(url(agreeAndOpenLoginPage()).startsWith("https://www.publisher.example/login/backup.html"));

            server.fail("/login/backup.html", 404);
            // The agreement was already accepted, so no dialog is awaited. Only one result is
            // expected, since the first login's page was left open and gave none.
            front.login(game, record());
            awaitResults(1);
            // With both page addresses failing, the login ends with code 23.
            assertEquals(23, results.get(0).getCode());
        } finally {
            // Recovering in finally makes both paths answer again even when an assertion above
            // fails.
            server.recover("/login/main.html").recover("/login/backup.html");
        }
    }

    @Test
    public void theCdKeyGateRefusesAKeyAndSendsItsMark() throws Exception {
        // The "cdkey_demo" game key brings up the gate as a CD-key input in place of the close
        // button.
        start("cdkey_demo");
        front.login(game, record());
        submit(agreeAndOpenLoginPage(), "gina", "secret");
        Dialog gate = awaitDialog("m4399_ea_activation_id_cdk_edt_dialog_input");
        ((EditText) gate.findViewById(ResUtils.id("m4399_ea_activation_id_cdk_edt_dialog_input"))).setText("ABCDEFGHIJ");
        // MARKS is cleared just before the confirm, so the first entry afterwards is this key's
        // request.
        AccountEndpoints.MARKS.clear();
        click(gate, "m4399_ea_activation_id_btn_dialog_confirm");
        // Waits up to 100 passes of 50 ms for the request to reach the server.
        for (int i = 0; i < 100 && AccountEndpoints.MARKS.isEmpty(); i++) {
            TestEnv.idle();
            Thread.sleep(50);
        }
        // The refused key leaves the gate open and the login without a result.
        assertTrue(gate.isShowing());
        assertEquals("dujia-cdkey-jh", AccountEndpoints.MARKS.get(0).get("mark"));
        assertEquals("cdkey_demo", AccountEndpoints.MARKS.get(0).get("game_key"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void theGameBoxSignsInThroughItsRefreshTokenOrEndsTheLogin() throws Exception {
        start("demo");
        OperateActivity host = gameBoxLogin();
        // The page starts the box's OAuth intent for a result; the client id comes from the game's
        // configuration.
        Intent oauth = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.OAUTH", oauth.getAction());
        assertEquals("client-demo", oauth.getStringExtra("client_id"));

        // The box's refresh token is the account's state with its "state-" prefix replaced by
        // "refresh-".
        String token = AccountEndpoints.user("hank").getString("state").replace("state-", "refresh-");
        shadowOf(host).receiveResult(oauth, Activity.RESULT_OK, new Intent()
                .putExtra("uid", AccountEndpoints.uid("hank")).putExtra("refresh_token", token)
                .putExtra("udid", "box-udid").putExtra("account_type", "4399"));
        Dialog gate = awaitDialog("m4399_ope_id_ib_close");
        // The box's uid and udid end up in DeviceManager, and the page that asked the box
        // finishes.
        assertEquals(AccountEndpoints.uid("hank"), DeviceManager.getInstance().getUser().uid);
        assertEquals("box-udid", DeviceManager.getInstance().getUdid());
        assertTrue(host.isFinishing());
        // Closing the gate gives the first result.
        click(gate, "m4399_ope_id_ib_close");
        awaitResults(1);

        // a result the box should not give ends the login
        shadowOf(game).clearNextStartedActivities();
        // After the clear above, the next started page is this login's.
        front.login(game, record());
        // the box's device id is a new device for the agreement
        click(awaitDialog("m4399_ope_id_atv_title"), "m4399_id_tv_positive");
        host = awaitPage(game);
        oauth = shadowOf(host).getNextStartedActivityForResult().intent;
        // Result code 7 with no data is not RESULT_OK. It ends the login as a failure and finishes
        // the page.
        shadowOf(host).receiveResult(oauth, 7, null);
        awaitResults(2);
        assertFalse(results.get(1).isSuccess());
        assertTrue(host.isFinishing());

        // a box that cannot take the request ends the login too
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(game).clearNextStartedActivities();
        front.login(game, record());
        // The page is awaited directly, with no agreement dialog in between this time.
        host = awaitPage(game);
        awaitResults(3);
        assertFalse(results.get(2).isSuccess());
        assertTrue(host.isFinishing());
    }

    /** With the game box installed, the login that opens the box's OAuth from its page, and that page. */
    private OperateActivity gameBoxLogin() throws InterruptedException {
        // Installing a package under the box's name is what makes the login go through the box
        // rather than the web page.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        front.login(game, record());
        click(awaitDialog("m4399_ope_id_atv_title"), "m4399_id_tv_positive");
        return awaitPage(game);
    }

    private static void type(Dialog dialog, String viewId, String text) {
        ((TextView) dialog.findViewById(ResUtils.id(viewId))).setText(text);
    }

    private static void awaitShown(final View view) throws Exception {
        assertTrue(TestEnv.playUntil(() -> view.getVisibility() == View.VISIBLE));
    }

    /** Once its picture has loaded, the player drags the slider captcha's piece this far off the gap and lets go. */
    private static void slide(Dialog captcha, int off) throws Exception {
        // The slider is the second child of the captcha layout.
        final SeekBar slider = (SeekBar) ((ViewGroup) captcha.findViewById(ResUtils.id("m4399_block_captcha_layout"))).getChildAt(1);
        // The slider becomes enabled only after the picture loads, so setting its progress earlier
        // would not count.
        assertTrue(TestEnv.playUntil(slider::isEnabled));
        // VerifyEndpoints.shown holds the gap's position as a decimal string. The progress is that
        // plus off, so 60 leaves the piece 60 past the gap and 0 puts it exactly on.
        slider.setProgress(Integer.parseInt(VerifyEndpoints.shown) + off);
        // The listener's stop call stands for the player letting go, which is when the slide is
        // checked.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    @Test
    public void aSliderCaptchaAskedAtTheWebLoginIsSolvedAndTheRetriedLoginCarriesIt() throws Exception {
        start("demo");
        VerifyEndpoints.ask("kate", 2);
        front.login(game, record());
        LoginWebFragment page = agreeAndOpenLoginPage();
        // Counted before the submit. The later +2 is the first callback and the retry that carries
        // the solved captcha.
        int logins = server.calls("/openapi/oauth-callback.html");
        submit(page, "kate", "secret");
        Dialog captcha = awaitDialog("m4399_block_captcha_layout");

        // a wrong slide: the failure, then a fresh picture
        slide(captcha, 60);
        // Counted after the wrong slide, so the fresh picture shows as exactly one more call.
        int pictures = server.calls("/captcha/jigsaw.html");
        final TextView status = (TextView) ((ViewGroup) ((ViewGroup) captcha.findViewById(
                ResUtils.id("m4399_block_captcha_layout"))).getChildAt(0)).getChildAt(2);
        // the clock moves only for what is due: the failure shows until the fresh picture 800 ms on
        for (int i = 0; i < 200 && !ResUtils.getString("m4399_ope_verify_failed_text").equals(status.getText().toString()); i++) {
            TestEnv.idle();
            Thread.sleep(50);
        }
        // The failure text has to be seen before the fresh picture replaces it.
        assertEquals(ResUtils.getString("m4399_ope_verify_failed_text"), status.getText().toString());
        assertTrue(TestEnv.playUntil(() -> server.calls("/captcha/jigsaw.html") == pictures + 1));

        slide(captcha, 0);
        awaitDialog("m4399_ope_id_ib_close");
        assertFalse(captcha.isShowing());
        // The login went to the callback address twice, and kate is the device's user.
        assertEquals(logins + 2, server.calls("/openapi/oauth-callback.html"));
        assertEquals(AccountEndpoints.uid("kate"), DeviceManager.getInstance().getUser().uid);
    }

    @Test
    public void theGameBoxRefreshAskedForAClickCaptchaIsRetriedWithItsPoints() throws Exception {
        start("demo");
        VerifyEndpoints.ask("mia", 3);
        OperateActivity host = gameBoxLogin();
        // Counted before the box's result. The +2 below is the refresh that asked for the captcha
        // and its retry.
        int refreshes = server.calls("/openapiv2/oauth-getinfobyrefresh.html");
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("uid", AccountEndpoints.uid("mia")).putExtra("account_type", "4399")
                        .putExtra("refresh_token", AccountEndpoints.user("mia").getString("state").replace("state-", "refresh-")));
        Dialog captcha = awaitDialog("m4399_click_captcha_layout");
        ViewGroup layout = captcha.findViewById(ResUtils.id("m4399_click_captcha_layout"));
        final TextView hint = (TextView) layout.getChildAt(0);
        assertTrue(TestEnv.playUntil(() -> hint.getText().length() > 0));
        // The hint names the squares to tap once it has loaded.
        assertTrue(hint.getText().toString().startsWith("请依次点击："));

        // the player taps the squares the hint names, in the picture as shown
        final View picture = ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        // The picture must be laid out before its size can scale the points.
        assertTrue(TestEnv.playUntil(() -> picture.getHeight() > 0));
        // shown holds space-separated "x,y" points in a 544 by 306 picture, each scaled to the
        // view's size. For example, x 272 on a 1088-pixel-wide view gives 272 * 1088 / 544 = 544.
        for (String point : VerifyEndpoints.shown.split(" ")) {
            float x = Integer.parseInt(point.split(",")[0]) * picture.getWidth() / 544f;
            float y = Integer.parseInt(point.split(",")[1]) * picture.getHeight() / 306f;
            // Only an ACTION_UP is sent for each point; that is the event the picture takes as a
            // tap.
            picture.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        }
        ((ViewGroup) layout.getChildAt(2)).getChildAt(1).performClick();
        // The confirm button, the second child of the third row, sends the retry, and the gate
        // shows once it passes.
        awaitDialog("m4399_ope_id_ib_close");
        // the box's refresh asked for the captcha, the retry carried it
        assertEquals(refreshes + 2, server.calls("/openapiv2/oauth-getinfobyrefresh.html"));
        assertEquals(AccountEndpoints.uid("mia"), DeviceManager.getInstance().getUser().uid);
        assertTrue(host.isFinishing());
    }

    @Test
    public void anSmsCheckAskedAtTheWebLoginSendsACodeRefusesAWrongOneAndTakesTheRightOne() throws Exception {
        start("demo");
        VerifyEndpoints.ask("liam", 1);
        front.login(game, record());
        submit(agreeAndOpenLoginPage(), "liam", "secret");
        final Dialog sms = awaitDialog("m4399_sms_verify_phone_number");
        final TextView tips = sms.findViewById(ResUtils.id("m4399_ope_verify_sms_tips"));
        // The tips text appears once the dialog has loaded.
        assertTrue(TestEnv.playUntil(() -> "为了你的帐号安全，请验证手机号码".equals(tips.getText().toString())));

        // a number that can't take a code: the server's refusal, as its dialog
        type(sms, "m4399_sms_verify_phone_number", "12345");
        // "12345" is refused by the server, and the refusal is shown as its own message dialog.
        click(sms, "m4399_sms_verify_code_btn");
        awaitDialog("m4399_component_tv_message", "该号码无法接收验证码，请换一个手机号码").dismiss();

        // the picture code, then the SMS and the countdown
        type(sms, "m4399_sms_verify_phone_number", "13800138000");
        click(sms, "m4399_sms_verify_code_btn");
        // A valid number first asks for a picture code, in a dialog recognised by its editor.
        final Dialog picture = awaitDialog("m4399_ope_sms_verify_dialog_editor");
        // The picture must be shown before its code is typed. VerifyEndpoints.shown is the code
        // the server drew.
        awaitShown(picture.findViewById(ResUtils.id("m4399_ope_sms_verify_pic_view")));
        type(picture, "m4399_ope_sms_verify_dialog_editor", VerifyEndpoints.shown);
        click(picture, "m4399_ope_sms_verify_dialog_confirm_btn");
        // The countdown appears once the SMS is sent, and by then the picture dialog has closed.
        awaitShown(sms.findViewById(ResUtils.id("m4399_sms_verify_down_timer_text")));
        assertFalse(picture.isShowing());

        String code = VerifyEndpoints.SMS.get("13800138000");
        // Any six digits other than the code sent are wrong: 111111 if the code is 000000,
        // otherwise 000000.
        type(sms, "m4399_sms_verify_sms_code", code.equals("000000") ? "111111" : "000000");
        click(sms, "m4399_ope_sms_verify_confirm_btn");
        // The wrong code is refused with a toast and the dialog stays open.
        assertTrue(TestEnv.playUntil(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(sms.isShowing());

        type(sms, "m4399_sms_verify_sms_code", code);
        click(sms, "m4399_ope_sms_verify_confirm_btn");
        awaitDialog("m4399_ope_id_ib_close");
        assertEquals(AccountEndpoints.uid("liam"), DeviceManager.getInstance().getUser().uid);
    }

    @Test
    public void aLoginTheServerRefusesOutrightEndsWithItsMessageAndAnExitNoticeOverTheGame() throws Exception {
        start("demo");
        // nora is set up so the server refuses the login with a message.
        VerifyEndpoints.ask("nora", 5);
        front.login(game, record());
        LoginWebFragment page = agreeAndOpenLoginPage();
        submit(page, "nora", "secret");
        awaitResults(1);
        assertEquals("帐号存在异常，暂时无法登录", results.get(0).getMessage());
        Dialog notice = awaitDialog("m4399_id_tv_dialog_title", "帐号存在异常，暂时无法登录");
        // over the game, as the page it came from has closed
        assertTrue(page.getActivity().isFinishing());
        // The page has already finished, so the exit notice is owned by the game's activity.
        assertEquals(game, notice.getOwnerActivity());
        click(notice, "m4399_id_tv_positive");
        assertFalse(notice.isShowing());
        assertFalse(DeviceManager.getInstance().isLoggedIn());
    }

    @Test
    public void aUserWithoutAPhoneBindsItOnTheWayOrTheLoginEnds() throws Exception {
        start("demo");
        front.login(game, record());
        submit(agreeAndOpenLoginPage(), "nophone-ivan", "secret");
        // The controller is kept so the page can be taken down through its whole lifecycle once it
        // has answered.
        ActivityController<OperateActivity> host = awaitPageController(game);
        // the page's part: bound, and the page closes
        ((LoginBindPhone.BindPhoneFragment) fragment(host.get())).onResult(1, "ok");
        host.pause().stop().destroy();
        click(awaitDialog("m4399_ope_id_ib_close"), "m4399_ope_id_ib_close");
        awaitResults(1);

        front.login(game, record());
        submit((LoginWebFragment) fragment(awaitPage(game)), "nophone-judy", "secret");
        host = awaitPageController(game);
        // refused: the page closes without a binding
        ((LoginBindPhone.BindPhoneFragment) fragment(host.get())).onResult(0, "");
        host.pause().stop().destroy();
        awaitResults(2);
        assertFalse(results.get(1).isSuccess());
        assertFalse(DeviceManager.getInstance().isLoggedIn());
        // signed out: the login is offered again
        awaitIntercept();
    }
}
