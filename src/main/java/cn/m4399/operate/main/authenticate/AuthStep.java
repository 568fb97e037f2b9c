/*
 * Creates and runs the two kinds of step a config link can name: phone binding in an HTML dialog
 * and real-name id-card binding in a fragment. Each step reports one result code through the given
 * ResultCallback when its UI closes. A started flag ignores repeated perform calls while the
 * step's UI is open and is reset once it reports. LogicDialog caches step instances, so the flag
 * holds across repeated button clicks.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;

public class AuthStep {
    /**
     * Unknown types return null, and LogicDialog turns that into a step error (57).
     */
    static Step createStep(AuthConfig.Link link) {
        String type = link.type;
        if (type.equals("phone"))
            return new StPhone();
        else if (type.equals("idcard"))
            return new IdCardStep();
        return null;
    }

    interface Step {
        void perform(Activity activity, String url, ResultCallback callback);
    }

    static class StPhone implements Step {
        /**
         * True while the phone dialog is open; reset in the dialog's dismiss.
         */
        boolean started;

        @Override
        public void perform(Activity activity, String url, final ResultCallback callback) {
            if (started) {
                Logger.warn("///===///=== StPhone already start, ignore this time...");
                return;
            }
            started = true;

            new SupportHtmlDialog(activity, url, 2, new AbsDialog.Builder()) {
                // Starts at 55 (cancel), so closing the page without any JS result reports a
                // cancel.
                int resultCode = 55;
                String resultMessage = "";

                @Keep
                class JsInterface {
                    @JavascriptInterface
                    public void onResult(int result, String message) {
                        Logger.debug("///=== Authentication after phone: %d, %s", result, message);
                        switch (result) {
                            case 1:
                                return;
                            case 2:
                                resultCode = 50;
                                DeviceManager.getInstance().getUser().phoneBound = 2;
                                break;
                            case -2:
                                resultCode = 55;
                                break;
                        }
                        resultMessage = message;
                        // Closing the dialog fires the dismiss listener, which is where the
                        // callback gets the result.
                        dismiss();
                    }
                }

                @Override
                public void dismiss() {
                    super.dismiss();
                    // Reset after super.dismiss so a later perform can open the page again.
                    started = false;
                }

                @Override
                protected void initData() {
                    super.initData();

                    // The page calls back through the JS object named "bindPhoneCallback".
                    webView.addJsInterface(new JsInterface(), "bindPhoneCallback");

                    // Reporting from the dismiss listener covers every way the dialog closes,
                    // whether by a JS result or by the user, with one callback per close.
                    setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            callback.onResult(resultCode, resultMessage);
                        }
                    });
                }
            }.show();
        }
    }

    static class IdCardStep implements Step {
        private boolean started;

        @Override
        public void perform(Activity activity, String url, final ResultCallback callback) {
            // A validateState of 1 reports 50 at once, before the started check and without
            // showing any UI.
            if (DeviceManager.getInstance().getUser().validateState == 1) {
                callback.onResult(
                        50, ResUtils.getString(ResUtils.getStringId("m4399_ope_auth_logic_passed")));
                return;
            }

            if (started) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;

            BindIdCardFragment.showWithNavSetting(activity, true, AppConfigHolder.getInstance().getConfig().getNavSetting(),
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_auth_real_name_title")), url, false,
                    new Callback<Void>() {
                        private int resultCode = 51;
                        private String resultMessage = "";

                        // Runs after the fragment succeeds and maps validateState to a code: 1
                        // gives 50 passed, 0 gives 51 rejected, 2 gives 57 with the rejected text,
                        // and any other value gives 54 auditing.
                        private void updateResult() {
                            int stateResId;
                            int state = DeviceManager.getInstance().getUser().validateState;
                            Logger.debug("***///=== map real name state: %d", state);
                            switch (state) {
                                case 1:
                                    this.resultCode = 50;
                                    stateResId = ResUtils.getStringId("m4399_ope_auth_logic_passed");
                                    break;
                                case 0:
                                    this.resultCode = 51;
                                    stateResId = ResUtils.getStringId("m4399_ope_auth_logic_rejected");
                                    break;
                                case 2:
                                    this.resultCode = 57;
                                    stateResId = ResUtils.getStringId("m4399_ope_auth_logic_rejected");
                                    break;
                                default:
                                    this.resultCode = 54;
                                    stateResId = ResUtils.getStringId("m4399_ope_auth_logic_auditing");
                            }
                            this.resultMessage = ResUtils.getString(stateResId);
                        }

                        @Override
                        public void onResult(Result<Void> result) {
                            Logger.debug("///===/// Authentication after real name: %s", result);
                            if (result.isSuccess()) {
                                updateResult();
                                callback.onResult(resultCode, resultMessage);
                            } else {
                                // A failed result forwards its own code and message. A result that
                                // is neither success nor failure is reported as a cancel (55),
                                // which the dialogs ignore silently.
                                if (result.isFailed()) {
                                    callback.onResult(result.getCode(), result.getMessage());
                                } else {
                                    callback.onResult(
                                            55,
                                            ResUtils.getString(ResUtils.getStringId("m4399_ope_auth_logic_cancel")));
                                }
                            }
                            // Cleared only after the callback has run, so the step can be started
                            // again.
                            started = false;
                        }
                    });
        }
    }
}
