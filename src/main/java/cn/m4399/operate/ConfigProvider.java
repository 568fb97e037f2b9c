/*
 * Gathers what a carrier's auth page needs: layout, dialog and web view resources, transition
 * animations, the privacy group, extra buttons and extra token-exchange parameters. Setters return
 * this, so calls chain. Several getters are plain aliases of others, so two names give the same
 * value. Resource ids are resolved by name through ResUtils on each call, not cached. The app logo
 * comes from the application info.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ResUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * How a carrier's auth page looks and acts: its layouts and transitions, the privacy text, the
 * extra buttons on it and what the token exchange carries besides the carrier's answer.
 */
public class ConfigProvider {
    /**
     * False until setShowPrivacy is called, so the privacy box starts unticked by default.
     */
    private boolean privacyChecked;
    /**
     * Default group: no first entry, and an operator privacy text coloured by the named colour
     * resource.
     */
    private PrivacyGroup privacy = new PrivacyGroup(null,
            new PrivacyGroup.OperatorPrivacy(ResUtils.getColorId("m4399_ope_color_666666")));
    /**
     * An empty array, not null, so callers can loop over getButtons without a check.
     */
    private ButtonSpec[] buttons = new ButtonSpec[0];
    /**
     * Starts empty. getExtraParams returns this same map, so entries a caller puts into it go with
     * the exchange.
     */
    private final Map<String, String> extraParams = new HashMap<>();
    /**
     * The page closes after a failed login, unless another way to log in is shown on it.
     */
    private final boolean autoFinish = true;

    /**
     * @param checked whether the privacy box starts ticked
     */
    public ConfigProvider setShowPrivacy(boolean checked) {
        // Sets only the start state of the box; the page reads it through isPrivacyChecked.
        this.privacyChecked = checked;
        return this;
    }

    public ConfigProvider setPrivacy(PrivacyGroup privacy) {
        this.privacy = privacy;
        return this;
    }

    /**
     * @param buttons the page's extra buttons, each by its view id
     */
    public ConfigProvider setButtons(ButtonSpec... buttons) {
        // Keeps the array given. A call with no arguments leaves an empty array, but an explicit
        // null is stored as null.
        this.buttons = buttons;
        return this;
    }

    public PrivacyGroup getPrivacyGroup() {
        return privacy;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public ButtonSpec[] getButtons() {
        return buttons;
    }

    /**
     * @return the buttons bound in the page's extend-view container
     */
    public ButtonSpec[] getExtendViews() {
        // Same array as getButtons; the page uses it for its extend-view container.
        return getButtons();
    }

    /**
     * @return parameters the token exchange sends along; none by default
     */
    public Map<String, String> getExtraParams() {
        // Returns the live field, not a copy.
        return extraParams;
    }

    public boolean isAutoFinish() {
        return autoFinish;
    }

    /**
     * @return the auth page's layout; it holds the ct_account_* views the carriers' pages bind
     */
    public int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_onekey_auth_page");
    }

    public int getAuthLayoutId() {
        // Alias of getLayoutId.
        return getLayoutId();
    }

    public int getPrivacyDialogLayoutId() {
        return ResUtils.layoutId("m4399_ope_onekey_privacy_dialog");
    }

    public int getDialogLayout() {
        // Alias of getPrivacyDialogLayoutId.
        return getPrivacyDialogLayoutId();
    }

    public int getWebviewLayoutId() {
        return ResUtils.layoutId("m4399_ope_onekey_privacy_webview");
    }

    /**
     * @return the game's own icon, or 0 when it has none
     */
    public int getAppLogo() {
        // Reads the icon from the application info of the app context at each call.
        return AppContext.getContext().getApplicationInfo().icon;
    }

    public int getLogoResId() {
        // Alias of getAppLogo.
        return getAppLogo();
    }

    public int getStartEnterAnim() {
        return ResUtils.animId("m4399_ope_support_slide_in_right");
    }

    public int getStartExitAnim() {
        return ResUtils.animId("m4399_ope_support_slide_out_left");
    }

    public int getFinishEnterAnim() {
        return ResUtils.animId("m4399_ope_support_slide_in_left");
    }

    public int getFinishExitAnim() {
        return ResUtils.animId("m4399_ope_support_slide_out_right");
    }

    /**
     * An extra button of the auth page: the view's id and what a click on it does.
     */
    public static class ButtonSpec {
        public final int id;
        public final View.OnClickListener listener;

        public ButtonSpec(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
