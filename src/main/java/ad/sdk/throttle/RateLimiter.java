package ad.sdk.throttle;

/**
 * 频率限制器，防止短时间内连续触发操作。
 */
public abstract class RateLimiter {
    protected long lastTimeMillis = 0;

    /**
     * 检查当前操作是否被限流。
     *
     * @param throttleTimeInMs 最小间隔时间（毫秒）。
     * @return true 表示在节流窗口内，应丢弃当前操作；false 表示允许执行。
     */
    protected boolean isThrottled(long throttleTimeInMs) {
        // A window of 0 or less never throttles. A call that is throttled does not move the window
        // forward.
        long currentTimeMillis = System.currentTimeMillis();
        // 如果距离上次不足 interval，则判定为命中频率超限
        if (currentTimeMillis - lastTimeMillis < throttleTimeInMs) {
            // 命中频率超限
            return true;
        }
        lastTimeMillis = currentTimeMillis;
        return false;
    }
}
