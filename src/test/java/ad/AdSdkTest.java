/*
 * Robolectric tests of the ad SDK against StubServer. They check that init either fills the app's
 * ad positions or reports the server's refusal, and that a reward ad loads, refuses a second load
 * of its position, shows, completes and closes. Each listener call lands in events through record,
 * which appends "!" when it runs off the main thread, so the exact string comparisons also prove
 * that every callback came on the UI thread. awaitEvents drives the main looper until enough
 * events have arrived, sleeping for real so that background work can answer.
 */
package ad;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ad.sdk.AdSdk;
import ad.sdk.RewardAd;
import ad.sdk.listener.InitListener;
import ad.sdk.listener.RewardListener;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /** Every listener call, as "name[:argument]", with "!" added when it came off the UI thread. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void record(String event) {
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + "!");
    }

    /** Idles the main looper, moving its clock on, until the listeners got the count of events. */
    private void awaitEvents(int count) throws InterruptedException {
        // At most 200 rounds, each moving the looper clock 100 ms and sleeping 20 ms: about 20 s
        // of clock and 4 s of real time. Only a lower bound is asserted, so surplus events surface
        // in the later equality checks.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("too few events: " + events, events.size() >= count);
    }

    private void init(String appKey) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AdSdk.init(app, appKey, true, new InitListener() {
            @Override
            public void onSuccess() {
                record("init");
            }

            @Override
            public void onFailure(String message) {
                record("initFailed:" + message);
            }
        });
        // Blocks until the first callback, whether success or failure.
        awaitEvents(1);
    }

    @Before
    public void setUp() {
        StubServer.start();
    }

    @Test
    public void initFillsThePositionsOrFails() throws Exception {
        init("game1");
        assertEquals("[init]", events.toString());
        assertTrue(AdSdk.hasAdPosition("game1-reward"));
        assertTrue(AdSdk.hasAdPosition("game1-interstitial"));
        assertFalse(AdSdk.hasAdPosition("game2-reward"));

        // Cleared so that the failure of the second init is compared on its own.
        events.clear();
        init("bad-key");
        assertEquals("[initFailed:unknown app: bad-key]", events.toString());
    }

    @Test
    public void rewardAdLoadsShowsCompletesAndIsThrottled() throws Exception {
        init("game1");
        events.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardListener listener = new RewardListener() {
            @Override
            public void onAdLoaded() {
                record("loaded");
            }

            @Override
            public void onAdShow() {
                record("show");
            }

            @Override
            public void onAdError(String message) {
                record("error:" + message);
            }

            @Override
            public void onAdClose() {
                record("close");
            }

            @Override
            public void onAdComplete(boolean skipped) {
                record("complete:" + skipped);
            }

            @Override
            public void onAdVideoBarClick() {
                record("click");
            }
        };
        RewardAd ad = new RewardAd(activity, "game1-reward", listener);
        // The same position again within 3000 ms: its listener gets the refusal, which the
        // expected list shows first.
        new RewardAd(activity, "game1-reward", listener);
        // An unknown position: an error, not a load.
        new RewardAd(activity, "nope", listener);
        // The three answers; both errors arrive before the first ad's loaded.
        awaitEvents(3);
        assertTrue(ad.isReady());

        ad.show();
        awaitEvents(4);
        assertFalse(ad.isReady());
        // Four seconds of looper clock for the full-screen video to play out; the list shows
        // complete:false before the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Dialog screen = ShadowDialog.getLatestDialog();
        // The close control is found by its tag in the latest dialog's decor view.
        screen.getWindow().getDecorView().findViewWithTag("close").performClick();
        // The close is followed by a fresh loaded, the seventh event, which makes the ad ready
        // again.
        awaitEvents(7);
        assertEquals("[error:Load refused: at most one load every 3000 ms for this ad position, "
                + "error:Full Screen Video error: no ad position nope, loaded, show, complete:false, close, loaded]",
                events.toString());
        assertTrue(ad.isReady());
    }
}
