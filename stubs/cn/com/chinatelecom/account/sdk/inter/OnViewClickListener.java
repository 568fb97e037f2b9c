/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): a click on one
 * of the auth page's views that the app asked to handle itself.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    /**
     * @param handler goes on with the login when the app lets it (login button)
     */
    void onClick(View view, UiHandler handler);
}
