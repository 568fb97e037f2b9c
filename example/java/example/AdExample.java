/*
 * Drives AdExampleGame under Robolectric by advancing the main looper in 100 ms steps. Each new
 * dialog that shows is watched, and once more than 4000 ms of uptime have passed it is closed by
 * clicking its view tagged "close". The loop ends when the game reports done or after 400 steps.
 */
package example;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs AdExampleGame against the stand-in server and the ad networks' stand-ins, playing the
 * player: each ad's screen is closed once its video has played (about four seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void run() throws Exception {
        StubServer.start();
        AdExampleGame game = Robolectric.buildActivity(AdExampleGame.class).setup().get();
        Dialog watching = null;
        long since = 0;
        // 400 steps of 100 ms give about 40 seconds of looper time for both ads.
        for (int i = 0; i < 400 && !game.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog screen = ShadowDialog.getLatestDialog();
            // A dialog counts as new only once, and the timer restarts for each new one.
            if (screen != null && screen.isShowing() && screen != watching) {
                watching = screen;
                since = SystemClock.uptimeMillis();
            } else if (screen == watching && watching != null && watching.isShowing()
                    && SystemClock.uptimeMillis() - since > 4000) {
                System.out.println("player: closes the ad");
                watching.getWindow().getDecorView().findViewWithTag("close").performClick();
            }
            Thread.sleep(20);
        }
        assertTrue("the game did not get through its ads", game.isDone());
    }
}
