/*
 * Opens the customer-centre page in OperateActivity when the loaded config gives an entry URL;
 * otherwise it shows a toast instead. open packs the URL, the title and the full-screen choice
 * into the page's arguments, and FeedbackFragment reads the full-screen flag back under the same
 * key.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsFragment;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;

/**
 * Opens the player's feedback page: the customer centre of the server config (its "customer"
 * section), in the SDK's host activity. The page closes on the SDK's close broadcast.
 */
public class FeedbackLauncher {
    /**
     * Argument key shared by open and FeedbackFragment; the flag only arrives when both use it.
     */
    private static final String KEY_FULLSCREEN = "FeedbackLauncher.KEY_FULLSCREEN";

    /**
     * @param fullscreen whether the page runs full screen, without the system bars
     */
    public static void open(Activity activity, boolean fullscreen) {
        ConfigModel.Customer customer = DeviceManager.getInstance().getTokenManager().customer;
        // A config without a customer section leaves url null, which takes the toast path just
        // like an empty URL.
        String url = customer == null ? null : customer.enterUrl;
        if (TextUtils.isEmpty(url)) {
            // The config has not loaded, or names no customer centre.
            Navigator.showToast(ResUtils.stringId("m4399_ope_feedback_unavailable"));
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString(HtmlFragment.KEY_ENTRY_URL, url);
        arguments.putString(AbsFragment.KEY_FRAGMENT_TITLE,
                ResUtils.getString(ResUtils.stringId("m4399_ope_feedback_title")));
        arguments.putBoolean(KEY_FULLSCREEN, fullscreen);
        // Starts OperateActivity from the given activity, naming the page by its class rather than
        // passing an instance.
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(FeedbackFragment.class)
                .withArguments(arguments)
                .start();
    }

    /**
     * The feedback page, full screen when its launcher asked for it.
     */
    public static class FeedbackFragment extends ReceiverFragment {

        @Override
        protected boolean isFullscreen() {
            // Precondition: the page has arguments. A missing key reads as false, so the page is
            // then not full screen.
            return getArguments().getBoolean(KEY_FULLSCREEN);
        }
    }
}
