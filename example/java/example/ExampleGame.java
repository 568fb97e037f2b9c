package example;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.provider.DeviceManager;

/**
 * The game's part: builds its config and starts the SDK, printing what each call gave back.
 */
public class ExampleGame extends Activity {
    static final String GAME_KEY = "example_game";

    private boolean done;
    private boolean recharged;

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
                    System.out.println("init: the server's config names the game \""
                            + DeviceManager.getInstance().getTokenManager().basic.gameName + "\"");
                }
                done = true;
                recharge();
            }
        });
    }

    /** The player buys 60 diamonds for 6 yuan: the SDK's recharge page takes the order. */
    private void recharge() {
        AppConfigHolder.getInstance().recharge(this, new RechargeOrder(6, "example-order-1", "60 钻石"),
                new AppConfigHolder.ResultListener() {
                    @Override
                    public void onFinished(boolean ok, int code, String msg) {
                        System.out.println("recharge: ok=" + ok + ", code=" + code + ", message=" + msg);
                        recharged = true;
                    }
                });
    }

    /** Whether every call of the game has answered. */
    public boolean isDone() {
        return done && recharged;
    }
}
