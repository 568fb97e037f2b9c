package cn.m4399.operate;

/**
 * Hears how far a {@link ProgressTask} has come, on the main thread.
 */
public interface ProgressListener {
    /**
     * @param progress the part done, from 0 to 1
     */
    void onProgress(float progress);
}
