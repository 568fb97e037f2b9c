/*
 * Runs the game's recharge through AppConfigHolder.recharge and the RechargeActivity page that it
 * starts, with accounts and orders served by endpoints that TestEnv sets up. order() starts a
 * recharge and copies the listener's result into outcome: ok, code, message, and RechargeManager's
 * paid flag read at callback time. It then releases the done latch. recharge() also builds the
 * started page and pumps the main looper until the page either finishes or enables its pay button.
 * setUp resets the paid flag, because RechargeManager is a singleton that outlives each test's
 * application. Each test delivers its own user and uses its own order mark.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.TestEnv;
import cn.m4399.operate.util.ResUtils;
import stub.AccountEndpoints;
import stub.PayEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's recharge through the front, against the billing stand-in: the page opens on the
 * session, and the player pays, picks a coupon or leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private Activity game;
    private CountDownLatch done;
    /**
     * Slots: 0 ok, 1 code, 2 message, 3 isPaid() as read inside the callback; every callback
     * overwrites them.
     */
    private final Object[] outcome = new Object[4];

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TestEnv.start(game));
        // The singleton keeps the paid flag across tests, so it is cleared before each one.
        RechargeManager.getInstance().setPaid(false);
    }

    /** The game recharges its order through the front; the listener records how it ended. */
    private void order(String mark, int money) {
        // A new latch for every order; tests whose result arrives synchronously check getCount()
        // == 0 instead of awaiting.
        done = new CountDownLatch(1);
        AppConfigHolder.getInstance().recharge(game, new RechargeOrder(money, mark, "钻石"),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean ok, int code, String msg) {
                        outcome[0] = ok;
                        outcome[1] = code;
                        outcome[2] = msg;
                        // Read inside the callback, so the slot records the flag as it stood when
                        // the listener fired, not when the test asserts.
                        outcome[3] = RechargeManager.getInstance().isPaid();
                        done.countDown();
                    }
                });
    }

    /** The game recharges its order; the page it opens, run until the session is open or the page closed. */
    private ActivityController<RechargeActivity> recharge(String mark, int money) throws Exception {
        order(mark, money);
        // Robolectric only records the start, so the page is built by hand from the recorded
        // intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<RechargeActivity> page = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        // Up to 200 rounds of idling plus a 50 ms sleep, about 10 s in total, because the session
        // arrives from another thread and is posted back. An enabled pay button means the session
        // is open. The loop does not fail on timeout; the callers' later assertions do.
        for (int i = 0; i < 200 && !page.get().isFinishing() && !view(page.get(), "btn_recharge_pay").isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return page;
    }

    private static View view(Activity page, String name) {
        // Every page view id used here carries the m4399_ope_id_ prefix, so callers pass only the
        // rest of the name.
        return page.findViewById(ResUtils.id("m4399_ope_id_" + name));
    }

    /**
     * Calls a bridge method by name through reflection. The first public method with that name is
     * used whatever its parameters, so an overloaded name would give no defined choice, and a
     * missing name throws NoSuchMethodException. setAccessible lets the call pass even when the
     * bridge's own class is not public.
     */
    private static Object call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void anUnpaidOrderEndsInFailureWithItsCode() throws Exception {
        TestEnv.deliver("alice");
        RechargeActivity page = recharge("order-1", 6).get();
        String account = ((TextView) view(page, "tv_recharge_account")).getText().toString();
        // The account line must show this user's balance and coupon count from the endpoint; the
        // actual text is the failure message.
        assertTrue(account, account.contains("60 demo币") && account.contains("可用代金券 1 张"));

        view(page, "btn_recharge_pay").performClick();
        // Paying an unpaid order closes the page at once, while the result comes back
        // asynchronously, hence the await.
        assertTrue(page.isFinishing());
        assertTrue(TestEnv.await(done));
        assertEquals(false, outcome[0]);
        // Failure code 2, the order mark inside the message, and the paid flag still false.
        assertEquals(2, outcome[1]);
        assertEquals("订单 order-1 未支付", outcome[2]);
        assertEquals(false, outcome[3]);
    }

    @Test
    public void anOrderTheTestMarkedPaidSucceedsWithTheCouponPickedOnTheCouponPage() throws Exception {
        TestEnv.deliver("bob");
        // Marked paid before the page opens, so the pay step finds the order settled.
        PayEndpoints.markPaid("order-2");
        RechargeActivity page = recharge("order-2", 30).get();

        // the coupon page's part: it reads the order, then picks the smaller coupon
        view(page, "btn_recharge_coupon").performClick();
        // The coupon button opens the selector as the latest dialog; its web view exposes the
        // bridge under opeNativeApi.
        Dialog selector = ShadowDialog.getLatestDialog();
        Object bridge = shadowOf((WebView) selector.findViewById(ResUtils.id("m4399_native_webview")))
                .getJavascriptInterface("opeNativeApi");
        // sdk() returns a JSON string carrying the order's money, 30 here, the same value given to
        // order().
        assertEquals(30, new JSONObject((String) call(bridge, "sdk")).getInt("money"));
        // Coupon ids are the user's uid plus an index suffix; the one ending in -1 is chosen.
        String smaller = AccountEndpoints.uid("bob") + "-1";
        // couponSelector takes the choice as a JSON string; it must close the selector and append
        // the chosen id to the account line.
        call(bridge, "couponSelector", new JSONObject().put("coupon_id", smaller).toString());
        assertFalse(selector.isShowing());
        assertTrue(((TextView) view(page, "tv_recharge_account")).getText().toString().endsWith("已选：" + smaller));

        view(page, "btn_recharge_pay").performClick();
        assertTrue(TestEnv.await(done));
        assertEquals(true, outcome[0]);
        assertEquals(0, outcome[1]);
        assertEquals("订单 order-2 已支付", outcome[2]);
        assertEquals(true, outcome[3]);
    }

    @Test
    public void leavingThePageCancels() throws Exception {
        TestEnv.deliver("carol");
        ActivityController<RechargeActivity> page = recharge("order-3", 6);
        view(page.get(), "btn_recharge_close").performClick();
        // The lifecycle runs through to destroy after the close click, and by then the cancel
        // result must already be in, since done is checked and not awaited.
        page.pause().stop().destroy();
        assertEquals(0, done.getCount());
        assertEquals(false, outcome[0]);
        assertEquals(1, outcome[1]);
        assertEquals("支付已取消", outcome[2]);
    }

    @Test
    public void aUserTheLoginChainNeverDeliveredGetsCode9AndNoPage() throws Exception {
        // in the hub, as a user restored at start is, but never handed to the game
        TestEnv.signIn("dan");
        // The user is in the hub but was never delivered to the game, so the recharge fails at
        // once with code 9 and starts no page.
        order("order-4", 6);
        assertEquals(0, done.getCount());
        assertEquals(false, outcome[0]);
        assertEquals(9, outcome[1]);
        assertEquals("支付失败，未获取到支付结果", outcome[2]);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
