/*
 * Each stage is bracketed by a start call, which stamps stageStart, and an end call, which hands
 * the elapsed time to report. report logs the stage and, when an order and a client exist, sends a
 * FaceReport. The expected order is startNewOrder, startFvCheck/endFvCheck,
 * startFvFetch/endFvFetch, initTx/reportLogin, then endTxFv. Any failing end call runs finish,
 * which clears active and drops the camera listener. The camera listener counts camera openings
 * during the scan for the final report.
 */
package cn.m4399.operate;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

/**
 * Follows one face verification through its stages (the checks, the parameter fetch, the face
 * SDK's log-in and its scan) and reports each stage's outcome and time to the face service's
 * monitor. One verification at a time: {@link #active} is true from {@link #startNewOrder} until
 * a stage ends the flow, by failing or by the scan's outcome.
 */
class FaceVerifyTracker {
    /**
     * Written only by startNewOrder and finish, with no synchronization.
     */
    boolean active;

    private WorkOrder order;
    /**
     * Shared by all stages. Each start call overwrites it, so a report always measures from the
     * latest stamp.
     */
    private long stageStart;
    /**
     * How often a camera was taken while the scan ran (the scan opening it).
     */
    private int cameraOpenings;
    /**
     * The camera service and its callback while registered; kept as Object, as their classes
     * exist from API 21 on.
     */
    private Object cameraManager;
    private Object cameraCallback;

    void startNewOrder(WorkOrder order) {
        this.order = order;
        this.active = true;
        // Resets the camera count so that each order's fv_result reports only its own openings.
        this.cameraOpenings = 0;
    }

    void startFvCheck() {
        stageStart = System.currentTimeMillis();
    }

    void endFvCheck(Result<Void> result) {
        // The check stage sends no parameters except the cost that report adds.
        report("fv_check", result, new ChainedMap<String, String>());
        if (!result.isSuccess()) {
            finish();
        }
    }

    void startFvFetch() {
        stageStart = System.currentTimeMillis();
    }

    /**
     * The flow goes on only with valid parameters (code 200).
     */
    void endFvFetch(Result<FaceVerifyParams> result) {
        FaceVerifyParams params = result.data();
        // result.data() may be null on failure; faceId is then sent as an empty string.
        report("fv_fetch", result, new ChainedMap<String, String>()
                .with("faceId", params == null ? "" : params.faceId));
        // A 201 (verified before) also ends the flow here, because only 200 with valid parameters
        // goes on.
        if (result.code() != 200 || params == null || !params.isValid()) {
            finish();
        }
    }

    void initTx() {
        stageStart = System.currentTimeMillis();
    }

    /**
     * The SDK's log-in ended; a failed one ends the flow, a successful one starts the scan.
     */
    void reportLogin(FaceVerifyParams process, FaceVerifyResult result) {
        // The log-in's own fields from toMap are sent along with the faceId. toResult keeps the
        // log-in's code, success flag and error summary.
        report("fv_login", toResult(result), result.toMap().with("faceId", process.faceId));
        if (result.isSuccess()) {
            // On success the clock restarts, so fv_result's cost measures the scan alone, from the
            // log-in to endTxFv.
            stageStart = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Counts the cameras taken while the scan runs, for the scan's report (API 21 and later).
     */
    void registerCameraListener(Context cxt) {
        // CameraManager and its AvailabilityCallback exist only from API 21 (LOLLIPOP) on; below
        // that the count stays 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Drops any listener registered before, so calling this twice never counts one opening
        // twice.
        unregisterCameraListener();
        CameraManager manager = (CameraManager) cxt.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return;
        }
        CameraManager.AvailabilityCallback callback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraUnavailable(String cameraId) {
                // onCameraUnavailable fires whenever any camera becomes unavailable while the
                // listener is registered, not only when the scan opens one.
                cameraOpenings++;
                Logger.debug("FaceVerify: camera %s taken", cameraId);
            }
        };
        // The main-looper Handler delivers the callbacks on the main thread, so the counter is
        // only changed there.
        manager.registerAvailabilityCallback(callback, new Handler(Looper.getMainLooper()));
        cameraManager = manager;
        cameraCallback = callback;
    }

    /**
     * The scan ended: its outcome is reported and the flow ends.
     */
    void endTxFv(FaceVerifyParams process, FaceVerifyResult result) {
        report("fv_result", toResult(result), result.toMap()
                .with("faceId", process.faceId)
                .with("cameraOpenings", String.valueOf(cameraOpenings)));
        // Every scan outcome, passed or not, ends the flow.
        finish();
    }

    private void finish() {
        active = false;
        unregisterCameraListener();
    }

    private void unregisterCameraListener() {
        // cameraCallback is set only on API 21 and later. The version check keeps the casts below
        // from touching classes that older devices lack.
        if (cameraCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ((CameraManager) cameraManager).unregisterAvailabilityCallback(
                (CameraManager.AvailabilityCallback) cameraCallback);
        cameraManager = null;
        cameraCallback = null;
    }

    private static Result<Void> toResult(FaceVerifyResult result) {
        return new Result<>(result.code, result.isSuccess(), result.getErrorSummary());
    }

    /**
     * Sends the stage's outcome with the time it took. Without a client (the checks failed on it)
     * there is nobody to report to: the stage only goes to the log.
     */
    private void report(String action, Result<?> result, ChainedMap<String, String> params) {
        // The cost runs from the latest stageStart. For example, a stamp at 1000 ms and a report
        // at 1350 ms give a cost of 350.
        long cost = System.currentTimeMillis() - stageStart;
        Logger.debug("FaceVerify %s: %s in %d ms", action, result, cost);
        if (order == null || FaceVerifyService.getInstance().getClient() == null) {
            return;
        }
        FaceReport.create(action, order)
                .putResult(result)
                .putParams(params.with("cost", String.valueOf(cost)))
                .report();
    }
}
