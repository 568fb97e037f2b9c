/*
 * Click-sequence captcha dialog that connects a ClickVerifyLayout to a ClickVerifyPresenter. The
 * layout reports refresh requests and the tapped points, the presenter loads images and checks
 * points, and results come back through the presenter callback. Success delivers the token to the
 * VerifyDialog callback and dismisses the dialog. A failed check triggers a delayed automatic
 * reload through handler and refreshTask.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

import java.util.List;

class ClickVerifyDialog extends VerifyDialog implements ClickVerifyLayout.Listener, ClickVerifyPresenter.Callback {
    private ClickVerifyLayout layout;
    private ClickVerifyPresenter presenter;
    private final String captchaUrl;
    /**
     * Created on the thread that builds the dialog, so refreshTask runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private boolean pendingRefresh = false;
    /**
     * Unlike onRefresh, this task neither shows loading nor sets pendingRefresh, so the layout is
     * not reset when the new image arrives.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            layout.startRefresh();
            presenter.loadCaptcha(captchaUrl);
        }
    };

    public ClickVerifyDialog(Activity host, String url, Callback<VerifyResult> callback) {
        super(host, new AbsDialog.Builder().setLayout(ResUtils.layoutId("m4399_ope_verify_click_fragment")), callback);
        captchaUrl = url;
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

        // Set for every manual refresh, whatever the value of isError.
        pendingRefresh = true;
    }

    @Override
    public void onLoadError(String almost) {
        // An empty message or the network-error text only shows a toast and ends loading, with no
        // automatic reload.
        if (TextUtils.isEmpty(almost) || almost.equals(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_network_err_text")))) {
            Navigator.showMessage(almost);
            layout.hideLoading();
        } else {
            layout.showVerifyFailed();
            // Refresh captcha again after 800ms on failed.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 800);
        }
    }

    @Override
    public void onSubmitPoints(List<Pair<Integer, Integer>> points) {
        layout.showLoading();
        presenter.verifyClick(points);
    }

    @Override
    public void onVerified(TokenParams token) {
        layout.hideLoading();
        Navigator.showMessageRes(ResUtils.stringId("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.CODE_SUCCESS, token));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(Bitmap largest, String hint) {
        layout.hideLoading();
        layout.setCaptcha(largest, hint);
        // 图形加载完毕后再重置
        if (pendingRefresh) {
            pendingRefresh = false;
            layout.reset();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        layout = (ClickVerifyLayout) findViewById(ResUtils.viewId("m4399_click_captcha_layout"));
        layout.setListener(this);

        presenter = new ClickVerifyPresenter(this);

        layout.showLoading();
        layout.startRefresh();
        presenter.loadCaptcha(captchaUrl);
    }

}
