/*
 * Slider captcha dialog that connects a BlockVerifyLayout to a BlockVerifyPresenter: the layout
 * reports drag positions and refresh taps, and the presenter does the network calls and reports
 * back through its Callback. initData loads the first captcha, and each moved position is sent for
 * checking. On success the token goes to the VerifyDialog callback and the dialog closes.
 * refreshPending carries an error-triggered refresh over until the new image arrives.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

class BlockVerifyDialog extends VerifyDialog implements BlockVerifyLayout.Listener, BlockVerifyPresenter.Callback {
    private BlockVerifyLayout layout;
    private BlockVerifyPresenter presenter;
    private final String captchaUrl;
    /**
     * Set only by an error-triggered refresh and cleared in onCaptchaLoaded once the layout has
     * been reset.
     */
    private boolean refreshPending = false;

    public BlockVerifyDialog(Activity host, String url, Callback<VerifyResult> callback) {
        super(host, new AbsDialog.Builder().setLayout(ResUtils.layoutId("m4399_ope_verify_block_fragment")), callback);
        captchaUrl = url;
    }

    @Override
    public void onPositionChanged(int position) {
        layout.showLoading();
        presenter.verifyPosition(position);
    }

    @Override
    public void onError(String almost) {
        layout.hideLoading();
        layout.showLoadError();
        Navigator.showMessage(almost);
    }

    @Override
    public void onRefresh(boolean isError) {
        layout.showLoading();
        layout.startRefresh();
        presenter.loadCaptcha(captchaUrl);
        if (isError) {
            // 新图片加载完毕后再重置
            refreshPending = true;
        }
    }

    @Override
    public void onLoadError(String almost) {
        // Offline is detected by comparing the message with the localized network-error string, so
        // this depends on the presenter passing exactly that text.
        boolean isOffline = almost.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_network_err_text")));
        if (isOffline) {
            Navigator.showMessage(almost);
            layout.hideLoading();
            layout.showVerifyFailed(false);
        } else {
            // Other check failures leave the loading state as it is and only flag the failure with
            // true.
            layout.showVerifyFailed(true);
        }
    }

    @Override
    public void onVerified(TokenParams token) {
        layout.hideLoading();
        Navigator.showMessageRes(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.CODE_SUCCESS, token));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(CaptchaData captchaData) {
        layout.hideLoading();
        layout.setCaptcha(captchaData);
        if (refreshPending) {
            refreshPending = false;
            // The reset happens here rather than in onRefresh so the old image is not cleared
            // before the new one is set.
            layout.reset();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        layout = (BlockVerifyLayout) findViewById(ResUtils.viewId("m4399_block_captcha_layout"));
        layout.setListener(this);
        presenter = new BlockVerifyPresenter(this);

        layout.showLoading();
        layout.startRefresh();
        presenter.loadCaptcha(captchaUrl);
    }
}
