/*
 * Shows a hint before the floating ball hides, with an animated GIF and a "don't remind" checkbox.
 * showHideHint() decides whether the dialog is needed. Either way the verify manager gets
 * onEnter(ASSIST_HIDE_DIALOG), except when the user cancels the dialog, which sends onExit
 * instead. initData() wires the checkbox to the stored preference and loads the GIF into the
 * dialog's web view.
 */
package cn.m4399.operate.ball;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The dialog as the prompt text when the floating ball start hiding.
 *
 * @see FabController.Trigger#ASSIST_HIDE_DIALOG
 */
class HideHintDialog extends AbsActionDialog {
    /**
     * The layout and a fixed width are set on the caller's builder before it reaches the base
     * dialog.
     */
    HideHintDialog(Activity ctx, AbsDialog.Builder builder) {
        super(ctx, builder.setLayout(ResUtils.layoutId("m4399_ope_fab_hide_dialog_layout"))
                .setWidth(ResUtils.dimenId("m4399_ope_dialog_width_304")));
    }

    /**
     * Stretches the image to fill the page; imagePath is placed into the src attribute exactly as
     * given.
     */
    private String buildImageHtml(String imagePath) {
        return "<!DOCTYPE html>"
                + "<html>"
                + "<head>"
                + "    <meta charset=\"UTF-8\">"
                + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "    <title>img</title>"
                + "</head>"
                + "<body>"
                + "    <img src=\"" + imagePath + "\" style=\"width: 100%;height: 100%;\"/>"
                + "</body>"
                + "</html>";
    }

    static void showHideHint() {
        boolean needReminder;

        // The dialog appears only when TiltDetector reports a sensor and the reminder preference
        // is false; a missing preference counts as false.
        needReminder = TiltDetector.getHasSensor() &&
                !Preferences.getBoolean("key_FAB_REMINDER", false);

        if (needReminder) {
            HideHintDialog dialog = new HideHintDialog(
                    DeviceManager.getInstance().getActivity(),
                    new AbsDialog.Builder()
                            .setPositiveButtonRes(ResUtils.stringId("m4399_ope_fab_hide_positive"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceManager.getInstance()
                                            .getVerifyManager()
                                            .onEnter(FabController.Trigger.ASSIST_HIDE_DIALOG);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButtonRes(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceManager.getInstance().getVerifyManager().onExit(FabController.Trigger.ASSIST_HIDE_DIALOG);
                                    dialog.dismiss();
                                }
                            })
            );

            dialog.show();
        } else {
            // Without the dialog the hide goes ahead exactly as if the positive button had been
            // pressed.
            DeviceManager.getInstance().getVerifyManager().onEnter(FabController.Trigger.ASSIST_HIDE_DIALOG);
        }
    }

    private void loadHintGif() {
        AlWebView webView = (AlWebView) findViewById(ResUtils.viewId("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        // setup() runs before the inner views are looked up. The built-in progress bar is then
        // hidden for this local page.
        webView.setup();
        webView.findViewById(ResUtils.viewId("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        WebView wv = (WebView) webView.findViewById(ResUtils.viewId("m4399_native_webview"));
        // With a null MIME type, WebView treats the data as text/html. The GIF is referenced by
        // its file URL under the app's assets.
        wv.loadDataWithBaseURL(
                null,
                buildImageHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif"),
                null, null, null);
    }

    @Override
    protected void initData() {
        //noinspection ConstantConditions
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) findViewById(ResUtils.viewId("m4399_ope_id_fab_hide_dialog_scroll")))
                        .scrollTo(0, 0);
            }
        }, 100);

        //noinspection ConstantConditions
        ((CheckBox) findViewById(ResUtils.viewId("m4399_fab_hide_no_reminder"))).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle writes the preference at once, so unticking before closing
                        // undoes the choice. The next showHideHint() reads this value.
                        Preferences.putBoolean("key_FAB_REMINDER", isChecked);
                    }
                });

        loadHintGif();
    }
}
