/*
 * Walks the player through a three-step gate before the game may run: network connected, game box
 * installed at version 3.8.1 or later, then a purchase check answered by the game box. The static
 * steps table holds each row's number, title, action label and state. updateStatus and
 * onActivityResult change that table and then call refreshStep to redraw a row. Refreshing the
 * third row in its checking state sends the purchase check, and the answer comes back through
 * onActivityResult. A bought game starts playtime reporting, plays a success animation, reports OK
 * through GameBoxLauncher.callback and closes the activity.
 */
package cn.m4399.operate.flow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.dialog.AbsFragment;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

/**
 * 进入游戏见面, 显示验证步骤.
 *
 * <p>验证流程的总结:</p>
 *
 * <ol>
 * <li>检查网络连接状态, 如果出错, 引导用户转到系统网络设置页面.</li>
 * <li>检查管家是否安装, 版本是否合适, 否则提示安装与升级.</li>
 * <li>检查用户是否登录, 是否购买本游戏. 然后线性分支到登录与检查购买, 若购买,
 * 启动真正的游戏.</li>
 * </ol>
 */
public class FlowFragment extends AbsFragment {

    /**
     * Registered in initView and unregistered in onDestroy, in both cases only while the activity
     * is active.
     */
    private StateReceiver stateReceiver;
    /**
     * The last code from the purchase check, or -1 when none has arrived since the last pause: 1
     * means not logged in, 2 not purchased, 3 bought, and 4 makes the retry button resend the
     * check.
     */
    private int resultCode = -1;
    /**
     * Set when a check is sent and cleared on any activity result, so a second refresh while a
     * check is pending does not send another one.
     */
    private boolean animating;
    /**
     * Each row is {number, title string id, action string id or 0, state}, where state -1 waits
     * for the previous step, 0 is done, 2 is checking and 3 has failed. The table is static, so it
     * is shared by every instance, and setupSteps rebuilds it.
     */
    private static int[][] steps;

    /**
     * All rows start in state -1. They must be added in order 1, 2, 3, because a row's view is
     * found as the container child at index number - 1.
     */
    private void setupSteps() {

        steps = new int[][]{{1, ResUtils.stringId("m4399_pad_connect_network"), 0, -1},
                {2, ResUtils.stringId("m4399_pad_install_game_box"), 0, -1},
                {3, ResUtils.stringId("m4399_pad_purchased"), 0, -1}};

        addStep(steps[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateReceiver.openNetworkSettings(getContext());
            }
        });
        addStep(steps[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is true only when updateStatus set the action label to upgrade-now,
                // that is, when the game box is installed but its version is below 3.8.1.
                new DownloadHelper().downloadDefault(getActivity(), steps[1][2] == ResUtils.stringId("m4399_pad_upgrade_now"));
            }
        });
        addStep(steps[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button acts on the last answer. Any other code, including 0 and -1,
                // does nothing here.
                if (ActivityUtils.isNetworkConnected()) {
                    if (resultCode == 1) {//未登录用户
                        GameBoxLauncher.openLogin(getContext());
                    } else if (resultCode == 2) {//已登录未购买
                        GameBoxLauncher.openGameDetail(getContext());
                    } else if (resultCode == 4) {
                        // Putting the row back into state 2 makes refreshStep start the spinner
                        // and send a fresh purchase check.
                        steps[2][3] = 2;
                        refreshStep(steps[2]);
                    }
                } else {
                    Navigator.toast(ResUtils.stringId("m4399_network_error_no_connection"));
                }
            }
        });

    }

    private void playVerifySuccessAnimation() {
        final RelativeLayout layout =
                (RelativeLayout) findView(ResUtils.viewId("m4399_pad_verify_layout"));
        final int distance = layout.getMeasuredHeight();
        // When the fragment is not attached, a fixed fallback density keeps the size arithmetic
        // going.
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162f;
        // Converts 74 dp to pixels and rounds to the nearest pixel. For example, density 2 gives
        // 74 * 2 + 0.5 = 148.5, which becomes 148 px.
        final int df = (int) (74 * density + 0.5f);
        // Shrinks the verify layout from its current measured height down to df over 500 ms, one
        // layout update per frame.
        ValueAnimator animator = ValueAnimator.ofInt(distance, df);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                setViewVisibility(ResUtils.viewId("m4399_pad_verify_container"), false);
                setViewVisibility(ResUtils.viewId("m4399_pad_success"), true);
                setViewVisibility(ResUtils.viewId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                // Waits 800 ms after the shrink ends so the success view stays visible, then
                // reports OK and closes. Counting the 500 ms delay in startPlaytimeReport, OK
                // arrives about 1.8 s after the bought answer.
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameBoxLauncher.callback.onResult(Result.OK);
                        finishActivity();
                    }
                }, 800);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lps = layout.getLayoutParams();
                lps.height = (int) animation.getAnimatedValue();
                layout.setLayoutParams(lps);
            }
        });
        animator.start();
    }

    private View bindStepView(LinearLayout container, int[] step) {
        // Uses the 1-based step number as the child index, so addStep must already have inflated
        // this row.
        View stepView = container.getChildAt(step[0] - 1);
        ((TextView) stepView.findViewById(ResUtils.viewId("m4399_pad_tv_step")))
                .setText(String.valueOf(step[0]));
        TextView txtStep = (TextView) stepView.findViewById(ResUtils.viewId("m4399_pad_tv_title"));
        // Titles are capped at 126 dp wide in portrait and 172 dp otherwise.
        if (AppConfigHolder.getInstance().getConfig().isPortrait() ||
                getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            txtStep.setMaxWidth(ResUtils.dp2px(126f));
        } else {
            txtStep.setMaxWidth(ResUtils.dp2px(172f));
        }
        txtStep.setText(step[1]);
        TextView txtAction = (TextView) stepView.findViewById(ResUtils.viewId("m4399_pad_tv_set_action"));
        // An action id of 0 leaves whatever label the row already shows.
        if (step[2] != 0) {
            txtAction.setText(step[2]);
        }
        // The connector line is hidden only while the row waits for the previous step.
        if (step[3] == -1) {
            container.getChildAt(step[0] - 1).findViewById(ResUtils.viewId("m4399_pad_line"))
                    .setVisibility(View.GONE);
        } else {
            container.getChildAt(step[0] - 1).findViewById(ResUtils.viewId("m4399_pad_line"))
                    .setVisibility(View.VISIBLE);
        }
        return stepView;
    }

    /**
     * Redraws one row from its state. By default a row is shown as checking, with a spinner and a
     * black title. State 3 turns it red and shows the action button, state 0 shows the primary
     * color and the ok icon, and state -1 greys the title.
     */
    private void refreshStep(final int[] step) {
        int stepBg = ResUtils.colorId("m4399_pad_color_white_dedede");
        int titleColor = ResUtils.colorId("m4399_pad_color_black_000000");
        int progress = View.VISIBLE;
        int indicatorOk = View.VISIBLE;
        int indicatorRetry = View.GONE;
        if (step[3] == 3) { // failure
            stepBg = ResUtils.colorId("m4399_pad_color_red_ff5746");
            titleColor = ResUtils.colorId("m4399_pad_color_red_ff5746");
            progress = View.GONE;
            indicatorOk = View.GONE;
            indicatorRetry = View.VISIBLE;
        } else if (step[3] == 0) { // finished
            stepBg = ResUtils.colorId("m4399_ope_color_primary");
            titleColor = ResUtils.colorId("m4399_ope_color_primary");
            progress = View.GONE;
            indicatorOk = View.VISIBLE;
        } else if (step[3] == -1) {// wait previous step
            progress = View.GONE;
            titleColor = ResUtils.colorId("m4399_pad_color_gray_40000000");
        }

        LinearLayout container = (LinearLayout) findView(ResUtils.viewId("m4399_pad_id_ll_item"));
        View stepView = bindStepView(container, step);
        View tvStep = stepView.findViewById(ResUtils.viewId("m4399_pad_tv_step"));
        ((GradientDrawable) tvStep.getBackground()).setColor(getResources().getColor(stepBg));

        TextView txtStep = (TextView) stepView.findViewById(ResUtils.viewId("m4399_pad_tv_title"));
        txtStep.setTextColor(getResources().getColor(titleColor));

        View txtAction = stepView.findViewById(ResUtils.viewId("m4399_pad_tv_set_action"));
        txtAction.setVisibility(indicatorRetry);

        View progressView = stepView.findViewById(ResUtils.viewId("m4399_pad_progress"));
        progressView.setVisibility(progress);
        // Waiting rows stop here, so their ok icon and any running spin animation are left as they
        // were.
        if (step[3] == -1) {
            return;
        }

        // Progress is GONE for states 0 and 3, so the spin stops and the ok icon follows that
        // state.
        if (progress == View.GONE) {
            View iv = stepView.findViewById(ResUtils.viewId("m4399_pad_iv_ok"));
            iv.setVisibility(indicatorOk);

            progressView.clearAnimation();
        } else if (!animating) {
            Animation anim = AnimationUtils
                    .loadAnimation(getContext(), ResUtils.animId("m4399_ope_rotate_refresh"));
            progressView.startAnimation(anim);

            // The answer comes back to onActivityResult with request code 2.
            GameBoxLauncher.checkGamePaid(this);
            animating = true;
        }
    }

    /**
     * Appends a fresh row view to the container and wires its action button. The row's number must
     * equal the container's new child count.
     */
    private void addStep(int[] step, View.OnClickListener listener) {
        LinearLayout container = (LinearLayout) findView(ResUtils.viewId("m4399_pad_id_ll_item"));
        container.addView(AppContext.inflate(ResUtils.layoutId("m4399_pad_flow_item")));

        View stepView = bindStepView(container, step);
        View txtAction = stepView.findViewById(ResUtils.viewId("m4399_pad_tv_set_action"));
        txtAction.setOnClickListener(listener);

        // For the last row the connector line is hidden here, but a later bindStepView sets it
        // visible again for any state other than -1.
        if (step[0] == steps.length) {
            container.getChildAt(step[0] - 1).findViewById(ResUtils.viewId("m4399_pad_line"))
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a bought answer: marks the third row done, then 500 ms later starts the reporter and
     * plays the success animation.
     */
    private void startPlaytimeReport(final String reportUrl, final String uid) {
        final PlaytimeReporter reporter = new PlaytimeReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);

        steps[2][1] = ResUtils.stringId("m4399_pad_purchased_this_game");
        steps[2][3] = 0;
        refreshStep(steps[2]);

        findView(ResUtils.viewId("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.start(getContext());
                playVerifySuccessAnimation();
            }
        }, 500);
    }

    /**
     * Checks the steps in order and stops at the first step that is not passed. When there is no
     * network, the game box rows are left as they were.
     */
    void updateStatus() {
        if (!ActivityUtils.isNetworkConnected()) {
            steps[0][1] = ResUtils.stringId("m4399_pad_un_connect_network");
            steps[0][3] = 3;
            refreshStep(steps[0]);

            return;
        }

        steps[0][1] = ResUtils.stringId("m4399_pad_connected_network");
        steps[0][3] = 0;
        refreshStep(steps[0]);

        String version = AppInfo.gameBoxVersion();
        // This is a plain String comparison, character by character. For example, "3.7.2" falls
        // below "3.8.1" and fails, while "4.0" passes.
        if (TextUtils.isEmpty(version) || version.compareTo("3.8.1") < 0) {
            boolean empty = TextUtils.isEmpty(version);
            steps[1][1] = ResUtils.stringId(empty ? "m4399_pad_not_installed_game_box"
                    : "m4399_pad_game_box_version_is_lower");
            steps[1][2] = ResUtils.stringId(empty ? "m4399_pad_install_now" : "m4399_pad_upgrade_now");
            steps[1][3] = 3;
            refreshStep(steps[1]);

            // Puts the third row back to waiting, so its check is not sent until the game box step
            // passes.
            steps[2][1] = ResUtils.stringId("m4399_pad_purchased");
            steps[2][3] = -1;
            refreshStep(steps[2]);
        } else {
            steps[1][1] = ResUtils.stringId("m4399_pad_installed_game_box");
            steps[1][3] = 0;
            refreshStep(steps[1]);

            // Android delivers onActivityResult before onResume. After a check returns, resultCode
            // is therefore already set and no second check goes out. After coming back from the
            // login or detail page, onPause has left -1, so a new check is sent.
            if (resultCode == -1) {// 重新回到页面需先主动重新发送查询购买状态的命令
                steps[2][3] = 2;
                refreshStep(steps[2]);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layoutId("m4399_pad_flow_fragment");
    }

    /**
     * Sizes the verify panel, builds the rows and registers for connectivity and package changes.
     * Only setupSteps is needed for the rows; updateStatus runs later from onResume.
     */
    @Override
    protected void initView() {
        final RelativeLayout layout =
                (RelativeLayout) findView(ResUtils.viewId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (ActivityUtils.isActive(getActivity())) {
            boolean portrait = AppConfigHolder.getInstance().getConfig().isPortrait() ||
                    getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // The panel is 308 dp wide in portrait and 407 dp otherwise.
            lps.width = portrait ? ResUtils.dp2px(308f) : ResUtils.dp2px(407f);
        }
        layout.setLayoutParams(lps);

        // Setup view.
        setupSteps();

        // Register receiver for udpating the verify status.
        IntentFilter filter = new IntentFilter();
        // Connectivity changes and game box installs, upgrades or removals can each change what
        // the first two steps show.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        stateReceiver = new StateReceiver(this);
        if (ActivityUtils.isActive(getActivity()))
            getActivity().registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result ends the pending check, so a later refresh may send a new one.
        animating = false;
        switch (requestCode) {
            // Request code 2 matches the one used by GameBoxLauncher.checkGamePaid.
            case 2:// check-pay result
                // Defaults to a generic failure with a retry label, which is what a null intent,
                // or a code other than 1, 2 or 3, ends up showing.
                steps[2][1] = ResUtils.stringId("m4399_pad_failure");
                steps[2][2] = ResUtils.stringId("m4399_pad_retry");
                steps[2][3] = 3;
                if (data == null) {
                    refreshStep(steps[2]);
                    return;
                }

                // A missing extra reads as 0, which keeps the generic failure labels.
                this.resultCode = data.getIntExtra("result", 0);
                if (this.resultCode == 3) {// bought, report playtime
                    startPlaytimeReport(data.getStringExtra("report_url"),
                            data.getStringExtra("uid"));
                } else {
                    if (this.resultCode == 1) {// not logged in
                        steps[2][1] = ResUtils.stringId("m4399_pad_un_login");
                        steps[2][2] = ResUtils.stringId("m4399_pad_login_now");
                    } else if (this.resultCode == 2) {// not purchased
                        steps[2][1] = ResUtils.stringId("m4399_pad_un_purchase");
                        steps[2][2] = ResUtils.stringId("m4399_pad_purchase_now");
                    }
                    steps[2][3] = 3;
                    refreshStep(steps[2]);
                    // the game hears where the gate stopped it; the page stays for the player
                    GameBoxLauncher.callback.onResult(new Result<Void>(this.resultCode, false, steps[2][1]));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TextUtils.isEmpty(AppInfo.gameBoxVersion())
                && AppInfo.gameBoxVersion().compareTo("6.3.0.37") < 0) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DeviceUtil.adjustScreen(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (ActivityUtils.isActive(getActivity()))
            getActivity().unregisterReceiver(stateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reset so the purchase check is sent again on resume.
        this.resultCode = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs every check each time the page comes back into view.
        updateStatus();
    }

    @Override
    public boolean handleBackPress() {
        // Returning true consumes the back press, so the activity hosting the gate is not simply
        // popped; the press goes to AppInfo.quit instead.
        AppInfo.quit(DeviceManager.getInstance().getActivity());
        return true;
    }
}
