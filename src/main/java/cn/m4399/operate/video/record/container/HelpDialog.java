/*
 * Shows the recording help dialog and tracks, per user, whether it has been seen. checkFirstEnter
 * reads a preference flag that defaults to true and can clear it. The positive button and the
 * close icon both dismiss the dialog, and they open the menu only when that flag was still set, so
 * the menu follows the help just once.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.provider.DeviceManager;

class HelpDialog extends AbsActionDialog {
    public HelpDialog(final Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.setLayout(ResUtils.layout("m4399_record_help_dialog")));
        // Kept so the close-icon handler can open the menu from getOwnerActivity.
        setOwnerActivity(activity);
    }

    static void showHelpDialog(final Activity activity) {
        new HelpDialog(activity, new AbsDialog.Builder()
                .setTitleRes(ResUtils.string("m4399_record_menu_introduce_title"))
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setPositiveButtonRes(ResUtils.string("m4399_record_menu_introduce_btn"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (checkFirstEnter(true)) {
                                    RecordDialogs.MenuDialog.showMenu(activity);
                                }
                            }
                        })).show();
    }

    /**
     * Returns true if this user has not yet got past the help. With updateStatus true, a first
     * read also stores false, so only that call sees true; for uid 42 the key is
     * key_first_enter_42.
     */
    static boolean checkFirstEnter(boolean updateStatus) {
        String key = "key_first_enter_" + DeviceManager.getInstance().getUser().uid;
        boolean isFirst = Preferences.getBoolean(key, true);
        if (isFirst && updateStatus) {
            Preferences.putBoolean(key, false);
        }
        return isFirst;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initContent() {
        super.initContent();
        bindClick(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // Record introduction checking.
                if (checkFirstEnter(true)) {
                    RecordDialogs.MenuDialog.showMenu(getOwnerActivity());
                }
            }
        });
    }
}
