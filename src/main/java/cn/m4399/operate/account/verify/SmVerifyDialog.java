/*
 * Extends the slider captcha so that its verified step also carries the session id given at
 * construction; everything else is BlockVerifyDialog's behaviour.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.util.Callback;

/**
 * The slider captcha of a verification session (type 4): the captcha loads from the token's
 * address, and the passed result carries the session id along with the captcha's token.
 */
class SmVerifyDialog extends BlockVerifyDialog {
    private final String sessionId;

    SmVerifyDialog(Activity host, String token, String sessionId, Callback<VerifyResult> callback) {
        super(host, token, callback);
        this.sessionId = sessionId;
    }

    @Override
    public void onVerified(TokenParams token) {
        // The id is added under session_id before the base handling runs.
        super.onVerified(token.with("session_id", sessionId));
    }
}
