/*
 * Starts StubServer and builds ExampleGame's activity. For at most 200 rounds with a 50 ms sleep,
 * it runs the main looper's pending work and calls TestEnv.openGate on the game, then asserts that
 * the game reached done.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.TestEnv;
import stub.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs ExampleGame under Robolectric against the stand-in server until its calls have answered,
 * playing the host for the game box (TestEnv.openGate): the game is not marked bought, so the
 * paid-game gate stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        StubServer.start();
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        for (int i = 0; i < 200 && !game.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            // openGate runs after the looper has idled in each round, so whatever that idle step
            // opened is handled in the same round.
            TestEnv.openGate(game);
            Thread.sleep(50);
        }
        assertTrue("the game's calls did not all answer", game.isDone());
    }
}
