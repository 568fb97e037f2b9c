/*
 * Opens pages of the game center app through a chainable builder. Each to* method stores an intent
 * and usually also a title and fallbackType, the download prompt text. Because they all overwrite
 * the same fields, the last call wins, and values a call leaves alone stay from earlier calls.
 * launch() and show3() start the stored intent if the system can resolve it. Otherwise launch()
 * always shows the download prompt. show3() shows the prompt only when no URL is set, and when one
 * is set it opens that page in a web dialog or a landscape web activity instead.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Locale;

import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.extension.index.OrientationWebActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.StringUtils;
import cn.m4399.operate.dialog.AbsDialog;

public class GameBoxLauncher {
    /**
     * The download prompt's text if the intent cannot be resolved; each to* method may replace it.
     */
    private String fallbackType = DownloadHelper.getConfig().downMsgAsk;
    /**
     * Null until a to* method or launchGameBoxHome sets it; a null intent always leads to a
     * fallback path.
     */
    private Intent intent;
    private CharSequence title;
    private String url;
    /**
     * Set only by toWebview and never cleared; in show3 it takes priority over htmlDialog.
     */
    private boolean toolDialog;
    private boolean htmlDialog;

    /**
     * No package is set here, so any app that handles this action can receive the intent.
     */
    private Intent zoneTopicIntent() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ZONE_TOPIC");
        intent.putExtra("game_id", deviceManager().getTokenManager().gamebox.boxId);
        return intent;
    }

    /**
     * Targets the game center package and carries the client id, game id, user id, access token
     * and device id, so the app receives the current session.
     */
    private Intent actionIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", deviceManager().getTokenManager().basic.clientId);
        intent.putExtra("game_id", deviceManager().getTokenManager().gamebox.boxId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("device_id", DeviceManager.getInstance().getUdid());
        return intent;
    }

    private DeviceManager deviceManager() {
        return DeviceManager.getInstance();
    }

    private Intent couponIntent(String couponid) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", deviceManager().getTokenManager().basic.clientId);
        intent.putExtra("game_id", deviceManager().getTokenManager().gamebox.boxId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("device_id", DeviceManager.getInstance().getUdid());
        intent.putExtra("coupon_id", couponid);
        return intent;
    }

    private Intent forumsDetailsIntent() {
        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", deviceManager().getTokenManager().gamebox.circleId);
        intent.putExtra("forums_id", deviceManager().getTokenManager().gamebox.forumsId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("game_id", deviceManager().getTokenManager().gamebox.boxId);
        intent.putExtra("device_id", DeviceManager.getInstance().getUdid());
        intent.putExtra("client_id", deviceManager().getTokenManager().basic.clientId);
        return intent;
    }

    /**
     * The game id is sent as a String here, while the router intents send it as an int.
     */
    private Intent gameDetailsIntent(String gameId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.GAME_DETAILS");
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", DeviceManager.getInstance().getUdid());
        return intent;
    }

    /**
     * No package is set, so resolution depends on which installed app answers the ROUTER action.
     */
    private Intent giftDetailIntent(int giftId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);
        return intent;
    }

    /**
     * Opens the detail screen of this game's own box id; callers pass tab 0 for home and 1 for
     * strategy.
     */
    private Intent gameTabIntent(int tabIndex) {
        return gameDetailTabIntent(tabIndex, deviceManager().getTokenManager().gamebox.boxId);
    }

    private Intent gameDetailTabIntent(int tabIndex, int gameId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tabIndex);
        return intent;
    }

    /**
     * The forum name extra is added only when non-empty.
     */
    private Intent postDetailIntent(int postId, int forumsId, String forumsName) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumsId);
        if (StringUtils.isNotEmpty(forumsName)) {
            intent.putExtra("intent.extra.gamehub.forum.from", forumsName);
        }
        return intent;
    }

    private Intent activityDetailIntent(int id, String url) {
        String uri = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s",
                id, URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * An id of -1 leaves out the tool id extra, and a null title leaves out the title extra.
     */
    private Intent webviewIntent(int id, String title, String url) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        if (id != -1) {
            intent.putExtra("intent.extra.game.tool.id", id);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    /**
     * Fills the game id, name, circle and forum ids from the token manager; the caller supplies
     * only the icon and the video details.
     */
    private Intent publishVideoIntent(String iconUrl, String videoPath, String videoCover,
                                      long videoSize, int videoDuration) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", deviceManager().getTokenManager().gamebox.boxId);
        intent.putExtra("intent.extra.game.name", deviceManager().getTokenManager().basic.gameName);
        intent.putExtra("intent.extra.game.icon", iconUrl);
        intent.putExtra("intent.extra.gamehub.id", deviceManager().getTokenManager().gamebox.circleId); //圈子id
        intent.putExtra("intent.extra.game.forums.id", deviceManager().getTokenManager().gamebox.forumsId); //论坛id
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", videoPath); //视频路径
        intent.putExtra("video_cover", videoCover); //视频封面
        intent.putExtra("video_size", videoSize); //视频大小
        intent.putExtra("video_duration", videoDuration); //视频时长
        intent.putExtra("intent_open_home", 0); //是否跳转到游戏盒子首界面
        return intent;
    }

    /**
     * Expects intent to be non-null. When the activity is active, starts the intent, applies the
     * configured enter and exit animations and reports SUCCESS. Otherwise it shows a notice and
     * reports FAILURE. A thrown exception shows an error notice, is reported with the intent, the
     * error and the activity's class name, and then FAILURE is passed to the callback.
     */
    private void startGameBoxIntent(
            final Activity activity, final Callback<Void> callback) {
        Bundle extras = intent.getExtras();
        Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), extras != null ? extras.keySet() : null);
        try {
            Result<Void> result;
            if (ActivityUtils.isActive(activity)) {
                activity.startActivity(intent);
                AppContext.AnimationConfig config = AppContext.getConfig();
                activity.overridePendingTransition(config.enterAnim, config.exitAnim);
                result = Result.SUCCESS;
            } else {
                Navigator.show(ResUtils.stringId("m4399_ope_game_box_start_error_activity"));
                Logger.warn("page error, retry later");
                result = Result.FAILURE;
            }
            callback.onResult(result);
        } catch (Exception e) {
            Navigator.show(ResUtils.stringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new EventReporter()
                    .event("operate.gamebox.launch_app")
                    .intent(intent)
                    .error(e)
                    .page(activity.getClass().getSimpleName())
                    .send();
            callback.onResult(Result.FAILURE);
        }
    }

    /**
     * Delegates the installed and available check to ActivityUtils for the game center package.
     */
    public static boolean isInstalled(String packageName) {
        return ActivityUtils.isAvailable(packageName, "com.m4399.gamecenter");
    }

    public GameBoxLauncher toGameHome() {
        fallbackType = DownloadHelper.getConfig().websiteMsg;
        intent = gameTabIntent(0);
        return this;
    }

    public GameBoxLauncher toZoneTopic() {
        fallbackType = DownloadHelper.getConfig().forumMsg;
        intent = zoneTopicIntent();
        return this;
    }

    public GameBoxLauncher toGameDetailTab(int gameId) {
        fallbackType = DownloadHelper.getConfig().websiteMsg;
        intent = gameDetailTabIntent(0, gameId);
        return this;
    }

    public GameBoxLauncher toStrategy() {
        title = ResUtils.text(ResUtils.stringId("m4399_ope_game_box_strategy"));
        fallbackType = DownloadHelper.getConfig().raidersMsg;
        intent = gameTabIntent(1);
        return this;
    }

    /**
     * An action containing "GAME_DETAILS" only triggers an immediate no-gift notice. The intent is
     * still built and returned for launching.
     */
    public GameBoxLauncher toGift(String action) {
        if (action.contains("GAME_DETAILS")) {
            Navigator.show(ResUtils.stringId("m4399_ope_game_box_no_gift"));
        }
        title = ResUtils.text(ResUtils.stringId("m4399_ope_game_box_gift"));
        fallbackType = DownloadHelper.getConfig().giftBagMsg;
        intent = actionIntent(action);
        return this;
    }

    public GameBoxLauncher toCoupon(String couponId) {
        intent = couponIntent(couponId);
        fallbackType = DownloadHelper.getConfig().couponTip;
        return this;
    }

    /**
     * Leaves fallbackType and title unchanged. The same is true of toGameDetails, toActivityDetail
     * and toPublishVideo, so earlier values carry over.
     */
    public GameBoxLauncher toGiftDetail(int giftId) {
        intent = giftDetailIntent(giftId);
        return this;
    }

    public GameBoxLauncher toPostDetail(int postId, int forumsId, String forumsName) {
        fallbackType = DownloadHelper.getConfig().forumMsg;
        intent = postDetailIntent(postId, forumsId, forumsName);
        return this;
    }

    public GameBoxLauncher toGameForum() {
        title = ResUtils.text(ResUtils.stringId("m4399_ope_game_box_game_forum"));
        fallbackType = DownloadHelper.getConfig().forumMsg;
        intent = forumsDetailsIntent();
        return this;
    }

    public GameBoxLauncher toGameDetails() {
        intent = gameDetailsIntent(String.valueOf(deviceManager().getTokenManager().gamebox.boxId));
        return this;
    }

    public GameBoxLauncher toActivityDetail(int id, String url) {
        intent = activityDetailIntent(id, url);
        return this;
    }

    /**
     * Sets toolDialog permanently for this instance, so a later show3 with a URL opens the tool
     * orientation activity.
     */
    public GameBoxLauncher toWebview(int id, String title, String url) {
        toolDialog = true;
        intent = webviewIntent(id, title, url);
        return this;
    }

    public GameBoxLauncher toPublishVideo(String iconUrl, String videoPath, String videoCover,
                                          long videoSize, int videoDuration) {
        intent = publishVideoIntent(iconUrl, videoPath, videoCover, videoSize, videoDuration);
        return this;
    }

    public GameBoxLauncher setUrl(String url) {
        this.url = url;
        return this;
    }

    public GameBoxLauncher setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public GameBoxLauncher setHtmlDialog(boolean htmlDialog) {
        this.htmlDialog = htmlDialog;
        return this;
    }

    /**
     * getLaunchIntentForPackage returns null when the app is not installed, so show3 then opens
     * the URL if one was set, or else the download prompt.
     */
    public void launchGameBoxHome(Activity activity) {
        fallbackType = DownloadHelper.getConfig().downMsgAsk;
        intent = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        show3(activity);
    }

    /**
     * The URL and dialog flags are ignored here. On the download path the callback is not invoked.
     */
    public void launch(final Activity activity,
                       final Callback<Void> callback) {
        if (intent != null && ActivityUtils.isResolvable(intent)) {
            startGameBoxIntent(activity, callback);
        } else {
            new DownloadHelper().downloadFromUrl(activity, fallbackType, false);
        }
    }

    /**
     * Same as {@link #show3(Activity)}.
     */
    public void launch(Activity activity) {
        show3(activity);
    }

    /**
     * Hook for subclasses, called by show3 on the intent and web paths but not on the
     * download-prompt path; the default does nothing.
     */
    protected void onFinished(boolean success) {
    }

    /**
     * Runs on the UI thread. Checks are made in order: a resolvable intent, then an empty URL,
     * then the web page choice.
     */
    public void show3(final Activity activity) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        if (intent != null && ActivityUtils.isResolvable(intent)) {
                            // The launch result goes to an empty callback, so success remains
                            // false on this path.
                            startGameBoxIntent(
                                    activity,
                                    new Callback<Void>() {
                                        @Override
                                        public void onResult(Result<Void> result) {
                                        }
                                    });
                        } else if (TextUtils.isEmpty(url)) {
                            new DownloadHelper().downloadFromUrl(activity, fallbackType, false);
                            // Returns early, so onFinished is not called after the download
                            // prompt.
                            return;
                        } else {
                            // Example: toWebview followed by setUrl opens the landscape activity
                            // with the "toolHtmlDialogOrientation" key; without toWebview,
                            // htmlDialog false shows SupportHtmlDialog.
                            if (toolDialog) {
                                OrientationWebActivity.openLandscape(activity, title, url, "toolHtmlDialogOrientation");
                            } else if (!htmlDialog) {
                                new SupportHtmlDialog(
                                        activity,
                                        url,
                                        new AbsDialog.Builder().setTitle2(title))
                                        .show();
                            } else {
                                OrientationWebActivity.openLandscape(activity, title, url, "htmlDialogOrientation");
                            }
                            success = true;
                        }

                        onFinished(success);
                    }
                });
    }
}
