/*
 * Robolectric tests of the SDK's start through AppConfigHolder against StubServer. They cover the
 * config reaching the hub, the paid-game gate stopping an unbought game and every front call after
 * it, the server refusing an unknown game, the network error dialog and its retry, and the last
 * session's user coming back. init passes the game key and a listener that fills outcome with ok,
 * code and message and then opens done; TestEnv.gate or TestEnv.await drives the main looper until
 * that happens. The server is shared, so setUp recovers the config endpoint that a previous test
 * may have failed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import stub.StubGameBox;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The config endpoint, failed with 503 and recovered by the retry tests.
     */
    private static final String CONF = "/openapiv2/conf.html";

    private Activity game;
    private StubServer server;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * ok, code and message, in that order, from the single listener call.
     */
    private final Object[] outcome = new Object[3];

    @Before
    public void setUp() {
        server = TestEnv.server().recover(CONF);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Marked bought, so the gate lets the game on unless a test forgets the purchase.
        StubGameBox.markBought(game.getPackageName());
    }

    private void init(String gameKey) {
        AppConfigHolder.getInstance().init(game, new OperateConfig.Builder(game).setGameKey(gameKey).build(),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean ok, int code, String msg) {
                        outcome[0] = ok;
                        outcome[1] = code;
                        outcome[2] = msg;
                        done.countDown();
                    }
                });
    }

    @Test
    public void initLoadsTheConfigIntoTheHub() throws Exception {
        init("demo");
        // gate rather than await, because it also answers the purchase check of the gate's page.
        assertTrue(TestEnv.gate(game, done));
        assertEquals(true, outcome[0]);
        ConfigModel config = DeviceManager.getInstance().getTokenManager();
        assertEquals("游戏demo", config.basic.gameName);
        assertEquals(game.getPackageName(), config.basic.gamePackage);
        assertTrue(config.dujia.switched);
        assertFalse(config.maintain.switched);
    }

    @Test
    public void thePaidGameGateStopsAGameThatWasNotBought() throws Exception {
        // Undoes setUp's mark, so the purchase check says not bought.
        StubGameBox.forgetPurchases();
        init("demo");
        assertTrue(TestEnv.gate(game, done));
        assertEquals(false, outcome[0]);
        assertEquals(2, outcome[1]);
        assertEquals(ResUtils.getString("m4399_pad_un_purchase"), outcome[2]);

        // the front lets no call past the gate: each answers as before the config, and opens nothing
        final List<Integer> codes = new ArrayList<>();
        Callback<User> login = new Callback<User>() {
            @Override
            public void onResult(Result<User> result) {
                codes.add(result.getCode());
            }
        };
        AppConfigHolder front = AppConfigHolder.getInstance();
        // A logout that got through would add -1 here; the expected list has none, so
        // logout(false) reached no listener.
        front.setLoginSettings(new AppConfigHolder.LoginSettings() {
            @Override
            public void onLogout(boolean showLoginOnExit) {
                codes.add(-1);
            }
        });
        front.login(game, login);
        front.switchAccount(game, login);
        front.logout(false);
        front.recharge(game, new RechargeOrder(6, "order-0", "钻石"),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean ok, int code, String msg) {
                        codes.add(code);
                    }
                });
        assertEquals("[5, 5, 5]", codes.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anUnknownGameIsRefusedWithTheServersMessage() throws Exception {
        init("no such game");
        // The refusal shows a dialog, and only its positive button ends the init with code 101 and
        // the server's message.
        Dialog quit = TestEnv.awaitDialog();
        quit.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        // await is enough here, since no gate page opens for an unknown game.
        assertTrue(TestEnv.await(done));
        assertEquals(false, outcome[0]);
        assertEquals(101, outcome[1]);
        assertEquals("游戏不存在：no such game", outcome[2]);
    }

    @Test
    public void aNetworkErrorOffersARetryThatSucceedsOnceTheServerIsBack() throws Exception {
        // The config call fails, so init shows NetworkErrorDialog; a count of 1 means the listener
        // has not been called yet.
        server.fail(CONF, 503);
        init("demo");
        Dialog retry = TestEnv.awaitDialog();
        assertTrue(retry instanceof NetworkErrorDialog);
        assertEquals(1, done.getCount());

        // Recovered before the click, so the retry reaches a working endpoint.
        server.recover(CONF);
        retry.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        assertTrue(TestEnv.gate(game, done));
        assertEquals(true, outcome[0]);
        assertFalse(retry.isShowing());
        assertEquals("游戏demo", DeviceManager.getInstance().getTokenManager().basic.gameName);
    }

    @Test
    public void aRetryTheServerRefusesClosesTheRetryDialogForTheQuitOne() throws Exception {
        server.fail(CONF, 503);
        init("no such game");
        Dialog retry = TestEnv.awaitDialog();
        server.recover(CONF);
        // a cooldown that an earlier test's retry started waits on that test's looper
        Field cooldown = RequestThrottle.class.getDeclaredField("cooldownTimer");
        cooldown.setAccessible(true);
        cooldown.set(null, null);
        // With the timer cleared above and the seconds set to 0 below, the click counts as a fresh
        // retry rather than one held by the earlier cooldown.
        Field seconds = RequestThrottle.class.getDeclaredField("remainingSeconds");
        seconds.setAccessible(true);
        seconds.setInt(null, 0);
        retry.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        // Frames run until a different dialog is the latest: the quit dialog for the refusal.
        assertTrue(TestEnv.playUntil(() -> ShadowDialog.getLatestDialog() != retry));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(retry.isShowing());
    }

    @Test
    public void theUserOfTheLastSessionIsBackAfterInit() throws Exception {
        AppConfigHolder.initAppContext(game, null);
        UserModel saved = new UserModel();
        saved.uid = "uid-7";
        saved.state = "state-7";
        // Saved before init, as a previous run would have left it.
        ObjectStore.save(saved);

        init("demo");
        // Restored during init itself, before the gate runs the looper; the gate then lets the
        // init finish.
        assertEquals("uid-7", DeviceManager.getInstance().getUser().uid);
        assertTrue(DeviceManager.getInstance().isLoggedIn());
        assertTrue(TestEnv.gate(game, done));
    }
}
