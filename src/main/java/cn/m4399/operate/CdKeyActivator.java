/*
 * Holds startup behind an activation-code check. start() succeeds at once when either stored
 * activation flag is set. Otherwise it re-verifies a saved key on a background task, and shows a
 * non-cancelable dialog when no key is saved or that check fails. Both paths use verifyCdKey: a
 * local length and check-character test, then a signed POST whose reply CdKeyResponseParser
 * judges. A verified key is stored, and Result.SUCCESS goes to the callback unless cancel() has
 * run; cancel() also dismisses the dialog and stops later dialogs from opening.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;

public class CdKeyActivator implements Cancellable {
    private final Activity activity;
    private final Callback<Void> callback;

    /**
     * The dialog currently shown; cancel clears it so a second cancel skips the dismiss.
     */
    private AbsDialog dialog;
    /**
     * Set only by cancel and never reset; finishIfNotCancelled and showDialogIfNotCancelled both
     * check it before acting.
     */
    private boolean cancelled;

    CdKeyActivator(Activity activity, Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Reached from both the stored-key path and the dialog, so the key is written only when it
     * differs from the saved one.
     */
    private void saveAndFinish(String validCdkey) {
        if (!validCdkey.equals(getSavedCdKey())) {
            saveCdKey(validCdkey);
        }

        finishIfNotCancelled();
    }

    private void verifyCdKey(final String cdKey, final Callback<Void> callback) {
        Result<Void> result;

        // Empty input fails locally with the empty-key message, and no request is sent.
        if (cdKey.length() <= 0) {
            result = new Result<Void>(0, false, ResUtils.string("m4399_ea_activation_empty"));
            callback.onResult(result);
            return;
        }

        // Keys that fail the local check-character test are rejected before any network call.
        if (!isValidCdKey(cdKey)) {
            result = new Result<Void>(0, false, ResUtils.string("m4399_ea_activation_invalid"));
            callback.onResult(result);
            return;
        }

        // The same time string goes into both the signed text and the time parameter, so the sign
        // matches the sent values.
        String time = "" + System.currentTimeMillis();
        String checksum = Crypto.digest("SIGN_SECRET&cd_key="
                + cdKey + "&time=" + time);

        // The reply is parsed by CdKeyResponseParser, whose isSuccess decides whether the wrapped
        // Result counts as success.
        RequestBuilder.newPost()
                .setUrl("https://api.example/openapi/cdkey-check.html")
                .addBodyParam("device", DeviceManager.getInstance().getDeviceInfo())
                .addBodyParam("cd_key", cdKey)
                .addBodyParam("time", time)
                .addBodyParam("sign", checksum)
                .enqueueTyped(CdKeyResponseParser.class, new Callback<CdKeyResponseParser>() {
                    @Override
                    public void onResult(Result<CdKeyResponseParser> result) {
                        // Converts the typed result to Result<Void>, so callers see only success,
                        // code and message.
                        callback.onResult(new Result<Void>(result));
                    }
                });
    }

    public static boolean isValidCdKey(CharSequence cdKey) {
        // Null input and anything shorter than 10 characters are rejected outright.
        if (cdKey == null || cdKey.length() < 10)
            return false;

        // The last character is a check character over the rest of the key.
        String body = cdKey.subSequence(0, cdKey.length() - 1).toString();
        // The expected last character is the first character of Crypto.digest over all preceding
        // characters; for a 12-character key, the first 11 are digested and the result is compared
        // with the twelfth.
        char verification = Crypto.digest(body).charAt(0);
        if (cdKey.charAt(cdKey.length() - 1) == verification)
            return true;

        return false;
    }

    /**
     * The only place the caller's callback is invoked; after cancel it does nothing.
     */
    private void finishIfNotCancelled() {
        if (!cancelled) {
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * Re-checks a saved key with the server on a background task through TaskRunner, so start
     * returns before the outcome is known.
     */
    private void verifyStoredCdKey(final String cdKey) {
        TaskRunner.background(activity, new Task<Void>() {
            @Override
            public void execute(Callback<Void> callback) {
                verifyCdKey(cdKey, callback);
            }
        }, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // A stored key that no longer verifies falls back to the dialog instead of failing
                // the callback.
                if (result.success()) {
                    saveAndFinish(cdKey);
                } else {
                    showDialogIfNotCancelled();
                }
            }
        }).start();
    }

    /**
     * Get saved and verified CD-Key.
     *
     * @return Null to show activation dialog.
     */
    private String getSavedCdKey() {
        // Only this key is read here; the flags ActivationState checks are separate preferences
        // that saveCdKey does not set.
        return Preferences.getString("ea_activated_cdk", null);
    }

    /**
     * Save the valid CD-Key.
     *
     * @param cdKey The valid CD-Key.
     */
    private void saveCdKey(String cdKey) {
        Preferences.putString("ea_activated_cdk", cdKey);
    }

    /**
     * Opens a page where a key can be obtained; which launcher call is made depends on the
     * configured open type, 1 to 5.
     */
    private void openCdKeyPage() {
        ConfigModel.GameBox box = DeviceManager.getInstance().getTokenManager().gamebox;
        ConfigModel.DuJia duJia = DeviceManager.getInstance().getTokenManager().dujia;

        String title = ResUtils.getString(ResUtils.string("m4399_action_return"));
        try {
            // Integer.parseInt in case 2 can throw NumberFormatException; the catch below turns
            // that into a log entry and an error toast.
            switch (duJia.activateGetCdkOpenType) {
                case 1:
                    new GameBoxLauncher().toGameDetails()
                            .setUrl(box.downloadUrl).setTitle(title)
                            .setHtmlDialog(true).launch(activity);
                    break;
                case 2:
                    new GameBoxLauncher().toPostDetail(
                            Integer.parseInt(duJia.activateGetCdkTid),
                            Integer.parseInt(duJia.activateGetCdkForumsId),
                            "")
                            .setUrl(box.downloadUrl)
                            .setTitle(title)
                            .setHtmlDialog(true)
                            .launch(activity);
                    break;
                case 3: // 兑换码：兑换码地址入口
                    new GameBoxLauncher()
                            .setUrl(duJia.activateGetCdkUrl)
                            .setTitle(title)
                            .setHtmlDialog(true)
                            .launch(activity);
                    break;

                case 4:
                    new GameBoxLauncher()
                            .toActivityDetail(
                                    duJia.activateGetCdkActivityId,
                                    duJia.activateGetCdkActivityUrl)
                            .setUrl(duJia.activateGetCdkActivityUrl)
                            .setTitle(title)
                            .setHtmlDialog(true)
                            .launch(activity);
                    break;
                case 5: // 礼包模式
                    new GameBoxLauncher()
                            .toGiftDetail(duJia.activateGetCdkGiftId)
                            .setUrl(duJia.activateGetCdkGiftUrl)
                            .setTitle(title).setHtmlDialog(true)
                            .launch(activity);
                    break;
                default:
                    Navigator.toast(ResUtils.string("m4399_ea_activation_type_unknown"));
                    break;
            }

            // Uploaded after every branch, including the unknown type, but skipped if launching
            // threw.
            ReportUploader.uploadMark("dujia-cdkey-yxh");
        } catch (Exception e) {
            Logger.error(e);
            Navigator.toast(ResUtils.string("m4399_ea_activation_launch_error"));
        }
    }

    private void showActivationDialog() {
        // Not cancelable, so back presses leave it open; only a verified key or cancel() removes
        // it.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setLayout(ResUtils.layout("m4399_ea_activation_dialog"))
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.style("m4399.Theme.Dialog.Base"))
                .setCancelable(false);

        dialog = new AbsDialog(activity, builder) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Each touch is also passed to the verify manager before normal dialog handling.
                DeviceManager.getInstance().getVerifyManager().onTouch(event);
                return super.onTouchEvent(event);
            }

            // Empty; all setup happens in initData.
            @Override
            protected void initContent() {
            }

            @Override
            protected void initData() {
                ConfigModel.DuJia duJia = DeviceManager.getInstance().getTokenManager().dujia;
                // The title and button texts come from the DuJia config rather than fixed
                // resources.
                showCharSequence(ResUtils.id("m4399_ea_activation_id_tv_dialog_title"), duJia.activateTips);
                showCharSequence(ResUtils.id("m4399_ea_activation_id_tv_dialog_get_cdk_text"), duJia.activateGetCdkBtnText);
                showCharSequence(ResUtils.id("m4399_ea_activation_id_tv_dialog_confirm_text"), duJia.activateBtnOkText);

                bindClick(ResUtils.id("m4399_ea_activation_id_btn_dialog_get_cdk"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openCdKeyPage();
                            }
                        });

                // Captures this dialog so the nested listener can find the input field and dismiss
                // the dialog.
                final AbsDialog dialog = this;
                bindClick(ResUtils.id("m4399_ea_activation_id_btn_dialog_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView edtInput = ((Dialog) dialog)
                                        .findViewById(ResUtils.id("m4399_ea_activation_id_cdk_edt_dialog_input"));
                                final String cdKey = edtInput.getText().toString();
                                verifyCdKey(cdKey, new Callback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        // On success the key is saved and finishIfNotCancelled
                                        // runs before the dialog closes; on failure the dialog
                                        // stays open for another try.
                                        if (result.success()) {
                                            saveAndFinish(cdKey);
                                            ((Dialog) dialog).dismiss();
                                        }
                                        // The result message is shown as a toast for both
                                        // outcomes, and every confirm result is reported.
                                        Navigator.toastText(result.message());
                                        ReportUploader.uploadMark("dujia-cdkey-jh");
                                    }
                                });
                            }
                        });
            }
        };

        dialog.show();
    }

    private void showDialogIfNotCancelled() {
        if (!cancelled) {
            showActivationDialog();
        }
    }

    @Override
    public void start() {
        // Either activation flag skips all checks and succeeds immediately.
        if (ActivationState.isActivated()) {
            finishIfNotCancelled();
            return;
        }

        // A saved key is verified again rather than trusted; with none saved, the dialog is shown.
        final String cdKey = getSavedCdKey();
        if (cdKey != null) {
            verifyStoredCdKey(cdKey);
        } else {
            showDialogIfNotCancelled();
        }
    }

    @Override
    public void cancel() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Set after dismissing, so a verification still in flight neither calls back nor reopens
        // the dialog when it finishes.
        cancelled = true;
    }

    /**
     * CdKeyResponseParser represents the JSON response of the request to verify CD-Key.
     */
    private static class CdKeyResponseParser implements JsonModel {
        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Success requires the reply's "code" value to be 100, as checked by JsonChecker.
            return new JsonChecker().requireValue(100, "code").check(json);
        }

        /**
         * Nothing is read from the body beyond the success check.
         */
        @Override
        public void parse(JSONObject json) {
        }
    }

    /**
     * @return whether the activation state this gate stores counts as activated
     */
    public static boolean isActivated() {
        return ActivationState.isActivated();
    }

    private static class ActivationState {
        private static boolean isActivated() {
            // Activated if either the default-store flag or the flag in the "ea_pref" store is
            // true; both default to false.
            return Preferences.getBoolean("ea_activated", false)
                    || Preferences.of("ea_pref").getBoolean("key_cdkey", false);
        }
    }
}
