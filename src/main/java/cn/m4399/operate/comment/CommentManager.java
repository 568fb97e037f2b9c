/*
 * Decides when the comment prompt appears. It asks the server whether the user has already
 * commented, fetches the prompt settings, and runs an active-time countdown that opens
 * CommentDialog once the configured cycle is reached. The flow runs startCheck, then
 * checkCommentStatus, requestConfig and startCountdown; recheck re-enters at the status check.
 * Across calls it shares the cached config, the single timer and its task, and the pending flag.
 * While a countdown runs it observes DeviceManager and tears the timer down when the user changes.
 */
package cn.m4399.operate.comment;

import android.text.TextUtils;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.ActiveTimeTracker;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {
    private CommentConfig config;
    /**
     * 累计时长计时器
     */
    private ActiveTimeTracker timer;
    private ActiveTimeTracker.AbsoluteTask timerCallback;
    /**
     * 是否需要检测中等待启动中
     */
    private boolean isPending;

    /**
     * Posts device info, login state and the type tag, and lets the network layer parse the reply
     * into a CommentConfig whose isSuccess decides the result.
     */
    private void requestConfig(String type, final Callback<CommentConfig> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("type", type);

        RequestBuilder.newPost()
                .setUrl("https://api.operate.example/openapiv2/comment.html")
                .addBodyParams(params)
                .enqueueTyped(CommentConfig.class, new Callback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> result) {
                        callback.onResult(result);
                    }
                });
    }

    private boolean isExperienceLimitReached(CommentConfig config) {
        // With no config there is no limit to compare against, so the limit reports as not
        // reached.
        if(config == null) return false;
        boolean result = false;
        String todayAndTimes = Preferences.getString("key_comment_experience_again_times", "");
        if (!TextUtils.isEmpty(todayAndTimes)) {
            String[] splits = todayAndTimes.split(",");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = sdf.format(new Date());
            // Only a record dated today counts: with times 3, "today,3" is reached and "today,2"
            // is not.
            if (splits[0].equals(today) && Integer.parseInt(splits[1]) >= config.times) {
                result = true;
            }
        }
        return result;
    }

    private boolean isNotPromptLimitReached(CommentConfig config) {
        boolean result = false;
        String todayAndTimes = Preferences.getString("key_comment_not_prompt_times", "");
        if (!TextUtils.isEmpty(todayAndTimes)) {
            String[] splits = todayAndTimes.split(",");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = sdf.format(new Date());
            // A "don't remind" recorded today blocks the rest of the day, whatever the total.
            if (splits[0].equals(today))
                return true;
            // Otherwise the cumulative count decides: with totalTimes 2, "yesterday,2" blocks as
            // long as totalTimes stays 2.
            if (Integer.parseInt(splits[1]) >= config.totalTimes)
                result = true;
        }
        return result;
    }

    public void startCheck() {
        DeviceManager td = DeviceManager.getInstance();
        // The remote switch must be on, or nothing is scheduled.
        if (!td.getTokenManager().operate.commentSwitch)
            return;

        // 流程: 检测评论状态 -> 请求评论配置 -> 开始计时
        checkCommentStatus(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Only a non-success status leads on to fetching the settings, and a network
                // failure mapped to Result.FAILURE counts as one.
                if (!result.isSuccess()) {
                    requestConfig("2", new Callback<CommentConfig>() {
                        @Override
                        public void onResult(Result<CommentConfig> result) {
                            // Replies that arrive after the user is no longer valid are dropped.
                            if (!DeviceManager.getInstance().getUser().isValid())
                                return;

                            if (result.isSuccess()) {
                                final CommentConfig config = result.getData();

                                // 今天已选择不再提示，或不再提示累计次数已达上限
                                if (isNotPromptLimitReached(config))
                                    return;

                                // 今天再体验次数已达上限
                                if (isExperienceLimitReached(config))
                                    return;

                                // 缓存配置
                                CommentManager.this.config = config;

                                // 未处于等待状态时开始计时
                                if (!isPending)
                                    startCountdown(config);
                            }
                        }
                    });
                }
            }
        });
    }

    void checkCommentStatus(final Callback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", DeviceManager.getInstance().getDeviceInfo());
        params.put("state", DeviceManager.getInstance().getUser().state);
        RequestBuilder.newPost()
                .setUrl("https://api.operate.example/openapiv2/comment-check.html")
                .addBodyParams(params)
                .enqueueCallback(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        // HTTP failures become Result.FAILURE. Otherwise the server's code, result
                        // flag and message are relayed, with absent fields read as 0, false and
                        // empty text.
                        if (result.isSuccess()) {
                            JSONObject json = result.getData().getJson();
                            int code = json.optInt("code");
                            boolean res = json.optBoolean("result");
                            String message = json.optString("message");
                            callback.onResult(new Result<>(code, res, message));
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });

    }

    void recheck() {
        // If today's try-again limit is reached, this returns before isPending is cleared.
        if (isExperienceLimitReached(config))
            return;

        if (null != config) {
            // The status is checked again before restarting, so a comment made in the meantime
            // stops further prompts.
            checkCommentStatus(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (!result.isSuccess())
                        startCountdown(config);
                }
            });
        }
        isPending = false;
    }

    void release() {
        DeviceManager.getInstance().removeObserver(this);

        // Both are nulled after stopping, so repeated calls do no harm; the observer is removed on
        // every call.
        if (null != timer && null != timerCallback) {
            timer.stop();
            timer.removeTickListener(timerCallback);
            timer = null;
            timerCallback = null;
        }
    }

    void startCountdown(final CommentConfig config) {
        // Releasing first keeps a single tracker and a single observer registration, whichever
        // path restarts the countdown.
        release();
        DeviceManager.getInstance().addObserver(this);
        this.config = config;

        // 累计时长达到配置值后提示
        timer = new ActiveTimeTracker(1);
        // The task's threshold is the cycle; with cycle 0, the first tick whose hit is 0 or more
        // already meets it.
        timerCallback = new ActiveTimeTracker.AbsoluteTask(config.cycle) {
            @Override
            public void onTick(boolean isForeground, long total, long hit, long last) {
                if (!DeviceManager.getInstance().getUser().isValid())
                    release();

                if (hit >= this.threshold) {
                    // The timer is released before the async status check, so the dialog is raised
                    // at most once per countdown.
                    release();
                    // 显示窗口前再次检测评论状态
                    checkCommentStatus(new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (!result.isSuccess())
                                new CommentDialog(DeviceManager.getInstance().getActivity(), config).show();
                        }
                    });
                    // Cleared at once, before the status reply arrives; the dialog keeps its own
                    // reference to the config.
                    CommentManager.this.config = null;
                }
            }
        };
        timer.addTickListener(timerCallback);
        timer.startNow();
    }

    @Override
    public void update(Observable observable, Object data) {
        // 用户变化时复位
        if (data instanceof UserModel)
            release();
    }

}
