/*
 * Checks whether the user has agreed to the current login protocol and, if not, fetches a protocol
 * notice from the server and shows it in a dialog. It also uploads an agreement and resends a
 * failed upload. The agreed id is kept in Preferences under key_auth_agreement_protocol and
 * compared with the protocol id in DeviceManager's token manager; AgreementDialog and
 * ProtocolDialog both write that key and call uploadAgreement. The static protocolAgreed and
 * retryCount fields are shared between uploadAgreement's response handler and retryUpload.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtocolHelper {
    /**
     * The callback gets success straight away when the stored id is non-empty and equals the
     * current protocol, and also when the notice request fails; otherwise it gets whatever
     * ProtocolDialog's pressed button produces. The token manager and its login must be non-null,
     * since both are dereferenced here.
     */
    static void checkProtocol(final Activity activity, final Callback<Void> callback) {
        String agreedProtocolId = Preferences.getString("key_auth_agreement_protocol", "");
        String protocol = DeviceManager.getInstance().getTokenManager().login.protocol;
        if (!TextUtils.isEmpty(agreedProtocolId) && agreedProtocolId.equals(protocol)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        // The stored id, possibly empty, is sent as the protocol parameter, so the server receives
        // the previously agreed id rather than the current one.
        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("type", "1");
        params.put("protocol", agreedProtocolId);
        RequestBuilder.newPost()
                .setUrl("https://sdk-api.example/openapiv2/protocol-notice.html")
                .addBodyParams(params)
                .enqueueTyped(ProtocolNotice.class, new Callback<ProtocolNotice>() {
                    @Override
                    public void onResult(Result<ProtocolNotice> result) {
                        if (result.isSuccess()) {
                            new ProtocolDialog(activity, result.getData(), callback).show();
                        } else {
                            // A failed notice request does not block the caller; it is reported as
                            // success.
                            callback.onResult(Result.SUCCESS);
                        }
                    }
                });
    }

    /**
     * Sends the device info, the given protocol id and the current user's uid. A success response
     * clears protocolAgreed. An error response sets it and calls retryUpload when retryCount is
     * above zero. A response that is neither leaves the flag unchanged.
     */
    static void uploadAgreement(String agreedProtocolId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("protocol", agreedProtocolId);
        params.put("uid", DeviceManager.getInstance().getUser().uid);
        RequestBuilder.newPost()
                .setUrl("https://sdk-api.example/openapiv2/protocol-agree.html")
                .addBodyParams(params)
                .enqueueCallback(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        if (result.isSuccess()) {
                            protocolAgreed = false;
                        } else if (result.isError()) {
                            protocolAgreed = true;
                            if (retryCount > 0) {
                                retryUpload();
                            }
                        }
                    }
                });
    }

    // Re-sends the stored protocol id while the last upload failed, at most three times
    static void retryUpload() {
        // The count is checked before it is incremented, so with the flag set retryCount goes 0,
        // 1, 2, 3 across three calls and a fourth call does nothing. Nothing in this class resets
        // it.
        int maxRetry = 3;
        if (protocolAgreed && retryCount < maxRetry) {
            uploadAgreement(Preferences.getString("key_auth_agreement_protocol", ""));
            ++retryCount;
        }
    }

    /**
     * This is the response model for the protocol notice, valid only with code 200 and a non-empty
     * result field.
     */
    private static class ProtocolNotice implements JsonModel {
        @Override
        public boolean isSuccess(int code, JSONObject userJson) {
            return new JsonChecker()
                    .requireValue(200, "code")
                    .requireNonEmpty("result")
                    .check(userJson);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            content = result.optString("content");
            readText = result.optString("read");

            // With two or more buttons, entry 0 becomes the secondary (negative) button and entry
            // 1 the primary (positive) one, and later entries are ignored. A single entry becomes
            // the primary button. An empty array returns after the texts are set, leaving both
            // labels empty. A missing array has the same effect.
            JSONArray array = result.optJSONArray("buttons");
            if (array != null) {
                JSONObject btnPrimary;
                if (array.length() > 1) {
                    JSONObject btnSecondary = array.optJSONObject(0);
                    btnPrimary = array.optJSONObject(1);
                    secondaryText = btnSecondary.optString("name");
                    secondaryFunc = btnSecondary.optString("func");
                } else if (array.length() > 0){
                    btnPrimary = array.optJSONObject(0);
                } else {
                    return;
                }
                primaryText = btnPrimary.optString("name");
                primaryFunc = btnPrimary.optString("func");
            }
        }

        private String title;
        private String content;
        private String readText;

        /**
         * These default to empty, so an absent button gives a null label to ProtocolDialog's
         * builder.
         */
        private String primaryText = "";
        private String primaryFunc;
        private String secondaryText = "";
        private String secondaryFunc;
    }

    /**
     * Uses the same layout and behaviour as AgreementDialog but is built from a ProtocolNotice and
     * shown only by checkProtocol.
     */
    private static class ProtocolDialog extends AbsActionDialog implements Callback<String> {

        private final ProtocolNotice protocol;

        private ProtocolDialog(Activity activity, ProtocolNotice protocol, Callback<Void> callback) {
            super(activity, new AbsDialog.Builder()
                    .setLayout(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                    .setWidth(ResUtils.getDimen("m4399_dialog_width_medium"))
                    .setNegativeButton(
                            TextUtils.isEmpty(protocol.secondaryText) ? null
                                    : Html.fromHtml(protocol.secondaryText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButton(protocol.secondaryFunc, dialog, callback);
                                }
                            })
                    .setPositiveButton(
                            TextUtils.isEmpty(protocol.primaryText) ? null
                                    : Html.fromHtml(protocol.primaryText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButton(protocol.primaryFunc, dialog, callback);
                                }
                            }));

            setOwnerActivity(activity);
            this.protocol = protocol;

            // Set when the dialog is built and cleared only by the ok branch of handleButton.
            Preferences.putBoolean("key_need_agree", true);
        }

        private static void handleButton(String buttonFunc, DialogInterface dialog,
                                         Callback<Void> callback) {
            Result<Void> result;
            // Here the protocol id is read straight from DeviceManager's login config. Cancel
            // stores it, and its code-1 result then goes through the shared call at the end. Ok
            // gives SUCCESS and kill_process gives 5; an unknown func leaves the dialog open and
            // sends nothing.
            switch (buttonFunc) {
                case "ok":
                    // With no network, only a toast appears; the dialog stays open and no result
                    // is sent.
                    if (!ActivityUtils.isNetworkAvailable()) {
                        Navigator.showToast(ResUtils.getString("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    Preferences.putString("key_auth_agreement_protocol",
                            DeviceManager.getInstance().getTokenManager().login.protocol);
                    Preferences.putBoolean("key_need_agree", false);
                    ProtocolHelper.uploadAgreement(
                            DeviceManager.getInstance().getTokenManager().login.protocol);
                    result = Result.SUCCESS;
                    break;
                case "cancel":
                    dialog.dismiss();
                    // Storing the id on cancel means the next checkProtocol call skips the notice
                    // request for this protocol.
                    Preferences.putString("key_auth_agreement_protocol",
                            DeviceManager.getInstance().getTokenManager().login.protocol);
                    result = new Result<>(
                            1, false, ResUtils.getString("m4399_ope_account_login_disagreement"));
                    break;
                case "kill_process":
                    dialog.dismiss();
                    result = new Result<>(
                            5, false, ResUtils.getString("m4399_ope_quit_game"));
                    break;
                default:
                    return;
            }
            callback.onResult(result);
        }

        @Override
        public void onResult(Result<String> result) {
            ActionDispatcher.dispatchAction(getOwnerActivity(), this, result.getData());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Hides the placeholder on each focus change and shows it again after 500 ms.
            final View placeholder = findViewById(ResUtils.getId("m4399_ope_id_agreement_placeholder"));
            placeholder.setVisibility(View.GONE);
            placeholder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    placeholder.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        @Override
        protected void initData() {
            MaxHeightScrollView scrollView = (MaxHeightScrollView)
                    findViewById(ResUtils.getId("m4399_ope_id_msv_read"));
            // The read area is capped at 70 dp, converted to pixels.
            scrollView.setMaxHeightIntValue(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f,
                            ResUtils.getResources().getDisplayMetrics()));

            AlignTextView titleView = findViewById(ResUtils.getId("m4399_ope_id_atv_title"));
            AlignTextView contentView = findViewById(ResUtils.getId("m4399_ope_id_atv_content"));
            AlignTextView readView = findViewById(ResUtils.getId("m4399_ope_id_atv_read"));

            titleView.setAlignText(protocol.title,
                    ResUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
            contentView.setAlignText(protocol.content,
                    ResUtils.getColor("m4399_ope_color_333333"), 4, 14);
            readView.setAlignText(protocol.readText,
                    ResUtils.getColor("m4399_ope_color_666666"), 4, 10);

            // Link taps in any of the three texts arrive at onResult and go on to
            // ActionDispatcher.
            titleView.setOnALabelClick(this);
            contentView.setOnALabelClick(this);
            readView.setOnALabelClick(this);
        }
    }

    /**
     * Set after an error response to an upload and cleared after a successful one; retryUpload
     * resends only while it is true.
     */
    private static boolean protocolAgreed;
    /**
     * Counts the resends made by retryUpload and is only ever incremented.
     */
    private static int retryCount;
}
