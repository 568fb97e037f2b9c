/*
 * Shows a web page in a full-width, cancelable dialog that closes itself when a close broadcast
 * arrives on the application context. It also keeps its window adjusted for notches while the
 * display changes. The constructor registers the broadcast receiver, and show() adds a display
 * listener. dismiss() removes both, so every shown dialog must be dismissed to release them.
 * initData() binds the page's account JavaScript bridge and sends taps on the outer container to
 * dismissOnParentClick().
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.AbsWebDialog;

/**
 * The user center dialog based on web.
 */
public abstract class UserCenterDialog extends AbsWebDialog {
    /**
     * Set once in the constructor and used only in initData(), where it is passed to the
     * corner-padding helper.
     */
    private final boolean closeOnTouch;
    /**
     * Created in the constructor and set back to null once unregistered, so a repeated dismiss()
     * does not unregister it a second time.
     */
    private BroadcastReceiver receiver;
    /**
     * Stays null unless show() ran on API 17 or higher, so dismiss() may pass null to the
     * unregister helper.
     */
    private DialogLayoutHelper.DisplayChangeListener displayListener;

    public UserCenterDialog(Activity activity, boolean closeOnTouch, String url, int urlType) {
        super(activity, url, urlType, new AbsDialog.Builder()
                .layout(ResUtils.layoutId("m4399_ope_uc_general_html"))
                .cancelable(true)
                .animation(ResUtils.styleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .width(-1)
                .theme(ResUtils.styleId("m4399.Operate.UserCenterDialog.Theme")));
        // dismiss() reaches the Application through the owner activity to unregister the receiver,
        // so the owner must be set before the dialog can be closed.
        setOwnerActivity(activity);
        registerReceiver2(activity);
        this.closeOnTouch = closeOnTouch;
    }

    private void registerReceiver2(Activity activity) {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A failure while dismissing is printed and swallowed, so it never escapes the
                    // broadcast callback.
                    dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // The receiver is registered on the Application rather than the activity, so dismiss()
        // must unregister it from that same Application.
        activity.getApplication().registerReceiver(receiver, HtmlDialogHelper.createCloseFilter());
    }

    /**
     * Default reaction to a tap on the outer container: it sends the shared close request for the
     * owner activity instead of calling dismiss() directly. Subclasses may override it.
     */
    protected void dismissOnParentClick() {
        HtmlDialogHelper.closeHtmlDialog(getOwnerActivity());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The owner activity can be null here, and the receiver is already null after a first
        // dismiss; either case skips unregistering.
        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        DialogLayoutHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogLayoutHelper.applyTransparentBars(getWindow());
    }

    @Override
    protected void initData() {
        super.initData();

        // Inject the JS interface
        webView.bindInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        // The container fills the area around the web view, so a tap outside the page lands here.
        final RelativeLayout container = (RelativeLayout) findViewById(ResUtils.viewId("m4399_ope_id_rl_parent"));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissOnParentClick();
            }
        });

        HtmlDialogHelper.applyCornerPadding(getOwnerActivity(), container, closeOnTouch);
    }

    @Override
    public void show() {
        super.show();

        // Layout
        DialogLayoutHelper.adjustNotch(getWindow());

        // DisplayManager display listeners only exist from API 17, so older devices get the single
        // adjustment above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DialogLayoutHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    DialogLayoutHelper.adjustNotch(getWindow());
                }
            };
            DialogLayoutHelper.registerDisplayListener2(getOwnerActivity(), displayListener);
        }
    }
}
