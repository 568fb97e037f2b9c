/*
 * Starts a face verification from a page. It builds a face client from the token and the game key,
 * initializes the face manager with it, then starts the verification of the player's work order.
 * initialize has to run before startVerify, because the verification uses the client it sets.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * The face verification the SDK's pages ask for: the signed-in player verifies a work order with
 * a face scan.
 */
public class FaceVerifyQuery {

    /**
     * Sets the face service up with the client of token (its group is the game's key) and runs the
     * verification. The outcome goes to {@code callback.onError(code, message, orderNo)}: 200 passed,
     * 201 verified before, 411 a bad call, 431 bad parameters from the service, 184 no network, any
     * other code an error of the service or of the face scan.
     *
     * @param token   the SDK's app id at the face service
     * @param uid     the player
     * @param orderNo the work order to verify
     */
    public static void query(Activity activity, String token, String uid, String orderNo,
                             ResultCallback4 callback) {
        OperateConfig config = AppConfigHolder.getInstance().getConfig();
        // Without a loaded config, the group passed on is null instead of failing here.
        FaceVerifyManager.initialize(activity, new FvClient(token, config == null ? null : config.getGameKey()));
        FaceVerifyManager.startVerify(activity, new WorkOrder(uid, orderNo), callback);
    }
}
