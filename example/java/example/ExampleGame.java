/*
 * Plays the game's side of the operate SDK. onCreate builds an OperateConfig with the game key and
 * debug on, and init's ResultListener decides the path. On success the player logs in, the login
 * callback signs out at once and starts a recharge, and the recharge's answer sets done. On
 * failure done is set straight away, with an extra line when GameBoxLauncher reports it is
 * available. GameExample polls isDone to end its loop.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.User;
import cn.m4399.operate.flow.GameBoxLauncher;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

/**
 * The game's part: builds its config and starts the SDK, printing what each call gave back. Once
 * the start lets the game on, the player signs in, signs out and recharges.
 */
public class ExampleGame extends Activity {
    static final String GAME_KEY = "example_game";

    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateConfig config = new OperateConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setDebugEnabled(true)
                .build();
        AppConfigHolder.getInstance().init(this, config, new AppConfigHolder.ResultListener() {
            @Override
            public void onFinished(boolean ok, int code, String msg) {
                System.out.println("init: ok=" + ok + ", code=" + code + ", message=" + msg);
                if (ok) {
                    // The game name is read from the token manager's basic config, and only after
                    // init has answered ok.
                    System.out.println("init: the server's config names the game \""
                            + DeviceManager.getInstance().getTokenManager().basic.gameName + "\"");
                    login();
                } else {
                    // The failure is printed as the paid-game gate only when
                    // GameBoxLauncher.isAvailable() is true; other failures print just the init
                    // line.
                    if (GameBoxLauncher.isAvailable()) {
                        System.out.println("init: stopped by the paid-game gate at the game box's purchase check: " + msg);
                    }
                    done = true;
                }
            }
        });
    }

    /** The player signs in through the SDK's login page, then signs out. */
    private void login() {
        AppConfigHolder.getInstance().login(this, new Callback<User>() {
            @Override
            public void onResult(Result<User> result) {
                System.out.println("login: ok=" + result.isSuccess() + ", code=" + result.getCode()
                        + ", message=" + result.getMessage() + ", uid=" + result.getData().getUid());
                // logout(false) runs whatever the login result was, and isLoggedIn is printed to
                // show that the sign-out took effect.
                AppConfigHolder.getInstance().logout(false);
                System.out.println("logout: signed in=" + AppConfigHolder.getInstance().isLoggedIn());
                recharge();
            }
        });
    }

    /** The player buys 60 diamonds for 6 yuan: the SDK's recharge page takes the order. */
    private void recharge() {
        // The order id "example-order-1" is fixed, so every run sends the same one.
        AppConfigHolder.getInstance().recharge(this, new RechargeOrder(6, "example-order-1", "60 钻石"),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean ok, int code, String msg) {
                        System.out.println("recharge: ok=" + ok + ", code=" + code + ", message=" + msg);
                        // done is set whatever ok is, because only the arrival of the answer
                        // matters here.
                        done = true;
                    }
                });
    }

    /** Whether every call of the game has answered. */
    public boolean isDone() {
        return done;
    }
}
