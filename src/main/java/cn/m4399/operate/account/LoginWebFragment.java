/*
 * Hosts the web login page and turns its outcome into a call to LoginManager.handleLoginResult.
 * The page's OAuth callback URL is caught by a bridge and fetched as an OauthModel. A response
 * that needs a captcha shows a verify dialog and refetches with the captcha until the login ends,
 * is cancelled or fails. Customer service links open in their own route, and the page can ask for
 * game box OAuth or a game box download through a JavaScript interface. resultHandled keeps
 * closePage from adding a user-cancelled code 18 once a fetched result has been passed on.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.Downloader;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.util.dialog.LoadingDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.WebBridge;
import cn.m4399.operate.support.component.webview.WebErrorHandler;
import cn.m4399.operate.support.network.RequestBuilder;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    private GameBoxOauth gameBoxOauth;
    private String oauthAction;
    /**
     * Created anew by each loginWithUrl call and dismissed on every path that ends or pauses the
     * login.
     */
    private LoadingDialog loadingDialog;
    // Set once the page has handed a login result on; closing it before then is a cancel.
    private boolean resultHandled;

    /**
     * Sets resultHandled before closePage so the close is not reported as a cancel, then forwards
     * the result. The login type is saved to preferences only when the result carries a user.
     */
    private void handleLoginResult(Result<OauthModel> loginResult) {
        loadingDialog.dismiss();
        resultHandled = true;
        if (loginResult.getData() != null) {
            UserModel user = loginResult.getData().user;
            if (user != null) {
                Preferences.put("key_login_type", user.accountType);
            }
        }
        closePage();
        LoginManager.getInstance().handleLoginResult(loginResult);
    }

    @Override
    protected boolean isStateValid() {
        // Set up here, before the parent's check, so gameBoxOauth and the action exist for later
        // JavaScript calls and activity results.
        oauthAction = getArguments()
                .getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
        gameBoxOauth = new GameBoxOauth();
        return super.isStateValid();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gameBoxOauth.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The page calls WechatSupport under the name javaWechatLoginSupport.
        jsBridge.addInterface(new WechatSupport(), "javaWechatLoginSupport");
        jsBridge.setDownloader(new GameBoxDownloader());
        setupWebView();
        DeviceUtil.init(getActivity());
    }

    private void setupWebView() {
        // Binds one error handler and two URL bridges to this page's web view. It is called again
        // after a cancelled captcha.
        jsBridge.bind(
                webKey, new WebErrorHandler() {
                    @Override
                    public void onLoadError(String url, String erroInfo) {
                        // The parent's handling of the load error runs first; the failure is then
                        // reported as a login.web.load_url event with the URL and user agent.
                        LoginWebFragment.super.onPageLoadError(url, erroInfo);

                        new EventReporter().event("login.web.load_url")
                                .url(url)
                                .userAgent(jsBridge.getUserAgent())
                                .message(erroInfo)
                                .send();
                    }
                }, new WebBridge() {
                    @Override
                    public boolean handle(WebView view, String url) {
                        // Claims the OAuth callback URL and hands it to loginWithUrl, which
                        // fetches it as an OauthModel.
                        loginWithUrl(url);

                        return true;
                    }

                    @Override
                    public boolean canHandle(String url) {
                        return url.startsWith("https://m.4399api.com/openapi/oauth-callback.html");
                    }
                }, new WebBridge() {
                    @Override
                    public boolean handle(WebView view, String url) {
                        // Opens links containing sdk_54kf in the customer service route; unlike
                        // the callback bridge, this handler returns false.
                        CustomerServiceLauncher.newCustomerServiceRoute()
                                .withUrl(url)
                                .start(LoginWebFragment.this.getActivity(), OperateActivity.class);
                        return false;
                    }

                    @Override
                    public boolean canHandle(String url) {
                        return url.contains("sdk_54kf");
                    }
                }
        );
    }

    /**
     * Shows a loading dialog that stays up until a result is handled, a captcha is cancelled or a
     * failure is reported. A response whose code OauthModel.isSuccess rejects goes to
     * reportLoginCallback; an accepted one goes to handleLoginResponse.
     */
    private void loginWithUrl(final String loginUrl) {
        loadingDialog = new LoadingDialog(getActivity(), ResUtils.getStringId("m4399_ope_loading"));
        loadingDialog.show();
        RequestBuilder.newGet()
                .setUrl(loginUrl)
                .enqueueTyped(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> loginResult) {
                        if (!loginResult.isSuccess()) {
                            reportLoginCallback(loginUrl, loginResult);
                        } else {
                            handleLoginResponse(loginUrl, loginResult);
                        }
                    }
                });
    }

    /**
     * Reports the failed callback as a login.web.calllback event with its code and message, then
     * passes the failure on and closes. resultHandled is set first, so the close adds no cancel.
     */
    private void reportLoginCallback(String postLoginUrl, Result<OauthModel> loginResult) {
        loadingDialog.dismiss();
        resultHandled = true;
        new EventReporter().event("login.web.calllback")
                .url(postLoginUrl)
                .code(loginResult.getCode())
                .message(loginResult.getMessage())
                .send();
        LoginManager.getInstance().handleLoginResult(loginResult);
        closePage();
    }

    /**
     * Only codes 101, 103 and 104 need a captcha. Every other accepted code, such as 100, 200 or
     * 607, is passed on as the login result, and quick login is turned off.
     */
    private void handleLoginResponse(final String loginUrl, Result<OauthModel> loginResult) {
        OauthModel oauthModel = loginResult.getData();

        // If need to captcha
        if (oauthModel.isNeedVerify()) {
            if (ActivityUtils.isActivityValid(getActivity())) { // show captcha dialog
                new VerifyDialogLauncher()
                        .showVerifyDialog(getActivity(), oauthModel.verifyModel, "",
                                new Callback<VerifyResult>() {
                                    @Override
                                    public void onResult(Result<VerifyResult> verifyResult) {
                                        // On success, the callback is refetched with the captcha.
                                        // A cancel is recognised only by its message matching the
                                        // m4399_ope_verify_cancelled string; it leaves the page
                                        // open with the web view rebound. Any other failure ends
                                        // the login with the verify result.
                                        if (verifyResult.isSuccess()) {    // captcha
                                            verifyCaptcha(loginUrl, verifyResult.getData());
                                        } else if (ResUtils.getString(ResUtils.getStringId("m4399_ope_verify_cancelled"))
                                                .equals(verifyResult.getMessage())) {
                                            setupWebView();
                                            loadingDialog.dismiss();
                                        } else {
                                            handleLoginResult(new Result<>(verifyResult));
                                        }
                                    }
                                }
                        );
            } else {
                // With no valid activity to show the dialog on, a new result built from the
                // response is passed on, and the login ends.
                handleLoginResult(new Result<>(loginResult));
            }
        } else {
            handleLoginResult(loginResult);

            LoginManager.getInstance().disableQuickLogin();
        }
    }

    /**
     * Refetches the same callback URL with a captcha parameter. An accepted response goes back
     * through handleLoginResponse, so a further captcha request opens a new dialog.
     */
    private void verifyCaptcha(final String postLoginUrl, VerifyResult verifyResult) {
        RequestBuilder.newGet()
                .setUrl(postLoginUrl)
                .addParam("captcha", verifyResult.getCaptcha())
                .enqueueTyped(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> loginResult) {
                        if (!loginResult.isSuccess()) {
                            reportLoginCallback(postLoginUrl, loginResult);
                            return;
                        }
                        handleLoginResponse(postLoginUrl, loginResult);
                    }
                });
    }

    @Override
    public boolean canGoBack() {
        // If the web view is no longer bound, back counts as the user cancelling: the page closes
        // and code 18 is reported.
        if (!jsBridge.isBound(webKey)) {
            closePage();
        }
        return true;
    }

    /**
     * Closing the page before it has handed a login result on reports code 18, the user
     * cancelled.
     */
    @Override
    public void closePage() {
        super.closePage();
        if (!resultHandled) {
            resultHandled = true;
            int message = ResUtils.getStringId("m4399_ope_account_login_user_cancelled");
            LoginManager.getInstance()
                    .handleLoginResult(new Result<>(18, false, message));
        }
    }

    /**
     * JavaScript interface methods run off the UI thread, so startDownloadGameBox posts its
     * download to the UI thread.
     */
    @Keep
    public class WechatSupport {

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return ActivityUtils.isGameBoxInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return ActivityUtils.isWechatInstalled();
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Looks up the download task for this URL under the game center package and returns
            // its status code to the page.
            DownloadTask task = Downloader.taskOf(url, "com.m4399.gamecenter");
            return task.getStatus();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (ActivityUtils.isActivityValid(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download URL comes from the token manager's game box settings, not
                        // from the page.
                        new Downloader().download(DeviceManager.getInstance().getTokenManager().gamebox.downloadUrl,
                                "com.m4399.gamecenter");
                    }
                });
            }
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Starts game box OAuth with the action read from the arguments in isStateValid.
            gameBoxOauth.startGameBoxOauth(LoginWebFragment.this, oauthAction);
        }
    }

    /**
     * The download handler set on the JavaScript bridge. On each status event it re-reads the game
     * center task for the same URL and reacts to its status.
     */
    private static class GameBoxDownloader extends Downloader {
        @Override
        protected void onStatus(DownloadTask task) {
            DownloadTask gbTask = Downloader.taskOf(task.getUrl(), "com.m4399.gamecenter");
            // The status comes from the task looked up by URL, while restarts and the file path
            // use the task passed in.
            int status = gbTask.getStatus();

            switch (status) {
                case 0:
                    Logger.info("game box already download and use it");
                    break;
                case 2:
                    Navigator.showToast(ResUtils.getStringId("m4399_download_toast_running"));
                    break;
                // For status 8, the file on disk decides. An existing file shows the success toast
                // when it is installable and the open-file toast otherwise; a missing file
                // restarts the download.
                case 8:
                    File fileToInstall = new File(task.getFilePath());
                    if (fileToInstall.exists()) {
                        int resId = AppInfo.isInstallable(task.getFilePath()) ?
                                ResUtils.getStringId("m4399_download_toast_success") :
                                ResUtils.getStringId("m4399_download_toast_open_file");

                        Navigator.showToast(resId);
                    } else {
                        Navigator.showToast(ResUtils.getStringId("m4399_download_toast_pending"));
                        task.start();
                    }
                    break;
                // Any other status starts the task and shows the pending toast.
                default:
                    task.start();
                    Navigator.showToast(ResUtils.getStringId("m4399_download_toast_pending"));
                    break;
            }
        }

        @Override
        public void downloadGameBox(String silentUrl) {
            // Downloads the given silent URL under the game center package.
            super.download(silentUrl, "com.m4399.gamecenter");
        }
    }
}
