/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): the app's
 * layouts for the auth page, its privacy dialog and its agreement page, the ids of the views the
 * SDK drives in them, and the page's transitions.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    public final int authLayoutId;
    public final int navReturnId;
    public final int phoneId;
    public final int brandId;
    public final int loginButtonId;
    public final int loadingId;
    public final int loginTextId;
    public final int otherLoginWayId;
    public final int privacyCheckboxId;
    public final int privacyTextId;
    public final int privacyDialogLayoutId;
    public final int dialogPrivacyId;
    public final int dialogCancelId;
    public final int dialogConfirmId;
    public final int webviewLayoutId;
    public final int webviewReturnId;
    public final int webviewProgressId;
    public final int webviewId;
    public final int startEnterAnim;
    public final int startExitAnim;
    public final int finishEnterAnim;
    public final int finishExitAnim;

    private AuthPageConfig(Builder b) {
        authLayoutId = b.authLayoutId;
        navReturnId = b.navReturnId;
        phoneId = b.phoneId;
        brandId = b.brandId;
        loginButtonId = b.loginButtonId;
        loadingId = b.loadingId;
        loginTextId = b.loginTextId;
        otherLoginWayId = b.otherLoginWayId;
        privacyCheckboxId = b.privacyCheckboxId;
        privacyTextId = b.privacyTextId;
        privacyDialogLayoutId = b.privacyDialogLayoutId;
        dialogPrivacyId = b.dialogPrivacyId;
        dialogCancelId = b.dialogCancelId;
        dialogConfirmId = b.dialogConfirmId;
        webviewLayoutId = b.webviewLayoutId;
        webviewReturnId = b.webviewReturnId;
        webviewProgressId = b.webviewProgressId;
        webviewId = b.webviewId;
        startEnterAnim = b.startEnterAnim;
        startExitAnim = b.startExitAnim;
        finishEnterAnim = b.finishEnterAnim;
        finishExitAnim = b.finishExitAnim;
    }

    public static class Builder {
        int authLayoutId;
        int navReturnId;
        int phoneId;
        int brandId;
        int loginButtonId;
        int loadingId;
        int loginTextId;
        int otherLoginWayId;
        int privacyCheckboxId;
        int privacyTextId;
        int privacyDialogLayoutId;
        int dialogPrivacyId;
        int dialogCancelId;
        int dialogConfirmId;
        int webviewLayoutId;
        int webviewReturnId;
        int webviewProgressId;
        int webviewId;
        int startEnterAnim;
        int startExitAnim;
        int finishEnterAnim;
        int finishExitAnim;

        public Builder setAuthActivityLayoutId(int layoutId) {
            authLayoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton,
                                              int loading, int loginText, int otherLoginWay,
                                              int privacyCheckbox, int privacyText) {
            navReturnId = navReturn;
            phoneId = phone;
            brandId = brand;
            loginButtonId = loginButton;
            loadingId = loading;
            loginTextId = loginText;
            otherLoginWayId = otherLoginWay;
            privacyCheckboxId = privacyCheckbox;
            privacyTextId = privacyText;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            privacyDialogLayoutId = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            dialogPrivacyId = privacy;
            dialogCancelId = cancel;
            dialogConfirmId = confirm;
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            webviewLayoutId = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int returnButton, int progress, int webview) {
            webviewReturnId = returnButton;
            webviewProgressId = progress;
            webviewId = webview;
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            startEnterAnim = enterAnim;
            startExitAnim = exitAnim;
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            finishEnterAnim = enterAnim;
            finishExitAnim = exitAnim;
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
