/*
 * Holds two kinds of coupon state. The server's coupon answer stays in memory for the session:
 * once a successful answer with JSON has arrived, query returns it without a request, and reset
 * drops it. The render status is a JSON object loaded from preferences on the first getData and
 * written back whole by save. The same object is always handed out, so callers change it in place
 * and then call save.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PrefStore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's coupons as the SDK knows them: the answer of the coupon check, asked once per
 * session, and how each coupon was last shown (its render status, kept across sessions under
 * "uid-couponId" keys).
 */
public class CouponCache {
    private static final String PREFS = "m4399_ope_coupon";
    private static final String KEY_RENDER_STATUS = "render_status";

    /**
     * Loaded once and then shared; every accessor returns this same object.
     */
    private JSONObject renderStatus;
    private HttpResponse answer;
    /**
     * Seconds until the coupon can be received, from the last answer.
     */
    private int delay;

    /**
     * Asks the server whether the player has a coupon to receive. A successful answer is kept, so
     * later calls of the session get it without a request, until {@link #reset()}.
     */
    public void query(final Callback<HttpResponse> callback) {
        // A kept answer is replayed as a new success result without asking the server.
        if (answer != null) {
            callback.onResult(new Result<>(Result.SUCCESS, answer));
            return;
        }
        DeviceManager dm = DeviceManager.getInstance();
        OperateConfig game = AppConfigHolder.getInstance().getConfig();
        // Each call made while no answer is kept sends its own request, so two calls before the
        // first reply both reach the server.
        RequestBuilder.newPost()
                .setUrl("https://api.example/openapiv2/coupon-remind.html")
                .addBodyParam("device", dm.getDeviceInfo())
                .addBodyParam("state", dm.getUser().state)
                .addBodyParam("uid", dm.getUser().uid)
                .addBodyParam("gamekey", game == null ? "" : game.getGameKey())
                .enqueueCallback(new Callback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        // A failed request, or a reply without JSON, leaves the kept answer and
                        // delay as they were.
                        JSONObject json = result.getData() == null ? null : result.getData().getJson();
                        if (result.isSuccess() && json != null) {
                            answer = result.getData();
                            JSONObject data = json.optJSONObject("result");
                            // delay comes from the "result" object when there is one, else from
                            // the top level, and 0 when missing: {"result":{"delay":30}} gives 30,
                            // and {"delay":5} gives 5.
                            delay = (data == null ? json : data).optInt("delay");
                        }
                        // The callback always gets the raw result, after the answer has been kept.
                        callback.onResult(result);
                    }
                });
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Forgets the session's answer, e.g. when the player signs out.
     */
    public void reset() {
        answer = null;
        // delay goes back to 0 with the answer, so it never outlives the answer it came from.
        delay = 0;
    }

    /**
     * @return the render status of each coupon, by "uid-couponId"; changes are kept by
     * {@link #save()}
     */
    public JSONObject getData() {
        if (renderStatus == null) {
            // A missing entry reads as an empty object.
            String stored = prefs().getString(KEY_RENDER_STATUS, "{}");
            try {
                renderStatus = new JSONObject(stored);
            } catch (JSONException e) {
                // Unreadable stored text is replaced by an empty object, and the next save
                // overwrites the old text.
                Logger.warn("coupon render status unreadable: %s", stored);
                renderStatus = new JSONObject();
            }
        }
        return renderStatus;
    }

    public JSONObject getStatus() {
        return getData();
    }

    public JSONObject getRenderStatus() {
        return getData();
    }

    public void save() {
        // Writes the whole object as one string; getData loads it first, so saving before any read
        // writes back what preferences already held.
        prefs().putString(KEY_RENDER_STATUS, getData().toString()).apply();
    }

    private static PrefStore prefs() {
        return Preferences.of(PREFS);
    }
}
