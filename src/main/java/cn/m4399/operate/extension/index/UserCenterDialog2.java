/*
 * A full-width web dialog for the user center that connects the page to native state. initData
 * builds the video lifecycle bridge, installs the opeNativeApi JS interface and a chrome client,
 * starts the page and adds a touch listener. show registers observers, receivers and listeners and
 * pushes pending events to the page through opeApi calls, and dismiss unregisters them. The page's
 * inline thread_video element is muted, then paused on mobile data and played on Wi-Fi. Fullscreen
 * video is handed to FullscreenVideo, and a local broadcast from VideoFragment runs the same sync
 * when its player closes.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ball.FloatBallPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ServerApi;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsWebDialog;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog2 extends AbsWebDialog implements Observer {
    private final String source;
    private final boolean changeScreen;

    /**
     * Created in initData from the application and the web view, so onStart depends on initData
     * having run. onStart and onStop register and track with it, and it is passed to
     * FullscreenVideo for the fullscreen host.
     */
    private WebViewLifecycleCallbacks videoBridge;

    /**
     * Together with windowOpened, decides when opeApi.onFirstOpenWindow is sent. windowOpened also
     * decides whether the back key goes to the page.
     */
    private boolean firstWindow;
    private boolean windowOpened;

    /**
     * Returned by registerCloseReceiver in show and handed back to unregisterCloseReceiver in
     * dismiss.
     */
    private BroadcastReceiver videoReceiver;
    /**
     * Created once in the constructor, so the same instance is registered and unregistered with
     * LocalBroadcastManager.
     */
    private final VideoStateReceiver stateReceiver;
    /**
     * Assigned only on API 17 and above, so it stays null on older devices when dismiss passes it
     * to unregisterDisplayListener2.
     */
    private DialogLayoutHelper.DisplayChangeListener displayListener;

    public UserCenterDialog2(Activity owner, String url, String source, boolean isFirstWindow,
                             boolean isFirstOrientation) {
        super(owner, url, 2, new Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_dialog"))
                .setWidth(-1)
                .setAnimations(ResUtils.getStyle("m4399.Operate.Anim.New.UserCenterDialog"))
                .setTheme(ResUtils.getStyle("m4399.Operate.UserCenterDialog.Theme"))
                .setCancelable2(true));
        setOwnerActivity(owner);
        this.source = source;
        this.firstWindow = isFirstWindow;
        this.changeScreen = isFirstOrientation;
        this.stateReceiver = new VideoStateReceiver();
    }

    public void setWindowOpened(boolean opened) {
        windowOpened = opened;
    }

    public void setFirstWindow(boolean first) {
        firstWindow = first;
    }

    public void showBlankPage() {
        webView.load("about:blank");
    }

    public boolean isWindowOpened() {
        return windowOpened;
    }

    @Override
    protected void initData() {
        super.initData();
        videoBridge = new WebViewLifecycleCallbacks(getOwnerActivity().getApplication(), webView);
        webView.initSettings();
        // The callback sends opeApi.onFirstOpenWindow only when this is not the first window and
        // the window is not yet marked opened, and then marks it opened. Later callbacks therefore
        // do not resend it until something resets windowOpened, such as onLoadError.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, source, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!firstWindow && !isWindowOpened()) {
                    webView.callJs("opeApi.onFirstOpenWindow");
                }
                setWindowOpened(true);
            }
        }), "opeNativeApi");
        webView.setWebChromeClient(new UserCenterChromeClient(webView));
        webView.start();

        setupTouchListener();
    }

    /**
     * 在网页上按下时, 根据屏幕方向和按下位置通知验证管理器.
     */
    private void setupTouchListener() {
        // Both sizes are read once, when initData runs, and are reused for every touch.
        final int viewWidth = DialogLayoutHelper.getLayoutSize(getWindow(), "right");
        final int viewHeight = DialogLayoutHelper.getLayoutSize(getWindow(), "height");
        final View view = findViewById(ResUtils.getId("m4399_native_webview"));
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // In portrait, y is compared with the view height minus the layout height; in
                    // landscape, x is compared with the width minus the right size. For example,
                    // with a landscape width of 1000 and a right size of 300, a press at x=650
                    // hides the verify manager and a press at x=750 does not.
                    boolean closeValidate = AppConfigHolder.getInstance().getConfig().isPortrait()
                            ? y < v.getHeight() - viewHeight : x < v.getWidth() - viewWidth;
                    if (closeValidate) {
                        DeviceManager.getInstance().getVerifyManager().hide();
                    }
                }
                // The touch is never consumed, so the page still receives every event.
                return false;
            }
        });
    }

    private void muteVideo(boolean mute) {
        // All three video helpers act on the page element with id thread_video through runScript.
        String script = String.format("" +
                "{document.getElementById('thread_video').muted = %b;}", mute);
        runScript(script);
    }

    private void playVideo() {
        String script = "{document.getElementById('thread_video').play();}";
        runScript(script);
    }

    private void pauseVideo() {
        String script = "{document.getElementById('thread_video').pause();}";
        runScript(script);
    }

    private void runScript(String script) {
        // Uses evaluateScript on API 19 and above, and otherwise loads the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateScript(script, null);
        } else {
            webView.load("javascript:" + script);
        }
    }

    @Override
    public void onLoadError(String subUrl, String message) {
        super.onLoadError(subUrl, message);
        // On a load error, the error container replaces the web view, sendViceClose is sent and
        // the placeholder parent is hidden. windowOpened is also reset, so the next JS callback
        // can send onFirstOpenWindow again.
        final View container = findViewById(ResUtils.getId("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        DialogLayoutHelper.sendViceClose(getOwnerActivity());
        DialogLayoutHelper.setPlaceholderParentVisibility(this, View.GONE);
        setWindowOpened(false);

        final View verifyView = errorView
                .findViewById(ResUtils.getId("m4399_webview_error_view_container"));
        verifyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while there is no network. Otherwise the views are restored
                // before the same url is reloaded.
                if (!ActivityUtils.isNetworkAvailable()) {
                    return;
                }
                DialogLayoutHelper.setPlaceholderParentVisibility(UserCenterDialog2.this, View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);

                webView.reload(url);
            }
        });
    }

    /**
     * Runs the red-dot check once the page reaches full progress, shows the placeholder parent on
     * the first progress event, and hands fullscreen video to FullscreenVideo.
     */
    private class UserCenterChromeClient extends AlWebView.ChromeClient {

        /**
         * Both flags start as true and each flips to false once, so each action runs once per
         * client instance.
         */
        private boolean firstProgress = true;
        private boolean progressDone = true;

        public UserCenterChromeClient(AlWebView owner) {
            super(owner);
        }

        private void pause() {
            runJs("{\n    let videoEle = document.getElementById('thread_video');\n    videoEle.pause();\n}");
        }

        private void runJs(String script) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog2.this.webView.evaluateScript(script, null);
            } else {
                UserCenterDialog2.this.webView.load("javascript:" + script);
            }
        }

        private void setMuted(boolean mute) {
            runJs(String.format("{\n    let videoEle = document.getElementById('thread_video');\n    videoEle.muted = %b;\n}\n",
                    mute));
        }

        private void play() {
            runJs("{\n    let videoEle = document.getElementById('thread_video');\n    videoEle.play();\n}");
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress above 99 means 100, so a sequence such as 80 then 100 triggers the check
            // only at 100.
            if (progress > 99 && progressDone) {
                checkRedDot();
                progressDone = false;
            }
            if (firstProgress) {
                DialogLayoutHelper.setPlaceholderParentVisibility(UserCenterDialog2.this, View.VISIBLE);
                firstProgress = false;
            }
        }

        private void checkRedDot() {
            new ServerApi().fetchComplaintUrl(new Callback<JsonResult>() {

                @Override
                public void onResult(Result<JsonResult> result) {
                    if (!result.isSuccess()) {
                        return;
                    }

                    // optString returns "" when the id is missing. Any id that FloatBallPrefs has
                    // not acknowledged makes the page show its message red dot.
                    String id = result.getData().getJson().optString("id");
                    if (!new FloatBallPrefs().isNewMsgAcked(id)) {
                        UserCenterDialog2.this.webView.callJs("opeApi.onMSGRedDotVisible");
                    }
                }
            });
        }

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback customViewCallback) {
            // When the fullscreen host reports a result, after a back press or a close request,
            // onCustomViewHidden is passed to the WebView's callback.
            FullscreenVideo.show2(getOwnerActivity(), videoBridge, view, new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    customViewCallback.onCustomViewHidden();
                }
            });

            // In fullscreen the video plays with sound.
            setMuted(false);
            play();
        }

        @Override
        public void onHideCustomView() {
            // Closes the host, then syncVideo and this client's own helpers each apply the mute
            // and the network-based play or pause, so the page receives the same scripts twice.
            FullscreenVideo.dismiss2();

            syncVideo();
            setMuted(true);
            // 播放或暂停视频
            String status = DeviceInfo.getNetworkType();
            if (DeviceInfo.isMobile(status)) {
                pause();
            } else if (DeviceInfo.isWifi(status)) {
                play();
            }
        }
    }

    @Override
    public void dismiss() {
        // The observer and close receiver are removed before super.dismiss, and the network
        // monitor, display listener and video receiver after it. Each one pairs with a
        // registration in show.
        DeviceManager.getInstance().removeObserver(this);
        DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), videoReceiver);
        super.dismiss();

        NetworkChangeMonitor.unregister(getOwnerActivity());

        DialogLayoutHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);

        unregisterVideoReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent bars are applied after the superclass onCreate has set up the window.
        DialogLayoutHelper.applyTransparentBars(getWindow());
    }

    /**
     * Left empty, so the superclass detach handling does not run.
     */
    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. When the page's window is open the event goes to the page;
        // otherwise the dialog cancels.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isWindowOpened()) {
                // 让网页处理 back 事件
                webView.callJs("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bridge is registered and tracked on start and reversed on stop, so it follows the
        // owner activity only while the dialog is started. The web view is resumed and paused in
        // step with it.
        videoBridge.registerCallbacks();
        videoBridge.trackActivity(getOwnerActivity());
        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 取消注册
        videoBridge.untrackActivity(getOwnerActivity());
        videoBridge.unregisterCallbacks();
        webView.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The "<uid>-" prefix is removed from the coupon status, so uid 42 with status "42-used"
        // sends "used". This happens on every focus change, whether focus is gained or lost.
        final String status = DeviceManager.getInstance().getCoupon().getStatus()
                .toString().replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
        if (webView != null) {
            webView.callJs("opeApi.couponRenderStatus", status);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();
        DialogLayoutHelper.setNeedRefresh(true);

        // changeScreen is fixed at construction, so this event is sent on every show of the
        // instance.
        if (changeScreen) {
            webView.callJs("opeApi.onChangeScreen");
        }

        // 布局关闭按钮
        DialogLayoutHelper.layoutCloseButtons(this);

        DeviceManager.getInstance().addObserver(this);
        // The returned receiver is kept for dismiss, and a new one is registered on each show.
        videoReceiver = DialogLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");

        // 监听网络变化事件
        NetworkChangeMonitor.register(getOwnerActivity(), new NetworkChangeMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String networkType) {
                if (webView != null) {
                    webView.callJs("opeApi.networkChange", networkType);
                }
            }
        });

        // 异形屏处理
        DialogLayoutHelper.adjustNotch(getWindow());

        // 将 " 非 " 首次打开账号中心通知网页
        if (!firstWindow && isWindowOpened()) {
            // Unlike the JS callback set in initData, this fires only when windowOpened is already
            // true, which is the case on a later show of a window that was already opened.
            webView.callJs("opeApi.onFirstOpenWindow");
        }

        // 监听屏幕方向变化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The notch adjustment reruns on display changes only while the owner activity is
            // alive.
            displayListener = new DialogLayoutHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int arg1) {
                    super.onDisplayChanged(arg1);
                    // 对异形屏进行屏幕适配
                    if (ActivityUtils.isAlive(getOwnerActivity())) {
                        DialogLayoutHelper.adjustNotch(getWindow());
                    }
                }
            };
            DialogLayoutHelper.registerDisplayListener2(getOwnerActivity(), displayListener);
        }

        // 充值后通知网页
        if (RechargeManager.getInstance().isPaid()) {
            // The paid flag is cleared after the page is notified, so onRecharge is sent once for
            // each recorded payment.
            webView.callJs("opeApi.onRecharge");
            RechargeManager.getInstance().setPaid(false);
        }

        // 注册恢复视频播放状态的广播
        registerVideoReceiver();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Arguments of other types are ignored. For a UserModel, the page refreshes its user and
        // sendViceClose is sent.
        if (arg instanceof UserModel) {
            if (webView != null) {
                webView.callJs("opeApi.onUserRefresh");
            }
            DialogLayoutHelper.sendViceClose(getOwnerActivity());
        }
    }

    /**
     * 用于恢复视频播放状态的广播接收者.
     */
    public class VideoStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string must match the one VideoFragment broadcasts when its player is
            // dismissed.
            if ("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE".equals(intent.getAction())) {
                syncVideo();
            }
        }
    }

    /**
     * 注册用于恢复视频播放状态的广播接收者.
     */
    private void registerVideoReceiver() {
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
        // Registered on every show and removed in dismiss. LocalBroadcastManager delivers only
        // broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, stateFilter);
    }

    /**
     * 取消注册用于恢复视频播放状态的广播接收者.
     */
    private void unregisterVideoReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
    }

    /**
     * 同步视频播放状态.
     */
    private void syncVideo() {
        // Mutes first, then pauses on mobile data or plays on Wi-Fi. Any other network type leaves
        // the play state unchanged.
        muteVideo(true);
        String currentStatus = DeviceInfo.getNetworkType();
        if (DeviceInfo.isMobile(currentStatus)) {
            pauseVideo();
        } else if (DeviceInfo.isWifi(currentStatus)) {
            playVideo();
        }
    }
}
