/*
 * Re-runs verification with the inputs stored in its VerifyCallback, passing the clicked dialog so
 * it is dismissed once the request finishes.
 */
package cn.m4399.operate.aga.anti;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final VerifyCallback owner;

    RetryClickListener(VerifyCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameVerifier.verifyRealName(owner.activity, owner.name, owner.idCard, owner.dialog, dialog, owner.callback);
    }
}
