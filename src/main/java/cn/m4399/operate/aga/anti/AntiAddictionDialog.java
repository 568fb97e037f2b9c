/*
 * Shows the anti-addiction notice described by an AntiDialogInfo: an aligned title and content, an
 * optional remaining-time block, an optional detail row and up to two buttons. The constructor
 * copies the info into fields. initData fills the views, replaces each %before_start% placeholder
 * with elapsedSeconds rendered by formatTemplate, and starts per-second countdowns on one
 * ActiveTimeTracker held in taskRunner. Each tick redraws its target; once a task's sleepTime
 * reaches its threshold, the tracker is released and refreshUser asks the anti-cheat service for
 * fresh user data, which ends in dismissing the dialog unless an auth error comes back. Links in
 * button texts and labels in title or content go to ActionDispatcher, and dismiss runs 800 ms late
 * after stopping the tracker.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.AntiDialogInfo;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountStates;
import cn.m4399.operate.ball.FabController;
import cn.m4399.operate.component.ActionDispatcher;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ActiveTimeTracker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;

/**
 * Implements Callback<String> so the title and content views can report clicked labels to
 * onResult, which passes the clicked data on as an action.
 */
public class AntiAddictionDialog extends AbsActionDialog implements Callback<String> {
    private final String detailText;
    private final View.OnClickListener detailClickListener;
    private final float dimAmount;
    private final String content;
    private final CharSequence negativeText;
    private final CharSequence positiveText;
    public String title;
    /**
     * Seconds used both as the threshold of every countdown task and as the value shown in place
     * of %before_start% when initData first fills the views.
     */
    public long elapsedSeconds;
    /**
     * Compared with elapsedSeconds to pick the remaining-time title, and with each tick's remain
     * to decide when finishedTitle and the countdown text appear.
     */
    public long thresholdSeconds;
    public String timeFormat;
    public String countdownFormat;
    public String remainingTitle;
    public String finishedTitle;
    public String remainingTimeText;
    /**
     * Created lazily by the first startCountdown and reused by later calls; releaseTask stops it
     * and sets it back to null.
     */
    private ActiveTimeTracker taskRunner;
    /**
     * Holds only the most recently registered task, and releaseTask detaches this one from the
     * tracker.
     */
    private ActiveTimeTracker.AbsoluteTask activeTask;

    AntiAddictionDialog(
            Activity activity,
            AntiDialogInfo dialogInfo,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener checkClickListener,
            DialogInterface.OnClickListener closedListener) {
        // The wider dimension is used whenever content is non-empty, the normal one otherwise.
        super(
                activity,
                new AbsDialog.Builder()
                        .layout(ResUtils.layoutId("m4399_ope_aga_dialog"))
                        .width(ResUtils.dimen(TextUtils.isEmpty(dialogInfo.content)
                                ? "m4399_dialog_width_normal"
                                : "m4399_ope_dialog_width_big"))
                        .negativeButton(dialogInfo.getNegativeText(), checkClickListener)
                        .positiveButton(dialogInfo.getPositiveText(), closedListener));
        // Outside taps do not close the dialog; the owner activity set next is what link and label
        // clicks hand to ActionDispatcher.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeText = dialogInfo.getNegativeText();
        positiveText = dialogInfo.getPositiveText();
        title = dialogInfo.title;
        content = dialogInfo.content;
        // A missing detail becomes an empty string, so initData leaves the detail row untouched.
        detailText = dialogInfo.detail != null ? dialogInfo.detail.text : "";
        this.detailClickListener = detailClickListener;

        elapsedSeconds = dialogInfo.elapsedSeconds;
        thresholdSeconds = dialogInfo.thresholdSeconds;
        timeFormat = dialogInfo.timeFormat;
        countdownFormat = dialogInfo.countdownFormat;
        remainingTitle = dialogInfo.remainingTitle;
        finishedTitle = dialogInfo.finishedTitle;
        remainingTimeText = dialogInfo.remainingTimeText;
        dimAmount = dialogInfo.dimAmount;
    }

    /**
     * Runs from a countdown tick once its threshold is reached. An auth error only shows the
     * server message and leaves the dialog open; any other result dismisses this dialog and the
     * anti dialog, and a success code logs the account out first.
     */
    private void refreshUser() {
        DeviceManager.getInstance()
                .getAntiCheat()
                .refreshUserInfo(
                        DeviceManager.getInstance().getUser(),
                        true,
                        false,
                        new Callback<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> result) {
                                if (AccountStates.isAuthError(result)) {
                                    Navigator.show(result.message());
                                } else {
                                    if (AccountStates.isSuccessCode(result)) {
                                        AccountStates.logout();
                                    }
                                    dismiss();
                                    DeviceManager.getInstance()
                                            .getAntiCheat()
                                            .dismissAntiDialog();
                                }
                            }
                        });
    }

    /**
     * Returns early unless both a tracker and a task exist, so repeated calls do nothing; clearing
     * taskRunner lets the next startCountdown build a new tracker.
     */
    private void releaseTask() {
        if (taskRunner == null || activeTask == null) {
            return;
        }
        taskRunner.stop();
        taskRunner.removeTickListener(activeTask);
        taskRunner = null;
        activeTask = null;
    }

    /**
     * Splits remain seconds into days, hours (0–23), minutes and seconds and substitutes %day%,
     * %hour%, %min% and %sec% without zero padding. Example: remain 3725 with "%hour%:%min%:%sec%"
     * gives hour 1, min 125 / 60 = 2, sec 5, so "1:2:5". Because hour is taken after whole days, a
     * template without %day% drops them: 90000 seconds with "%hour%h" gives "1h".
     */
    private String formatTemplate(long remain, String origin) {
        long day = remain / (60 * 60 * 24);
        long hour = remain % (60 * 60 * 24) / (60 * 60);
        long min = remain % (60 * 60) / 60;
        long sec = remain % 60;
        // Holds the text once the first placeholder has been replaced; while it is empty each step
        // starts again from origin, so the substitutions chain in day, hour, min, sec order.
        String daypStr = "";

        // Null or empty templates give an empty string.
        if (TextUtils.isEmpty(origin)) {
            return "";
        }
        if (origin.contains("%day%")
                || origin.contains("%hour%")
                || origin.contains("%min%")
                || origin.contains("%sec%")) {
            if (origin.contains("%day%")) {
                daypStr = origin.replace("%day%", day + "");
            }
            if (origin.contains("%hour%")) {
                daypStr = daypStr.isEmpty()
                        ? origin.replace("%hour%", hour + "")
                        : daypStr.replace("%hour%", hour + "");
            }
            if (origin.contains("%min%")) {
                daypStr = daypStr.isEmpty()
                        ? origin.replace("%min%", min + "")
                        : daypStr.replace("%min%", min + "");
            }
            if (origin.contains("%sec%")) {
                daypStr = daypStr.isEmpty()
                        ? origin.replace("%sec%", sec + "")
                        : daypStr.replace("%sec%", sec + "");
            }
            return daypStr;
        } else {
            // Text without any placeholder is returned as it is.
            return origin;
        }
    }

    /**
     * Sets how strongly whatever lies behind this dialog window is dimmed; initData applies the
     * value taken from the info.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = amount;
        window.setAttributes(windowParams);
    }

    /**
     * 用于忽略 SpannableStringBuilder 中的链接的下划线
     */
    private void makeSpanClickable(SpannableStringBuilder spannableBuilder, URLSpan span) {
        // The replacement span reuses the original flags and covers only the link's range.
        int spanStart = spannableBuilder.getSpanStart(span);
        int spanEnd = spannableBuilder.getSpanEnd(span);
        int spanFlags = spannableBuilder.getSpanFlags(span);
        // Tapping the link hands its URL to ActionDispatcher together with the owner activity and
        // this dialog.
        ClickableSpan clickable =
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ActionDispatcher.dispatchAction(
                                getOwnerActivity(),
                                AntiAddictionDialog.this,
                                span.getURL());
                    }

                    // Not calling super skips ClickableSpan's default link colour and underline,
                    // so the link keeps the surrounding text's look.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };
        // Every URLSpan is replaced by a span covering the same range, so each link triggers only
        // its own action.
        spannableBuilder.setSpan(clickable, spanStart, spanEnd, spanFlags);
        // Removing the URLSpan keeps its default view-intent click from firing alongside the
        // replacement.
        spannableBuilder.removeSpan(span);
    }

    /**
     * Rebuilds a TextView's text so every URLSpan becomes an underline-free ClickableSpan; text
     * without links is left unchanged, its click listener included.
     */
    private void stripLinks(TextView textView) {
        CharSequence text = textView.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        URLSpan[] spans = builder.getSpans(0, text.length(), URLSpan.class);
        if (spans.length > 0) {
            for (URLSpan span : spans) {
                makeSpanClickable(builder, span);
            }
            textView.setText(builder);
            // A transparent highlight hides the background LinkMovementMethod would draw over a
            // pressed link.
            textView.setHighlightColor(ResUtils.color(android.R.color.transparent));
            // Without LinkMovementMethod the ClickableSpans never receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Removes the view's own click listener, so a button whose text has links acts only
            // through those links.
            textView.setOnClickListener(null);
        }
    }

    /**
     * Registers one countdown task on the shared tracker, which ticks every second. target is
     * redrawn each tick from message with oname replaced; view is the remaining-title label,
     * passed only when elapsedSeconds already reaches thresholdSeconds, and its presence makes
     * ticks use countdownFormat instead of message.
     */
    private void startCountdown(
            final TextView view, final View target, long thresh, final String message, final String oname) {
        if (taskRunner == null) {
            // Update countdown per second
            taskRunner = new ActiveTimeTracker(1L);
        }

        activeTask = new ActiveTimeTracker.AbsoluteTask(thresh) {
            @Override
            public void onTick(boolean paused, long precision, long sleepTime, long realSleep) {
                Logger.verbose(
                        "====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now sleepSec: %s sec",
                        hashCode(), threshold, sleepTime);

                // Once sleepTime reaches threshold, the tracker is released and a refresh starts,
                // but this tick still draws the text with remain clamped to 0.
                if (sleepTime >= threshold) {
                    releaseTask();
                    refreshUser();
                }
                long remain = threshold - sleepTime;

                // Aligned targets get the remaining time in timeFormat and are redrawn in the
                // 666666 colour at size 14, whether they hold the title or the content.
                if (target instanceof AlignTextView) {
                    if (message.contains(oname)) {
                        ((AlignTextView) target)
                                .updateAlignedText(
                                        message.replaceAll(
                                                oname, formatTemplate(remain < 0 ? 0 : remain, timeFormat)),
                                        ResUtils.colorByName("m4399_ope_color_666666"),
                                        4f,
                                        14);
                    }
                } else if (target instanceof TextView) {
                    if (view != null) {
                        // Example with elapsedSeconds 600 and thresholdSeconds 300: the label
                        // switches to finishedTitle when remain is 299, after 301 seconds.
                        if (remain == thresholdSeconds - 1) {
                            view.setText(finishedTitle);
                        }

                        // Until remain falls below thresholdSeconds the text set by initData
                        // stays; after that countdownFormat is shown, so with 600 and 300 it
                        // counts down from 299.
                        if (remain >= thresholdSeconds) {
                            return;
                        }
                        ((TextView) target).setText(
                                Html.fromHtml(formatTemplate(remain < 0 ? 0 : remain, countdownFormat)));
                    } else {
                        // Without a label, the template itself is redrawn each second with the
                        // placeholder replaced in timeFormat.
                        if (message.contains(oname)) {
                            ((TextView) target)
                                    .setText(
                                            Html.fromHtml(
                                                    message.replaceAll(
                                                            oname,
                                                            formatTemplate(remain < 0 ? 0 : remain, timeFormat))));
                        }
                    }
                }
            }
        };

        // Each call adds another listener, so the title, content and remaining-time countdowns all
        // tick on the same tracker.
        taskRunner.addTickListener(activeTask);
        taskRunner.startNow();
    }

    @Override
    public void onResult(Result<String> result) {
        ActionDispatcher.dispatchAction(
                getOwnerActivity(), this, result.data());
    }

    /**
     * The real dismiss runs 800 ms later on a Handler bound to the calling thread's looper. The
     * tracker is released only then, so ticks continue during the delay, and errors from the late
     * dismiss are ignored.
     */
    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseTask();
                try {
                    AntiAddictionDialog.super.dismiss();
                } catch (Throwable ignored) {
                }
            }
        }, 800);
    }

    /**
     * Each touch is reported to the verify manager before the default handling decides whether it
     * is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // anti dialog touch action
        DeviceManager.getInstance().getVerifyManager().onTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * After the base content is set up, links in non-empty button texts become clickable spans
     * through stripLinks.
     */
    @Override
    protected void initContent() {
        super.initContent();

        if (!TextUtils.isEmpty(negativeText)) {
            TextView tvNegative = findViewById(ResUtils.id("m4399_id_tv_negative"));
            stripLinks(tvNegative);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            TextView tvPositive = findViewById(ResUtils.id("m4399_id_tv_positive"));
            stripLinks(tvPositive);
        }
    }

    @Override
    protected void initData() {
        // With no buttons, the root gets 20 dp of bottom padding.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            View layRoot = findViewById(ResUtils.id("m4399_ope_id_fll_aga_parent"));
            layRoot.setPadding(0, 0, 0, ResUtils.dp2px(20f));
        }

        boolean countdown;
        AlignTextView mTvTitle = findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        // The title first shows elapsedSeconds rendered with timeFormat; a title without the
        // placeholder is shown as given.
        if (!TextUtils.isEmpty(title) && title.contains("%before_start%")) {
            mTvTitle.setAlignedText(
                    title.replaceAll(
                            "%before_start%", formatTemplate(elapsedSeconds, timeFormat)),
                    ResUtils.colorByName("m4399_ope_color_666666"),
                    4f,
                    15);
        } else {
            mTvTitle.setAlignedText(title, ResUtils.colorByName("m4399_ope_color_666666"), 4f, 15);
        }

        // A countdown starts only when there is time left and the placeholder exists; the content
        // below follows the same rule with its own task.
        countdown = elapsedSeconds > 0 && !TextUtils.isEmpty(title) && title.contains("%before_start%");
        if (countdown) {
            startCountdown(null, mTvTitle, elapsedSeconds, title, "%before_start%");
        }

        AlignTextView mTvContent = findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        if (!TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            mTvContent.setAlignedText(
                    content.replaceAll(
                            "%before_start%", formatTemplate(elapsedSeconds, timeFormat)),
                    ResUtils.colorByName("m4399_ope_color_888888"),
                    3f,
                    12);
        } else {
            mTvContent.setAlignedText(content, ResUtils.colorByName("m4399_ope_color_888888"), 3f, 12);
        }
        countdown = elapsedSeconds > 0 && !TextUtils.isEmpty(content) && content.contains("%before_start%");
        if (countdown) {
            startCountdown(null, mTvContent, elapsedSeconds, content, "%before_start%");
        }
        // Labels tapped in the title or content arrive at onResult.
        mTvTitle.setOnALabelClick(this);
        mTvContent.setOnALabelClick(this);

        // The remaining-time block is filled only when both elapsedSeconds and thresholdSeconds
        // are positive.
        if (elapsedSeconds > 0 && thresholdSeconds > 0) {
            TextView mTvRemainingTitle = findViewById(ResUtils.id("m4399_ope_id_tv_remaining_title"));
            TextView mTvRemainingTime = findViewById(ResUtils.id("m4399_ope_id_tv_remaining_time"));
            // With elapsedSeconds 600 and thresholdSeconds 300, hasEnough is true: remainingTitle
            // shows now, and the label is passed to the countdown to become finishedTitle later.
            // Otherwise finishedTitle shows at once. The local title shadows the field of the same
            // name.
            boolean hasEnough = elapsedSeconds >= thresholdSeconds;
            String title = hasEnough ? remainingTitle : finishedTitle;
            mTvRemainingTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            mTvRemainingTitle.setText(Html.fromHtml(title));

            boolean show = !TextUtils.isEmpty(remainingTimeText);
            mTvRemainingTime.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                String timeText = remainingTimeText;
                if (remainingTimeText.contains("%before_start%")) {
                    timeText = remainingTimeText.replaceAll("%before_start%", formatTemplate(elapsedSeconds, timeFormat));
                }
                mTvRemainingTime.setText(Html.fromHtml(timeText));
                TextView view = hasEnough ? mTvRemainingTitle : null;
                // The template passed here is remainingTimeText, but a non-null view makes the
                // ticks draw countdownFormat instead.
                startCountdown(
                        view, mTvRemainingTime, elapsedSeconds, remainingTimeText, "%before_start%");
            }

            // The container is hidden when neither child is visible.
            boolean goneAll =
                    mTvRemainingTitle.getVisibility() != View.VISIBLE
                            && mTvRemainingTime.getVisibility() != View.VISIBLE;
            View layRemaining = findViewById(ResUtils.id("m4399_ope_id_ll_remaining"));
            layRemaining.setVisibility(goneAll ? View.GONE : View.VISIBLE);
        }

        TextView mTvDetailTip = findViewById(ResUtils.id("m4399_ope_id_tv_detail"));
        // The detail row is made visible and clickable only when detail text exists.
        if (!TextUtils.isEmpty(detailText)) {
            mTvDetailTip.setText(detailText);

            View layDetailTip = findViewById(ResUtils.id("m4399_ope_id_ll_detail"));
            layDetailTip.setVisibility(View.VISIBLE);
            layDetailTip.setOnClickListener(detailClickListener);
        }

        setDimAmount(dimAmount);

        // Tells the verify manager that an ANTI trigger has occurred once the content is filled.
        DeviceManager.getInstance().getVerifyManager().onTrigger(FabController.Trigger.ANTI);
    }
}
