/*
 * Web dialog for reporting a violation, built on UserCenterDialog. initData registers this object
 * as a script bridge under two names, starts an asynchronous fetch of customer-service settings,
 * and builds a navigation bar with a service icon and a return-to-game button. The page calls arg
 * to read the game key, the user state and any extra parameters, and calls onCommitSuccess to
 * close the dialog. The fetch callback fills enterUrl and serviceConfig, which the service icon's
 * click handler later passes to CustomerServiceLauncher.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends UserCenterDialog {
    /**
     * enterUrl and serviceConfig stay null until the fetch returns a customer block, and the
     * service click handler passes whatever they hold at that moment.
     */
    private String enterUrl;
    private String navTitle;
    private JSONObject serviceConfig;
    private Map<String, String> extraParams;

    protected ReportViolationDialog(Activity activity) {
        // The base registers its close receiver on this activity's application; the remaining
        // setup happens in initData.
        super(activity, false, null, 0);
    }

    /**
     * Posts the device info, func=customer and the user state. Any failed result or a code other
     * than 200 is dropped without changing the fields.
     */
    private void loadServiceConfig() {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("func", "customer");
        params.put("state", DeviceManager.getInstance().getUser().state);

        RequestBuilder.newPost().setUrl("https://m.sdk-api.example/openapiv2/conf.html")
                .addBodyParams(params)
                .enqueueTyped(JsonResult.class, new Callback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> r) {
                        if (!r.isSuccess() || r.getCode() != 200) return;

                        JSONObject data = r.getValue().getData().optJSONObject("customer");
                        if (data != null) {
                            // The success path calls setViewInvisible with true on the service
                            // icon; initData calls it with false right after building the bar.
                            setViewInvisible(ResUtils.id("m4399_ope_id_iv_service"), true);
                            enterUrl = data.optString("enter_url");
                            serviceConfig = data.optJSONObject("config");
                        }
                    }
                });
    }

    @JavascriptInterface
    @Keep
    public String arg() {
        try {
            // Produces an object with game_key, state and then each extraParams entry. For
            // example, extras {"type":"chat"} give {"game_key":…,"state":…,"type":"chat"}.
            JSONStringer json = new JSONStringer().object();
            json.key("game_key").value(AppConfigHolder.get().getConfig().getGameKey());
            json.key("state").value(DeviceManager.getInstance().getUser().state);
            if (extraParams != null) {
                for (String k : extraParams.keySet()) {
                    json.key(k).value(extraParams.get(k));
                }
            }
            json.endObject();
            return json.toString();
        } catch (JSONException e) {
            // A JSONException makes the page receive an empty string instead of an object.
            return "";
        }
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        this.closeDialog();
    }

    @Override
    protected void initData() {
        super.initData();
        // The same object is registered under two names, so page scripts can call arg or
        // onCommitSuccess through either one.
        webView.addJavascriptInterface(this, "reportViolationNatives");
        webView.addJavascriptInterface(this, "CommitComplaintsSuccess");

        // The request is asynchronous, so initData continues and builds the bar before the
        // callback runs.
        loadServiceConfig();

        NavigationBar navBar = new NavigationBar(findViewById(ResUtils.id("m4399_ope_id_ll_container")));
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).setTitle(navTitle)
                .setTools(ResUtils.layout("m4399_ope_extension_nav_tools_iv_text"), new NavigationBar.Item(
                                ResUtils.id("m4399_ope_id_iv_service"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launching is gated on the online config's customer switch. Otherwise a
                        // tap on the icon does nothing.
                        if (DeviceManager.getInstance().getOnlineConfig().customer.switched) {
                            new CustomerServiceLauncher().openCustomerService(
                                    getOwnerActivity(), enterUrl, serviceConfig);
                        }
                    }
                }), new NavigationBar.Item( ResUtils.id("m4399_ope_id_tv_to_game"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeDialog();
                            }
                        }));
        setViewInvisible(ResUtils.id("m4399_ope_id_iv_service"), false);
    }
}
