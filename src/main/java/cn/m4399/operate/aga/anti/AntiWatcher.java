package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.DeviceManager;

/**
 * Checks the session state every 5 s and reports it as setPaused: counting pauses while the
 * session has lapsed.
 */
class AntiWatcher {
    private final AntiCallback controller;
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            controller.setPaused(DeviceManager.getInstance()
                    .isSessionExpired());
        }
    };

    AntiWatcher(AntiCallback controller) {
        this.controller = controller;
    }

    void cancel() {
        scheduler.clear();
    }

    void startPeriodic() {
        scheduler.postForever(periodicTask, 5000);
    }
}
