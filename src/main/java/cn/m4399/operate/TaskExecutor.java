/*
 * Runs SafeTask instances on one shared thread pool and sends each task's failures to a handler
 * owned by that task.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 单例线程池
 */
public class TaskExecutor {
    /**
     * With no core threads and a SynchronousQueue, each task goes straight to an idle or new
     * thread. With 30 threads busy, execute rejects the task, and idle threads exit after 60
     * seconds.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            0, 30, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()
    );

    public static void execute(SafeTask task) {
        try {
            EXECUTOR.execute(task);
        } catch (Exception e) {
            // A rejected submission reaches the task's own handler, on the caller's thread.
            task.uncaughtHandler.uncaughtException(Thread.currentThread(), e);
        }
    }

    public abstract static class SafeTask implements Runnable {
        private final Thread.UncaughtExceptionHandler uncaughtHandler;

        /**
         * The default handler only prints the stack trace.
         */
        protected SafeTask() {
            this.uncaughtHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                }
            };
        }

        protected SafeTask(final Context context, final UiResult result) {
            this.uncaughtHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // Adds the exception to the result's trace and notifies a fixed error code and
                    // message.
                    result.getTrace().exceptions.add(e);
                    ResultNotifier.getInstance(context).notifyResult("200025", "发生未知错误", result, null);
                }
            };
        }

        protected abstract void runTask();

        @Override
        public void run() {
            // The handler is set on the pool thread so that an exception escaping runTask reaches
            // it; it is cleared afterwards so the next task on this thread does not inherit it.
            Thread.currentThread().setUncaughtExceptionHandler(uncaughtHandler);
            runTask();
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }
}
