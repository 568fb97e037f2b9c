/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): the auth page
 * as the app's click handler sees it.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    /**
     * Goes on with the login the app held back in its click handler.
     */
    void continueExecution();
}
