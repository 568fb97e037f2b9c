/*
 * Callback for one job that is told of its start, its progress as a fraction, and its finish with
 * a success flag and a message.
 */
package cn.m4399.operate;

/**
 * Follows one job from its start to its end, on the main thread.
 */
public interface ProgressCallback {
    void onStart();

    /**
     * @param fraction the part done, from 0 to 1
     */
    void onProgress(float fraction);

    /**
     * @param success whether the job did its work
     * @param message what went wrong, or the job's note on success
     */
    void onFinish(boolean success, String message);
}
