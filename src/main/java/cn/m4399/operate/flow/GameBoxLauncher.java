/*
 * Starts the purchase gate and opens the game box screens it leads to. launch reads the config,
 * stores the game package and the caller's callback in static fields, and either answers OK at
 * once or opens FlowFragment in an OperateActivity. FlowFragment then uses the static package and
 * callback through checkGamePaid, openLogin and openGameDetail. The callback must be set by launch
 * before the fragment answers through it.
 */
package cn.m4399.operate.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;

public class GameBoxLauncher {

    static String gamePackage;
    static Callback<Void> callback;

    /**
     * The callback gets OK once the game may go on; a paid game's check tells each answer that
     * stops it, as a failure. Before the config has loaded it fails: whether the game is paid is
     * not known yet.
     */
    public static void launch(Activity ctx, Callback<Void> callback) {
        ConfigModel config = DeviceManager.getInstance().getTokenManager();
        if (config.basic == null) {
            callback.onResult(new Result<Void>(1, false, ResUtils.stringId("m4399_pad_failure")));
            return;
        }
        // The package is stored before isAvailable runs, because isAvailable reads it.
        gamePackage = config.basic.gamePackage;
        if (!isAvailable()) {
            // With no game package, or with the paid switch off, the game is not gated and gets OK
            // without any page.
            callback.onResult(Result.OK);
            return;
        }
        GameBoxLauncher.callback = callback;
        AbsActivity.builder(ctx, OperateActivity.class).fragment(FlowFragment.class).start();
    }

    static void openGameDetail(Context ctx) {
        Intent intent = new Intent();
        // A deep link to the game's detail page, keyed by the stored package.
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackage));
        ctx.startActivity(intent);
    }

    static void checkGamePaid(final Fragment fg) {
        final Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        if (!AppConfigHolder.getInstance().getConfig().isPortrait()
                && AppInfo.gameBoxVersion().compareTo("6.3.0.37") >= 0) {
            intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Request code 2 routes the answer to FlowFragment.onActivityResult.
        fg.startActivityForResult(intent, 2);
    }

    public static boolean isAvailable() {
        return !TextUtils.isEmpty(gamePackage) && DeviceManager.getInstance().getTokenManager().fufei.switched;
    }

    static void openLogin(Context ctx) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        ctx.startActivity(intent);
    }
}
