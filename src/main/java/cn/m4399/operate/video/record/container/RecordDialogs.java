/*
 * Builds the recording entry menu and routes each menu choice into RecordManager. showRecordMenu
 * shows HelpDialog first while the per-user first-enter flag still reads true, and otherwise shows
 * MenuDialog directly. MenuDialog wires its buttons in initData and fills its texts in
 * initContent, which runs again on every focus gain, so counts and durations stay current after
 * another screen or dialog closes. The recording and edit entries pass a storage check, then hand
 * control to RecordManager.openContainer and close the menu; the quit entry ends the session after
 * a confirmation.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.k5.db.VideoRecord;
import cn.m4399.operate.k5.ui.MyVideosFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionManager;

class RecordDialogs {
    /**
     * RecordManager is a process-wide singleton, so every dialog reads and writes the same state
     * and video store.
     */
    private static RecordManager recordManager() {
        return RecordManager.getInstance();
    }

    /**
     * The activity DeviceManager holds as current; RecordManager calls use it, while dialogs and
     * storage checks use the menu's owner activity.
     */
    private static Activity currentActivity() {
        return DeviceManager.getInstance().getActivity();
    }

    /**
     * Peeks at the first-enter flag without clearing it; HelpDialog clears it on dismiss and then
     * opens the menu itself.
     */
    static void showRecordMenu(Activity activity) {
        if (HelpDialog.checkFirstEnter(false)) {
            HelpDialog.showHelpDialog(activity);
        } else {
            MenuDialog.showMenu(activity);
        }
    }

    /**
     * Main recording menu with entries for a new recording, an edited clip, the user's videos,
     * settings, help and quit; its texts are refilled on each focus gain rather than once.
     */
    static class MenuDialog extends AbsDialog {
        public MenuDialog(Context context, Builder builder) {
            super(context, builder.setLayout(ResUtils.layout("m4399_record_menu_main_dialog"))
                    .setWidth(ResUtils.dimen("m4399_dialog_width_medium")));

            // The context must be an Activity, or this cast throws ClassCastException; the click
            // handlers rely on this owner activity.
            setOwnerActivity((Activity) context);
        }

        static void showMenu(final Activity activity) {
            new MenuDialog(activity, new Builder()).show();
        }

        /**
         * Sets the item title from a string resource id, forces its prompt and arrow views
         * visible, then fills the prompt text.
         */
        private void bindMenuItem(ViewGroup view, int titleId, String prompt) {
            ((TextView) view.findViewById(ResUtils.id("m4399_record_id_menu_item_tv")))
                    .setText(titleId);
            TextView description = ((TextView) view.findViewById(
                    ResUtils.id("m4399_record_id_menu_prompt")));
            description.setVisibility(View.VISIBLE);
            description.setText(prompt);
            view.findViewById(ResUtils.id("m4399_record_id_menu_arrow"))
                    .setVisibility(View.VISIBLE);
        }

        /**
         * Stops the menu dimming while another dialog is shown over it; initContent adds the flag
         * back when the menu regains focus.
         */
        private void clearDimFlag() {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Writing the current attributes back to the window makes any flag change take effect.
            Window window = getWindow();
            if (window != null) {
                window.setAttributes(window.getAttributes());
            }
            // Every focus gain refills the content, so the video count and duration texts reflect
            // changes made while something else was on top.
            if (hasFocus) {
                initContent();
            }
        }

        @Override
        protected void initData() {
            // When the first-enter flag is already cleared, dismissing this help only closes it
            // and the menu stays underneath.
            bindClick(ResUtils.id("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDimFlag();
                    HelpDialog.showHelpDialog(getOwnerActivity());
                }
            });

            bindClick(ResUtils.id("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDimFlag();
                    // In this confirmation the positive button only closes it and keeps the
                    // session; the negative button performs the quit.
                    new ConfirmDialog(getOwnerActivity(),
                            new Builder()
                                    .setTitleRes(ResUtils.string("m4399_record_menu_quit_title"))
                                    .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                                    .setPositiveButtonRes(ResUtils.string(
                                            "m4399_record_menu_quit_btn_postive"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButtonRes(ResUtils.string(
                                            "m4399_record_menu_quit_btn_negative"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Quits: dismisses the suspension, asks
                                                    // stopSuspended to stop (it acts only in state 3,
                                                    // and keeps the current file since fromMenu is
                                                    // false), then closes the confirmation and the menu.
                                                    SuspensionManager.getInstance().dismiss();
                                                    recordManager().stopSuspended(currentActivity(), false);
                                                    dialog.dismiss();
                                                    MenuDialog.this.dismiss();
                                                }
                                            }),
                            ResUtils.string("m4399_record_menu_quit_msg")) {
                        @Override
                        protected void initData() {
                            super.initData();

                            // Both casts assume the title and message sit in a LinearLayout. The
                            // title gets a 28dp top margin and the message 6dp above and 10dp
                            // below; the other margins are kept.
                            TextView tvTitle = findViewById(ResUtils.id("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                            params.setMargins(params.leftMargin,
                                    ResUtils.dip2px(28),
                                    params.rightMargin,
                                    params.bottomMargin);
                            tvTitle.setLayoutParams(params);

                            TextView tvMsg = findViewById(ResUtils.id("m4399_component_tv_message"));
                            params = (LinearLayout.LayoutParams) tvMsg.getLayoutParams();
                            params.setMargins(params.leftMargin,
                                    ResUtils.dip2px(6),
                                    params.rightMargin,
                                    ResUtils.dip2px(10));
                            tvMsg.setLayoutParams(params);
                        }
                    }.show();
                }
            });

            bindClick(ResUtils.id("m4399_record_id_entrance_edit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit entry proceeds only if the storage check on the video directory
                    // succeeds; on failure the menu stays open.
                    new StorageSpaceChecker().checkStorage(
                            getOwnerActivity(),
                            recordManager().recordStore.getVideoDirectory(),
                            new Callback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        HtmlDialogHelper.closeHtmlDialog(getOwnerActivity());
                                        // Opens the container in save mode with isFirstTime true,
                                        // which resets the manager state to 1 so its in-progress
                                        // check passes. It then reports the click and closes the
                                        // menu.
                                        recordManager().openContainer(currentActivity(), true, true);
                                        ClickEventReporter.report(64);
                                        dismiss();
                                    }
                                }
                            });
                }
            });
            bindClick(ResUtils.id("m4399_record_id_entrance_recording"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StorageSpaceChecker().checkStorage(
                            getOwnerActivity(),
                            recordManager().recordStore.getVideoDirectory(),
                            new Callback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        HtmlDialogHelper.closeHtmlDialog(getOwnerActivity());
                                        // Resets the manager state to 1, then opens the container
                                        // with saveOnStop false.
                                        recordManager().state = 1;
                                        recordManager().openContainer(currentActivity(), false, true);
                                        ClickEventReporter.report(78);
                                        dismiss();
                                    }
                                }
                            });
                }
            });

            bindClick(ResUtils.id("m4399_ope_id_record_menu_my_video"),
                    new View.OnClickListener() {
                        // Per-listener time of the latest tap, including ignored taps.
                        private long lastClickTime;

                        @Override
                        public void onClick(View v) {
                            long time = SystemClock.elapsedRealtime();
                            // A tap opens the videos screen only if the previous tap came over 500
                            // ms earlier. Ignored taps also move lastClickTime, so taps at 0, 300
                            // and 700 ms open it once.
                            if (time - lastClickTime > 500) {
                                AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
                                        .withFragment(MyVideosFragment.class).start();
                            }
                            lastClickTime = time;
                        }
                    });

            bindClick(ResUtils.id("m4399_ope_id_record_menu_set"),
                    new View.OnClickListener() {
                        private long lastClickTime;

                        @Override
                        public void onClick(View v) {
                            long time = SystemClock.elapsedRealtime();
                            // Same 500 ms debounce as the videos entry; the dim is cleared before
                            // the settings dialog opens on top.
                            if (time - lastClickTime > 500) {
                                clearDimFlag();
                                RecordSettings.showSettingsDialog(getOwnerActivity());
                            }
                            lastClickTime = time;
                        }
                    });
        }

        /**
         * Refills every entry text each time the menu gains focus and re-adds the dim flag that
         * clearDimFlag removes.
         */
        @Override
        protected void initContent() {
            ViewGroup myVideos = (ViewGroup) findViewById(
                    ResUtils.id("m4399_ope_id_record_menu_my_video"));
            VideoRecord[] videoRecords = recordManager().recordStore
                    .listPublished();

            // Only videos whose files still exist are counted in the "my videos" badge.
            int c = 0;
            for (VideoRecord video : videoRecords) {
                Logger.i(video);
                if (recordManager().recordStore.fileExists(video)) {
                    ++c;
                }
            }

            View newVideo = findViewById(ResUtils.id("m4399_record_id_entrance_edit"));
            newVideo.findViewById(ResUtils.id("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResUtils.drawable("m4399_record_menu_edit"));
            TextView titleTv = ((TextView) newVideo.findViewById(
                    ResUtils.id("m4399_id_record_menu_entrance_tv_title")));
            // The max duration is wrapped in a colored font tag and placed into the title format.
            // With 30 it becomes <font color='#54ba3d'>30s</font>, which Html.fromHtml renders.
            String color = "<font color='#54ba3d'>" + RecordSettings.maxDuration() + "s" + "</font>";
            String formatted = ResUtils.format(ResUtils.string("m4399_record_menu_cut_title"), color);
            titleTv.setText(Html.fromHtml(formatted));
            ((TextView) newVideo.findViewById(ResUtils.id("m4399_id_record_menu_entrance_tv_desc")))
                    .setText(ResUtils.string("m4399_record_menu_cut_desc"));

            // The videos prompt is the count c. For example, it shows "2" when three records are
            // published but one file is gone.
            bindMenuItem(myVideos, ResUtils.stringId("m4399_record_menu_my_video"), String.valueOf(c));

            ViewGroup setting = (ViewGroup) findViewById(
                    ResUtils.id("m4399_ope_id_record_menu_set"));
            // The settings prompt formats the same max duration, so both texts change together
            // when settings alter it.
            bindMenuItem(setting,
                    ResUtils.stringId("m4399_record_menu_set"),
                    ResUtils.format(ResUtils.string("m4399_record_menu_set_time"), RecordSettings.maxDuration()));
            findViewById(ResUtils.id("m4399_ope_id_record_menu_set"))
                    .setBackgroundResource(ResUtils.drawable("m4399_ope_support_dialog_btn_single_bg"));
            ((LinearLayout) findViewById(ResUtils.id("m4399_record_id_ll_entrance")))
                    .setOrientation(AppConfigHolder.getInstance().getConfig().isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // Added last, so the menu dims again once it is back in focus.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
