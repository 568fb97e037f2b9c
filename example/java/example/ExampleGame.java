package example;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.flow.GameBoxLauncher;
import cn.m4399.operate.provider.DeviceManager;

/**
 * The game's part: builds its config and starts the SDK, printing what each call gave back.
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
                    System.out.println("init: the server's config names the game \""
                            + DeviceManager.getInstance().getTokenManager().basic.gameName + "\"");
                } else if (GameBoxLauncher.isAvailable()) {
                    System.out.println("init: stopped by the paid-game gate at the game box's purchase check: " + msg);
                }
                done = true;
            }
        });
    }

    /** Whether every call of the game has answered. */
    public boolean isDone() {
        return done;
    }
}
