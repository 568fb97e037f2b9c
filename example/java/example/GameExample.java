package example;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ObjectStore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.util.ResUtils;
import stub.AccountEndpoints;
import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleGame under Robolectric against the stand-in server until its calls have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        StubServer.start();
        // the player signed in during an earlier session: the start takes the saved user back
        AppConfigHolder.initAppContext(RuntimeEnvironment.getApplication(), null);
        UserModel saved = new UserModel();
        saved.parse(AccountEndpoints.user("example"));
        ObjectStore.save(saved);
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        RechargeActivity recharge = null;
        for (int i = 0; i < 200 && !game.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            // the player's part on the recharge page: pay once it shows the account
            Intent page = shadowOf(game).getNextStartedActivity();
            if (page != null && RechargeActivity.class.getName().equals(page.getComponent().getClassName())) {
                recharge = Robolectric.buildActivity(RechargeActivity.class, page).setup().get();
            }
            View pay = recharge == null ? null : recharge.findViewById(ResUtils.id("m4399_ope_id_btn_recharge_pay"));
            if (pay != null && pay.isEnabled() && !recharge.isFinishing()) {
                pay.performClick();
            }
        }
        assertTrue("the game's calls did not all answer", game.isDone());
    }
}
