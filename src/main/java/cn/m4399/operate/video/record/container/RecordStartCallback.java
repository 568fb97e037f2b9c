/*
 * Continues action 2 of RecordService once the storage check reports: on success with a prepared
 * recorder it starts the MediaRecorder, sets state 3 and schedules a RecordCheckTask on the
 * service executor; otherwise it dismisses the suspension view and resets state to 1.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class RecordStartCallback implements Callback<Void> {
    final RecordService service;
    final StorageSpaceChecker checker;

    RecordStartCallback(RecordService service, StorageSpaceChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess() && service.recorder != null) {
            try {
                // Starts the recorder prepared by action 1; the check task then first runs after 5
                // minutes and every 10 after, at 5, 15, 25 minutes and so on.
                service.recorder.recorder.start();
                service.getHost().state = 3;

                // start checking, 5min/10min
                service.executor.scheduleAtFixedRate(
                        new RecordCheckTask(this),
                        5, 10, TimeUnit.MINUTES);
            } catch (Exception e) {
                // A failure to start or schedule is reported by toast and resets state to 1.
                SuspensionManager.getInstance().dismiss();
                Navigator.toast(ResUtils.string("m4399_record_msg_error_recording"));
                service.getHost().state = 1;
                e.printStackTrace();
            }
        } else {
            SuspensionManager.getInstance().dismiss();
            service.getHost().state = 1;
        }
    }
}
