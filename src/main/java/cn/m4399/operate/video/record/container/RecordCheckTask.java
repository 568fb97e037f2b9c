/*
 * One availability check per run: it asks the callback's service to check with the callback's
 * checker and passes a StopOnFailureCallback built around this task. It holds only the callback,
 * so it can be run again and again.
 */
package cn.m4399.operate.video.record.container;

/**
 * Checks, while a recording runs, that the storage still has room; without room the service
 * stops (see {@link StopOnFailureCallback}).
 */
class RecordCheckTask implements Runnable {
    final RecordStartCallback callback;

    RecordCheckTask(RecordStartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.checkAvailability(callback.checker, new StopOnFailureCallback(this));
    }
}
