/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*, version 3.8.12):
 * the timeouts of a pre-login. The stand-in answers from the device at once, so it only checks them.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {
    final int connTimeout;
    final int readTimeout;
    final int totalTimeout;

    /**
     * @param connTimeout  connect timeout, ms
     * @param readTimeout  read timeout, ms
     * @param totalTimeout time the whole pre-login may take, ms
     */
    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        if (connTimeout <= 0 || readTimeout <= 0 || totalTimeout <= 0) {
            throw new IllegalArgumentException("timeouts must be positive");
        }
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
