/*
 * Picks and installs the login provider for the device's current carrier and keeps it in impl,
 * which LoginManager reads as the current service. initService either rejects the carrier, reuses
 * the installed provider when the new one has the same name, or installs a fresh provider by
 * calling its login and waiting for the result. Outcomes reach the caller through SelectCallback,
 * and rejections may also be sent as trace reports.
 */
package cn.m4399.operate.account.login.provider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.JsonPayloadBuilder;
import cn.m4399.operate.ResultListener3;
import cn.m4399.operate.TraceReportRequest;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

class ServiceSelector {
    private LoginImpl impl;

    private void reportSelection(Result<?> result) {
        TraceReportRequest.reportErrors(new JsonPayloadBuilder()
                .putSubject("select_p3rd")
                .putResult(result)
                .build());
    }

    /**
     * Only the mobile data network is checked; a device on Wi-Fi alone counts as not connected
     * here.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE);

        return network != null && network.isConnected();
    }

    /**
     * Select the login service for the current carrier.
     *
     * @param config   p3rd config
     * @param callback Selection callback
     */
    void initService(ClientConfig config, SelectCallback callback) {
        Carrier carrier = Carrier.current();
        Logger.verbose("****** x.0 Init LoginImpl, %s ----> %s",
                impl == null ?
                        Carrier.Other : impl.getName2(),
                carrier.name());

        Result<?> reporter;
        // An unrecognized carrier drops the installed provider. The caller hears of it first; the
        // trace report is sent only when mobile data is up and a SIM operator is known.
        if (carrier == Carrier.Other) {
            impl = null;

            String message = ResUtils.getString(ResUtils.getStringId("m4399_login_error_over_limit"));
            callback.onSelected(-10008L, message, null);
            if (!isNetworkConnected() || TextUtils.isEmpty(Carrier.getSimOperator())) {
                return;
            }
            reporter = new Result<>(-10008, false, message);
        } else {
            // The provider type for this carrier is looked up in the config under the carrier's
            // lowercase name.
            String type = config.getProviderValue(carrier.name().toLowerCase());
            Logger.verbose("****** use service type: %s, %s", carrier.name(), type);
            LoginImpl newService = carrier.createProvider(type);
            if (newService != null) {
                // Providers are compared by getName2, so a same-named provider reuses the
                // installed instance and skips login, and the freshly created one is dropped.
                if (impl != null && impl.getName2().equals(newService.getName2())) {
                    Logger.info("****** x.1 Use current LoginImpl ");
                    callback.onSelected(0L, "OK", impl);
                    return;
                }

                // Assigned before login() finishes; if initialisation then fails, impl is
                // cleared again.
                impl = newService;
                impl.login(config, new ResultListener3() {
                    @Override
                    public void onResult(long code, String message) {
                        Logger.verbose("****** x.1 Init LoginImpl: %s, %s", code, message);
                        boolean success = code == 0L;
                        // The identity check keeps a failure from clearing a provider that a later
                        // initService call has already installed in the meantime.
                        if (!success && impl == newService) {
                            impl = null;
                        }
                        Logger.debug("====== x.1 Init LoginImpl: %s, %s", code, message);
                        callback.onSelected(code, message, success ? impl : null);
                    }
                });

                return;
            }

            String message = ResUtils.getString(ResUtils.getStringId("m4399_login_error_over_limit"));
            callback.onSelected(-10008L, message, null);
            reporter = new Result<>(-10008, false, message);
        }

        reportSelection(reporter);
    }

    LoginImpl getCurrentImpl() {
        return impl;
    }

    interface SelectCallback {
        void onSelected(long code, String message, LoginImpl impl);
    }
}
