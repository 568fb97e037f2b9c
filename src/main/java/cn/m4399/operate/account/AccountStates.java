/*
 * Sorts a login-flow Result<PopupConfig2> into states by its status code, one static check per
 * state, while logout stands apart and hands off to LoginManager's checkBindPhone. The checks
 * overlap: codes 100 and 200 pass both isSuccessCode and isLoggedInCode.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.util.Result;

public class AccountStates {
    public static void logout() {
        LoginManager.getInstance().checkBindPhone();
    }

    public static boolean isAccountFrozen(Result<PopupConfig2> result) {
        return result.getCode() == 203;
    }

    public static boolean isSuccessCode(Result<PopupConfig2> result) {
        int code = result.getCode();
        return code == 100 || code == 200;
    }

    /**
     * True for any result whose isSuccess is false, whatever its code, and also for codes 401 to
     * 403.
     */
    public static boolean isAuthError(Result<PopupConfig2> result) {
        int code = result.getCode();
        return !result.isSuccess() || code == 401 || code == 402 || code == 403;
    }

    /**
     * Wider than isSuccessCode, since it also counts 201 and 202.
     */
    public static boolean isLoggedInCode(Result<PopupConfig2> result) {
        int code = result.getCode();
        return code == 100
                || code == 200
                || code == 201
                || code == 202;
    }

    /**
     * Reads getData() without a null check, so the result must carry data.
     */
    public static boolean hasExtraData(Result<PopupConfig2> result) {
        return result.getData().sceneTrigger != null;
    }
}
