/*
 * Loads the game configuration in two chained POST requests that send the same device-info
 * parameters. The first response is parsed into a ConfigModel. If it succeeds, the second
 * request's data is applied onto that model, and only then does the caller's callback receive it.
 * A busy flag drops overlapping calls until the chain ends. A network failure opens a retry
 * dialog; its retry button goes through RetryClickListener, RequestThrottle and RetryCallback,
 * then calls fetchConfig again with that dialog. Any other failure is reported as an event and
 * shown in a dialog offering to quit.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class ConfigFetcher {
    /**
     * Model from the most recent successful first request; fetchFuncSwitch applies the second
     * response onto this object, so it must be assigned before that method runs.
     */
    ConfigModel config;

    /**
     * Set from the start of a fetch until its chain ends. A failed first request clears it at
     * once, while a successful one leaves it set until the second request answers.
     */
    private boolean mRequesting;

    /**
     * First attempt: no retry dialog exists yet, so a network failure here opens a new one.
     */
    public void loadConfig(Activity activity, Callback<ConfigModel> callback) {
        fetchConfig(activity, null, callback);
    }

    /**
     * dialog is null on a first attempt and is the open retry dialog on a retry; the chain
     * dismisses it on any outcome other than a network error.
     */
    final void fetchConfig(final Activity activity, final AbsActionDialog dialog,
                           final Callback<ConfigModel> callback) {
        // A call made while a chain is running returns at once and its callback is never invoked.
        if (mRequesting) {
            return;
        }
        mRequesting = true;
        final Map<String, String> params = new HashMap<>();
        final DeviceManager deviceManager = DeviceManager.getInstance();
        // This map is sent with both requests and is also attached to the error event by
        // reportInitError.
        params.put("device", deviceManager.getDeviceInfo());
        final RequestBuilder builder = RequestBuilder.newPost()
                .setUrl("https://m.gameservice.example/openapiv2/conf.html")
                .addBodyParams(params);
        builder.enqueueTyped(ConfigModel.class, new Callback<ConfigModel>() {
            @Override
            public void onResult(Result<ConfigModel> result) {
                if (result.isSuccess()) {
                    // Keep the parsed first response; the busy flag stays set because the chain
                    // continues with the second request.
                    config = result.getData();
                    fetchFuncSwitch(activity, dialog, params, callback);
                } else {
                    // On a network error the callback is not called yet: an open retry dialog
                    // stays up, or a new one opens.
                    if (result.isNetworkError()) {
                        showRetryDialog(activity, dialog, callback, result);
                    } else {
                        reportInitError(params, result);
                        showQuitDialog(activity, callback, result);
                        // Once a non-network failure is shown, the retry dialog has no further use
                        // and is closed behind the quit dialog.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    // Cleared only on this failure path; the success path leaves clearing to
                    // fetchFuncSwitch.
                    mRequesting = false;
                }
            }
        });
    }

    private void fetchFuncSwitch(final Activity activity, final AbsActionDialog dialog,
                                 final Map<String, String> params,
                                 final Callback<ConfigModel> callback) {
        final RequestBuilder builder = RequestBuilder.newPost()
                .setUrl("https://m.gameservice.example/openapiv2/func-switch.html")
                .addBodyParams(params);
        builder.enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.isSuccess()) {
                    // result.getData() is the JsonResult, and its own getData() is the JSON object
                    // applied onto the model kept from the first request.
                    config.applyConfig(result.getData().getData());
                    // The caller receives the filled model, wrapped with the status of the second
                    // response.
                    callback.onResult(new Result<>(result, config));
                } else {
                    if (result.isNetworkError()) {
                        showRetryDialog(activity, dialog, callback, result);
                    } else {
                        reportInitError(params, result);
                        showQuitDialog(activity, callback, result);
                    }
                }

                // the retry dialog stays open while a network error can still be retried
                if (!result.isNetworkError() && dialog != null) {
                    dialog.dismiss();
                }
                // Cleared after every second response, success or failure, so a later retry click
                // can start a new chain.
                mRequesting = false;
            }
        });
    }

    /**
     * Shows the failure message as the title with a single quit button. Only the click closes the
     * dialog and passes the failed result on, so the caller learns of the failure at that moment.
     */
    private void showQuitDialog(final Activity activity, final Callback<ConfigModel> callback,
                                final Result<?> result) {
        final ConfirmDialog dialog = new ConfirmDialog(activity,
                new AbsDialog.Builder().setTitle2(result.getMessage())
                        .setPositiveButtonRes(ResUtils.getString("m4399_ope_quit_game"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        callback.onResult(new Result<ConfigModel>(result));
                                    }
                                }));
        dialog.show();
    }

    /**
     * Sends an init.config event carrying the request parameters and the failure's code and
     * message; both fetch steps call it only for non-network failures.
     */
    private void reportInitError(Map<String, String> params, Result<?> result) {
        new EventReporter()
                .setEvent("init.config")
                .setParams(params)
                .setCode(result.getCode())
                .setMessage(result.getMessage())
                .send();
    }

    /**
     * Builds a dialog only when none is passed in. When a retry fails again with a network error,
     * the dialog already open is left as it is and its retry button can be pressed again.
     */
    private void showRetryDialog(Activity activity,
                                 final AbsActionDialog dialog,
                                 final Callback<ConfigModel> callback, final Result<?> result) {
        if (dialog == null) {
            final AbsDialog.Builder builder = new AbsDialog.Builder();
            // The retry click is handled by RetryClickListener, which holds this fetcher, the
            // activity and the callback for the next attempt.
            builder.setPositiveButtonRes(ResUtils.getString("m4399_action_retry"),
                    new RetryClickListener(this, activity, callback));
            // The negative button depends on the app config's init-cancelable flag: either cancel
            // or quit.
            if (AppConfigHolder.getInstance().getConfig().isInitCancelable()) {
                builder.setNegativeButtonRes(ResUtils.getString("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Cancelling reports Result.CANCELED to the caller rather than the
                                // network failure.
                                callback.onResult(new Result<ConfigModel>(Result.CANCELED));
                            }
                        });
            } else {
                builder.setNegativeButtonRes(ResUtils.getString("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Quitting hands the original network failure to the caller.
                                callback.onResult(new Result<ConfigModel>(result));
                            }
                        });
            }
            final NetworkErrorDialog errorDialog = new NetworkErrorDialog(activity, builder);
            errorDialog.show();
        }
    }
}
