/*
 * Checks the preconditions of a face verification request and reports the first one not met as a
 * Result with code 411 and a message naming it. validate checks the activity first, then delegates
 * the client and user checks to validateClient, and finally checks the order number.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Result;

class FaceVerifyValidator {
    /**
     * 构建识别失败信息
     *
     * @param msg 错误描述
     */
    private Result<Void> failure(String msg) {
        return new Result<>(411, false, msg);
    }

    /**
     * 检查方法调用上下文及请求数据合法性
     *
     * @param ctx  调用时的activity对象
     * @param c    配置属性：id、bsType
     * @param info 工单信息：用户 id、订单号
     * @return 校验结果，失败时为错误封装
     */
    public Result<Void> validate(Activity ctx, FvClient c, WorkOrder info) {
        String hint = "Activity not valid";
        // An invalid activity fails with the initial hint before info is read. Past this point
        // info must be non-null, since its fields are read unchecked.
        if (ActivityUtils.isValid(ctx)) {
            Result<Void> result = validateClient(c, info.uid);
            if (!result.isSuccess()) {
                return result;
            }
            hint = "Face Verify order number not provided";
            if (!TextUtils.isEmpty(info.orderNo)) {
                return Result.SUCCESS;
            }
        }
        return failure(hint);
    }

    public Result<Void> validateClient(FvClient c, String uid) {
        // Each passed check overwrites hint with the next check's message, so the failure carries
        // the first unmet one. For example, a client with an id but an empty group yields
        // "FvClient.bsType not provided".
        String hint = "Face Verify SDK not initialized";
        if (AppContext.getApplication() != null) {
            hint = "FvClient not provided";
            if (c != null) {
                hint = "FvClient.id not provided";
                if (!TextUtils.isEmpty(c.id)) {
                    hint = "FvClient.bsType not provided";
                    if (!TextUtils.isEmpty(c.group)) {
                        hint = "Platform user id not provided";
                        if (!TextUtils.isEmpty(uid)) {
                            return Result.SUCCESS;
                        }
                    }
                }
            }
        }
        return failure(hint);
    }
}
