/*
 * Routes a tapped action string to a matching screen or effect by its prefix: copying text,
 * opening feedback, customer service, game-box pages, an identity-binding page or, as the
 * fallback, a web page in TranslucentFragment. dispatchClick is the bubble entry point and only
 * hands an action back through its callback when it starts with customonclick:, while every other
 * string goes on to dispatchAction. Prefixes are tested in order with startsWith, so the first
 * match wins and an unmatched string is treated as a URL. Extra settings such as titles travel
 * inside the string as &key=value pieces, and each branch cuts them out before launching.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.common.ClipboardUtil;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.dialog.FragmentLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.DeviceManager;

public class ActionDispatcher {

    /**
     * For customonclick: actions the callback gets an OK result and nothing else runs, so the
     * caller does the work; action must be non-null because startsWith is called on it.
     */
    public static void dispatchClick(
            Activity activity,
            BubblePopup target,
            String action,
            final Callback<Void> c) {
        if (action.startsWith("customonclick:")) {
            c.onResult(new Result<>(Result.OK));
        } else {
            dispatchAction(activity, target, action);
        }
    }

    public static void dispatchAction(Activity activity, Object target, String action) {
        if (action.startsWith("copy:")) {
            // Everything after copy: is copied, so copy:ABC123 copies ABC123, and then the
            // copy-success string is shown.
            ClipboardUtil.copy(action.substring("copy:".length()));
            Navigator.show(ResUtils.stringId("m4399_ope_auth_copy_success"));
        } else if (action.startsWith("jump-to-feedback")) {
            // Any action that begins with jump-to-feedback opens feedback, passing whether
            // fullscreen appears anywhere in the string.
            FeedbackLauncher.open(activity, action.contains("fullscreen"));
        } else if (action.startsWith("jump-to-server:") || action.startsWith("jump-to-54-server:")) {
            boolean isServer = action.startsWith("jump-to-server:");
            String title = ResUtils.getString(
                    ResUtils.stringId("m4399_ope_index_customer_service_web_title")
            );
            // Stripping the prefix leaves the URL, which still carries any &title= piece.
            String url = action.replace(isServer ? "jump-to-server:" : "jump-to-54-server:", "");
            if (action.contains("&title=")) {
                // For jump-to-server:u?a=1&title=Help&x=2 the title becomes Help, cut at the next
                // &, and the URL becomes u?a=1&x=2.
                title = action.substring(action.indexOf("&title=")).replace("&title=", "");
                if (title.indexOf("&") > 0) title = title.substring(0, title.indexOf("&"));
                // The 54 route keeps the title piece inside its URL; only the plain server route
                // strips it.
                if (isServer) url = url.replace("&title=" + title, "");
            }
            // The 54 fragment is chosen only for jump-to-54-server: on API 23 (M) or newer, and
            // CustomerServiceRoute.start may still swap fragments when the URL carries sdk_54kf.
            CustomerServiceLauncher.newCustomerServiceRoute()
                    .setFragment(!isServer && DeviceInfo.sdkVersion >= Build.VERSION_CODES.M
                            ? CustomerServiceFragment54.class
                            : CustomerServiceFragment.class)
                    .setTitle(title)
                    .setUrl(url)
                    .start(activity, OperateActivity.class);
        } else if (action.startsWith("jump-to-circle")) {
            new GameBoxLauncher().toGameForum().show3(activity);
        } else if (action.startsWith("jump-to-strategy")) {
            new GameBoxLauncher().toStrategy().show3(activity);
        } else if (action.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher().toZoneTopic().show3(activity);
        } else if (action.startsWith("jump-to-gift")) {
            // The gift page target comes from the gamebox data held by the token manager.
            String giftAction = DeviceManager.getInstance().getTokenManager().gamebox.giftAction;
            new GameBoxLauncher().toGift(giftAction).show3(activity);
        } else if (action.startsWith("jump-to-website")) {
            new GameBoxLauncher().toGameHome().show3(activity);
        } else if (action.startsWith("jump-to-post-detail:")) {
            final String atr = action.replace("jump-to-post-detail:", "");
            final String atrValue;
            atrValue = atr;
            // The text after the prefix must be an integer post id, otherwise parseInt throws
            // NumberFormatException, which nothing here catches.
            final int gameId = DeviceManager.getInstance().getTokenManager().gamebox.boxId;
            new GameBoxLauncher()
                    .toPostDetail(Integer.parseInt(atrValue), gameId, "extra_a_label_click").show3(activity);
        } else if (action.startsWith("jump-to-post-coupon:")) {
            final String atr = action.replace("jump-to-post-coupon:", "");
            final String atrValue;
            atrValue = atr;
            new GameBoxLauncher().toCoupon(atrValue).show3(activity);
        } else if (action.startsWith("jump-to-game-box-activies:")) {
            final String activesUrl = action.replace("jump-to-game-box-activies:", "");
            new GameBoxLauncher().toActivityDetail(Integer.parseInt(Uri.parse(activesUrl).getLastPathSegment().replace(".html", "")), activesUrl).show3(activity);
        } else if (action.startsWith("jump-to-game-box-tool:")) {
            // Parsing failures in this branch, including a non-numeric tool id, are caught and
            // only printed, so the tap then does nothing.
            try {
                String tempAtr = action.replace("jump-to-game-box-tool:", "");
                String url = tempAtr;
                // -1 is passed as the tool id when the action gives none.
                String titleInfo = "-1";
                String composeTitle = null;
                if (action.contains("&game-box-tool-id=")) {
                    url = tempAtr.substring(0, tempAtr.indexOf("&game-box-tool-id="));
                    // For jump-to-game-box-tool:u&game-box-tool-id=7&game-box-tool-title=T, url is
                    // u, titleInfo is 7 and composeTitle is T.
                    titleInfo = tempAtr.substring(tempAtr.indexOf("&game-box-tool-id=") + "&game-box-tool-id=".length());
                    if (titleInfo.contains("&")) titleInfo = titleInfo.substring(0, titleInfo.indexOf("&"));
                } else if (action.contains("&game-box-tool-title=")) {
                    // With only a title piece, the URL ends where that piece begins.
                    url = tempAtr.substring(0, tempAtr.indexOf("&game-box-tool-title="));
                }
                if (action.contains("&game-box-tool-title=")) {
                    // The title runs to the end of the string, so the title piece has to come
                    // last.
                    composeTitle = tempAtr.substring(tempAtr.indexOf("&game-box-tool-title=") +
                            "&game-box-tool-title=".length());
                }
                new GameBoxLauncher().setTitle(composeTitle).setUrl(url)
                        .toWebview(Integer.parseInt(titleInfo), composeTitle, url).show3(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.startsWith("jump-to-auth-H5:")) {
            final String atr = action.replace("jump-to-auth-H5:", "");
            final String atrValue;
            atrValue = atr;
            // -1 means no orientation flag; the landscape flag maps to 0 and the portrait flag to
            // 1.
            int orientation = -1;
            if (atrValue.contains("&bindIdCardFragmentOrientation=landscape")) {
                orientation = 0;
                // action is reused to hold the URL once the orientation flag has been removed.
                action = atrValue.replace("&bindIdCardFragmentOrientation=landscape", "");
            } else if (atrValue.contains("&bindIdCardFragmentOrientation=portrait")) {
                orientation = 1;
                action = atrValue.replace("&bindIdCardFragmentOrientation=portrait", "");
            } else {
                action = atrValue;
            }
            String title = null;
            if (action.contains("&jump-to-auth-H5-title=")) {
                // The title is everything after the marker, so that piece must come last; the
                // marker and the title text are then both removed from the URL.
                title = action.substring(action.indexOf("&jump-to-auth-H5-title=")).replace("&jump-to-auth-H5-title=", "");
                action = action.replace("&jump-to-auth-H5-title=", "").replace(title, "");
            }
            // The result callback ignores the outcome.
            BindIdCardFragment.show(activity, true, orientation, title, action, new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                }
            });
        } else {
            // Any other string is opened as a web page; a trailing &android-custom-title=Help
            // gives the title Help with navigation 0, while without it the title stays null and
            // navigation is 1.
            String title = null;
            if (action.contains("&android-custom-title=")) {
                title = action.substring(action.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
                action = action.replace("&android-custom-title=" + title, "");
            }
            FragmentLauncher.create().setFragment(TranslucentFragment.class)
                    .setNavigation(title == null ? 1 : 0)
                    .setTitle(title)
                    .setUrl(action)
                    .start(activity, OperateActivity.class);
        }
    }
}
