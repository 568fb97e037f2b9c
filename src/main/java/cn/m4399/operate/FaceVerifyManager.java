/*
 * Runs face verification for a WorkOrder in stages and records each one in a static
 * FaceVerifyTracker. The stages are local validation, fetching SDK parameters from the platform,
 * login to the cloud face SDK, face capture and upload of the outcome. Every outcome, success
 * included, reaches the caller through ResultCallback4.onError with a code, message and order
 * number. initialize passes the client to FaceVerifyService, and startVerify reads it from there.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

public class FaceVerifyManager {
    private static final FaceVerifyValidator verifyHelper = new FaceVerifyValidator();
    private static final FaceVerifyTracker state = new FaceVerifyTracker();

    public static void startVerify(
            final Activity cxt, WorkOrder order, final ResultCallback4 callback) {
        // A second call while a run is active returns without calling the callback.
        if (state.active) {
            Logger.warn("Face Verify already in processing, ignore this time");
            return;
        }

        state.startNewOrder(order);

        state.startFvCheck();
        final FaceVerifyService fvManager = FaceVerifyService.getInstance();
        final FvClient client = fvManager.getClient();
        // The validation result is recorded in the tracker before it decides whether to go on.
        final Result<Void> rv = verifyHelper.validate(cxt, client, order);
        state.endFvCheck(rv);
        if (!rv.isSuccess()) {
            callback.onError(rv.code(), rv.message(), order.orderNo);
            return;
        }

        // 从平台获取人脸核身参数
        state.startFvFetch();
        fvManager.fetchParams(order, new Callback<FaceVerifyParams>() {
            @Override
            public void onResult(Result<FaceVerifyParams> result) {
                FaceVerifyManager.state.endFvFetch(result);

                final int code = result.code();
                // Code 201 gets the fv_success_history message and a null order number instead of
                // the order's.
                if (code == 201) {
                    callback.onError(code,
                            cxt.getString(ResUtils.stringId("fv_success_history")),
                            null);
                    return;
                }
                if (code != 200) {
                    callback.onError(code, result.message(), order.orderNo);
                    return;
                }
                final FaceVerifyParams process = result.data();
                // Null or invalid parameters end with code 431 and the fv_error_3rd_args message.
                if (process != null && process.isValid()) {
                    initSdk(cxt, client, process, callback);
                    return;
                }

                callback.onError(431, cxt.getString(ResUtils.stringId("fv_error_3rd_args")), null);
            }
        });
    }

    public static void initialize(Context cxt, FvClient client) {
        FaceVerifyService.getInstance().init(cxt, client, new FvOptions());
    }

    private static void initSdk(
            final Activity cxt, final FvClient client, final FaceVerifyParams process,
            final ResultCallback4 callback) {
        Logger.debug("1.0 FaceVerify: init WbCloudFaceVerifySdk: %s", process);

        state.initTx();

        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        sdk.initSdk(
                cxt, process.toBundle(FaceVerifyService.getInstance().getOptions()),
                new WbCloudFaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        // 人脸核身第二阶段：发起刷脸
                        state.reportLogin(process, FaceVerifyResult.defaultResult);

                        Logger.info("2.0 FaceVerify: start wbFaceVerifySdk");
                        state.registerCameraListener(cxt);

                        sdk.startWbFaceVerifySdk(cxt, new WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult tx) {
                                // The SDK is released before the result is converted, uploaded and
                                // recorded.
                                sdk.release();

                                final FaceVerifyResult result = FaceVerifyResult.fromResult(tx);
                                reportResult(result);
                                state.endTxFv(process, result);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbFaceError error) {
                        // 人脸核身第一阶段：刷脸服务注册失败
                        Logger.debug("2.1 FaceVerify: onLoginFailed: %s", error);
                        FaceVerifyResult result = FaceVerifyResult.fromError(error);
                        // A failed login is uploaded the same way as a finished capture, so the
                        // caller is told in the same form.
                        reportResult(result);
                        state.reportLogin(process, result);
                    }

                    private void reportResult(final FaceVerifyResult result) {
                        Logger.debug("3.0 FaceVerify result: %s", result);
                        FaceResultUploader.upload(result, client, process, new Callback<UploadResult>() {
                            @Override
                            public void onResult(Result<UploadResult> r) {
                                // A successful upload marks the result as successful. The callback
                                // fires in either case, with the result's code and summary.
                                if (UploadResult.isSuccess(r.code())) {
                                    result.markSuccess();
                                }
                                callback.onError(result.code, result.getErrorSummary(), process.orderNo);
                            }
                        });
                    }
                }
        );
    }
}
