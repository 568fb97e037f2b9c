/*
 * Shows the comment prompt built from a CommentConfig and turns each button press into bookkeeping
 * in preferences, followed by closing, restarting the countdown, or launching the game-box bridge
 * activity. initContent binds the views and registers the dialog as a DeviceManager observer.
 * dismiss unregisters it and, when the cycle is 0, asks the reporter to recheck. Two counters
 * stored as "yyyy-MM-dd,count" strings track today's "try again" presses and the cumulative "don't
 * remind" choices.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends AbsDialog
        implements Callback<String>, View.OnClickListener, Observer {

    private final CommentConfig config;

    public CommentDialog(Activity owner, final CommentConfig config) {
        super(owner, new Builder().setLayout(ResUtils.getLayoutId("m4399_ope_comment_dialog"))
                .setWidth(ResUtils.getDimension("m4399_ope_dialog_width_304")));
        super.setOwnerActivity(owner);

        // The pending-callback slot set next is global, so each new dialog replaces the previous
        // one's callback. GameBoxActivity fires it after the user returns.
        this.config = config;
        // 从游戏盒返回后的评论结果回调
        DeviceManager.getInstance().pendingCallback = new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                boolean succeed = result.isSuccess();
                // 评论成功时关闭窗口
                if (succeed) {
                    // A failed or skipped comment leaves the dialog open and only shows a message.
                    dismiss();
                }
                Navigator.showMessage(succeed ? config.commentSuccessText : config.notCommentText);
            }
        };
    }

    private void bindButton(Button button, String name) {
        // Null and empty names both hide the button. The name is rendered as HTML, so it may carry
        // markup.
        if (TextUtils.isEmpty(name)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(name));
            button.setOnClickListener(this);
        }
    }

    /**
     * 记录当天"再体验"次数
     *
     * @return 当天次数是否已达上限
     */
    private boolean recordExperienceAgain() {
        // A record from another day, or no record at all, restarts the count at 1 and returns
        // false. For example, with times 3, "today,2" becomes "today,3"; 3 is not below 3, so a
        // "don't remind" record is added and true is returned. "today,3" is left as it is and also
        // returns true.
        String todayAndTimes = Preferences.getString("key_comment_experience_again_times", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());
        if (!TextUtils.isEmpty(todayAndTimes)) {
            String[] splits = todayAndTimes.split(",");
            if (splits[0].equals(today)) {
                if (Integer.parseInt(splits[1]) < config.times) {
                    todayAndTimes = today + "," + (Integer.parseInt(splits[1]) + 1);
                    Preferences.putString("key_comment_experience_again_times", todayAndTimes);
                    if (Integer.parseInt(splits[1]) + 1 < config.times) {
                        return false;
                    }
                    // Reaching the daily limit also counts as one "don't remind" choice.
                    recordNotPromptTimes();
                }
            } else {
                todayAndTimes = today + "," + 1;
                Preferences.putString("key_comment_experience_again_times", todayAndTimes);
                return false;
            }
        } else {
            todayAndTimes = today + "," + 1;
            Preferences.putString("key_comment_experience_again_times", todayAndTimes);
            return false;
        }
        return true;
    }

    /**
     * 记录选择"不再"提示总次数
     */
    private void recordNotPromptTimes() {
        String notPromptTimes;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());
        String todayAndTimes = Preferences.getString("key_comment_not_prompt_times", "");
        // The count grows at most once per day: a record dated today is left alone, and once the
        // count reaches totalTimes it stops growing. With totalTimes 2, "yesterday,1" becomes
        // "today,2", while "yesterday,2" is kept.
        if (!TextUtils.isEmpty(todayAndTimes)) {
            String[] splits = todayAndTimes.split(",");
            if (splits[0].equals(today)) {
                return;
            }
            else if (Integer.parseInt(splits[1]) < config.totalTimes) {
                notPromptTimes = today + "," + (Integer.parseInt(splits[1]) + 1);
            } else {
                return;
            }
        } else {
            notPromptTimes = today + "," + 1;
        }
        Preferences.putString("key_comment_not_prompt_times", notPromptTimes);
    }

    @Override
    public void onResult(Result<String> result) {
        // Label clicks in the message view land here, and their payload string is handed to
        // ActionDispatcher.
        ActionDispatcher.dispatchAction(
                DeviceManager.getInstance().getActivity(), this, result.getData());
    }

    @Override
    public void dismiss() {
        // config is null when initContent aborts, so the recheck is guarded.
        if(config != null && config.cycle == 0)
            DeviceManager.getInstance().reporter.recheck();
        DeviceManager.getInstance().removeObserver(this);
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();

        // 对于内容页上的按钮，最后都要消失，对于底部按钮，只有跳转到游戏盒时不消失。
        if (vid == ResUtils.getViewId("m4399_ope_id_iv_close")) {
            // Closing with the icon counts as one "try again" press, then falls through to the
            // final dismiss.
            recordExperienceAgain();
        } else if (vid == ResUtils.getViewId("m4399_ope_id_btn_top")) {
            AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
                    .setComponent(GameBoxActivity.class)
                    .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
            // The dialog stays open while the game-box activity runs; the pending callback closes
            // it after a successful comment.
            return;
        } else if (vid == ResUtils.getViewId("m4399_ope_id_btn_negative")) {
            recordNotPromptTimes();
        } else if (vid == ResUtils.getViewId("m4399_ope_id_btn_positive")) {
            // Dismissing first runs dismiss's zero-cycle recheck before this press is counted.
            dismiss();
            // 当天次数未达上限时重新开始计时
            if (recordExperienceAgain())
                return;
            DeviceManager.getInstance().reporter.startCountdown(config);
            return;
        } else {
            // Clicks from unrecognized views leave the dialog open.
            return;
        }

        dismiss();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initContent() {
        // 设置理论上不可能为空，否则无法启动此窗口
        if (null == config) {
            Navigator.showMessageRes(ResUtils.getStringId("m4399_error_broken_state"));
            dismiss();
            return;
        }

        // Registered here and removed in dismiss, so a user change can close the dialog through
        // update.
        DeviceManager.getInstance().addObserver(this);

        // 右上角关闭按钮
        ImageView imageView = (ImageView) findViewById(ResUtils.getViewId("m4399_ope_id_iv_close"));
        imageView.setVisibility(config.hasCloseButton ? View.VISIBLE : View.GONE);
        imageView.setOnClickListener(this);

        // 内容宣传语
        AlignTextView message = findViewById(ResUtils.getViewId("m4399_ope_id_atv_message"));
        message.setContent(config.content, ResUtils.getColor("m4399_ope_color_333333"), 3f, 16);
        message.setOnALabelClick(this);

        // 底部功能按钮，名称为空时设为 Gone
        Button top = findViewById(ResUtils.getViewId("m4399_ope_id_btn_top"));
        Button negative = findViewById(ResUtils.getViewId("m4399_ope_id_btn_negative"));
        Button positive = findViewById(ResUtils.getViewId("m4399_ope_id_btn_positive"));
        bindButton(top, config.topButton.name);
        bindButton(negative, config.negativeButton.name);
        bindButton(positive, config.positiveButton.name);

        // 两边按钮都显示时才显示分隔线
        findViewById(ResUtils.getViewId("m4399_ope_id_line")).setVisibility(
                negative.getVisibility() == View.VISIBLE && positive.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

    }

    @Override
    public void update(Observable observable, Object data) {
        // 登出登录后消失
        if (data instanceof UserModel) {
            // Any Throwable from dismissing is swallowed, so it cannot escape into the notifying
            // Observable and stop delivery to the remaining observers.
            try {
                this.dismiss();
            } catch (Throwable ignore) {
            }
        }
    }

}
