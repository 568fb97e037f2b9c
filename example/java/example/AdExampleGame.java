/*
 * Plays the game's side of the ad flow. AdSdk.init's success creates a RewardAd whose Printer
 * shows it once it has loaded. The reward's close creates an InterstitialAd with a second Printer,
 * and that ad's close sets done. An init failure or any ad error also sets done, which AdExample
 * polls through isDone. The activity and both Printers share rewardAd, interstitialAd and done,
 * and they touch them only from SDK callbacks.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import ad.sdk.AdSdk;
import ad.sdk.InterstitialAd;
import ad.sdk.RewardAd;
import ad.sdk.listener.InitListener;
import ad.sdk.listener.RewardListener;

/**
 * The game's part: starts the ad SDK, then loads and shows a rewarded ad and, once it is closed,
 * an interstitial ad, printing every callback. The player closes each ad (AdExample does).
 */
public class AdExampleGame extends Activity {
    /**
     * Prefix of both position ids, giving "example_game-reward" and "example_game-interstitial".
     */
    static final String APP_KEY = "example_game";

    private RewardAd rewardAd;
    private InterstitialAd interstitialAd;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSdk.init(this, APP_KEY, true, new InitListener() {
            @Override
            public void onSuccess() {
                System.out.println("init: onSuccess, reward position: " + AdSdk.hasAdPosition(APP_KEY + "-reward"));
                // No load call follows; the Printer shows the ad only when onAdLoaded arrives.
                rewardAd = new RewardAd(AdExampleGame.this, APP_KEY + "-reward", new Printer("reward"));
            }

            @Override
            public void onFailure(String message) {
                System.out.println("init: onFailure " + message);
                done = true;
            }
        });
    }

    /** Whether both ads were closed (or init failed). */
    public boolean isDone() {
        return done;
    }

    /** Prints each callback; shows the ad once loaded and goes on once it is closed. */
    private class Printer implements RewardListener {
        private final String name;
        private boolean shown;
        private boolean closed;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void onAdLoaded() {
            System.out.println(name + ": onAdLoaded");
            // shown keeps a second onAdLoaded from showing the same ad again.
            if (!shown) {
                shown = true;
                // The ad to show is chosen from the fields. While only the reward exists, it is
                // this Printer's ad. Once the interstitial has been created, the loaded ad is
                // taken to be the interstitial.
                if (rewardAd != null && interstitialAd == null) {
                    rewardAd.show();
                } else {
                    interstitialAd.show();
                }
            }
        }

        @Override
        public void onAdShow() {
            System.out.println(name + ": onAdShow");
        }

        @Override
        public void onAdError(String message) {
            System.out.println(name + ": onAdError " + message);
            done = true;
        }

        @Override
        public void onAdClose() {
            System.out.println(name + ": onAdClose");
            // closed makes this step run once per Printer, so a repeated close does not create a
            // second interstitial.
            if (closed) {
                return;
            }
            closed = true;
            // The reward's close creates the interstitial, passing 5000 as its third argument. The
            // interstitial's own close ends the run.
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(AdExampleGame.this, APP_KEY + "-interstitial", 5000,
                        new Printer("interstitial"));
            } else {
                done = true;
            }
        }

        @Override
        public void onAdComplete(boolean skipped) {
            System.out.println(name + ": onAdComplete skipped=" + skipped);
        }

        @Override
        public void onAdVideoBarClick() {
            System.out.println(name + ": onAdVideoBarClick");
        }
    }
}
