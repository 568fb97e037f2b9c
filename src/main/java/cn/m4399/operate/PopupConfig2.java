/*
 * Parses the server's popup response into typed popup models. parse reads the top-level fields and
 * fills one field per type from pop_config. It then builds the countdown schedule, the offline
 * popup and a map of other popups keyed by id, and finally adds the main dialog, float and card
 * popups to that map when their id is not already there. The typed fields are never cleared first,
 * so on a reused object a type missing from the new response keeps its old model, while
 * otherPopups is replaced on every parse.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.NarrativePopupInfo;
import cn.m4399.operate.faceverify.StatusPopupInfo;
import cn.m4399.operate.support.network.JsonModel;

/**
 * 后台返回的弹窗总数据bean
 */
public class PopupConfig2 implements JsonModel {
    public String token;
    public int interval;
    public int timeRemaining;
    public boolean verified;  // 取verify_status和idcard_status的值，都等于1，才是true，其他情况都是false。
    public AntiDialogInfo dialogPopup; // 弹窗，类型：1
    public AlertInfo floatPopup;  // 浮窗弹窗，类型：2
    public RealNamePopup cardPopup; // 卡片弹窗，类型：3
    public ManualCheckPopup barPopup;  // 横幅弹窗，类型：4
    public PopupConfig toastPopup; // toast弹窗，类型：5

    public StatusPopupInfo scenePopup; //场景提示弹窗，类型：6

    public FaceVerifyInfo sceneTrigger; //场景触发器，类型：7

    public AntiDialogInfo offlinePopup; // 游客模式弹窗，类型：1

    public Map<String, Object> otherPopups; // 其他弹窗

    public CountdownConfig countdownConfig; // 浮窗倒计时弹窗配置

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        // Only code 200 counts as success; the object is not examined.
        return code == 200;
    }

    @Override
    public void parse(JSONObject object) {
        token = object.optString("token");
        interval = object.optInt("interval");
        timeRemaining = object.optInt("time_remaining");
        verified = object.optInt("verify_status", 0) == 1
                && object.optInt("idcard_status", 0) == 1;

        JSONArray popConfigArray = object.optJSONArray("pop_config"); // 主弹窗数据

        int length = 0;
        JSONObject objectItem = null;
        // A missing or empty array skips the loop. Null entries are skipped, unknown types are
        // ignored, and a later item of the same type replaces the earlier model.
        if (popConfigArray != null && (length = popConfigArray.length()) > 0) {
            for (int i = 0; i < length; i++) {
                objectItem = popConfigArray.optJSONObject(i);
                if (objectItem == null) {
                    continue;
                }
                int type = objectItem.optInt("type");
                if (type == 1) {
                    dialogPopup = new AntiDialogInfo();
                    dialogPopup.parse(objectItem);
                } else if (type == 2) {
                    floatPopup = new AlertInfo();
                    floatPopup.parse(objectItem);
                } else if (type == 3) {
                    cardPopup = new RealNamePopup();
                    cardPopup.parse(objectItem);
                } else if (type == 4) {
                    barPopup = new ManualCheckPopup();
                    barPopup.parse(objectItem);
                } else if (type == 5) {
                    toastPopup = new PopupConfig();
                    toastPopup.parse(objectItem);
                } else if (type == 6) {
                    // 场景提示弹窗
                    scenePopup = new StatusPopupInfo();
                    scenePopup.parse(objectItem);
                } else if (type == 7) {
                    //场景触发器
                    sceneTrigger = new FaceVerifyInfo();
                    sceneTrigger.parse(objectItem);
                }
            }
        }

        JSONArray countdownArray = object.optJSONArray("countdown");
        // An absent or empty countdown array leaves countdownConfig as it was.
        if (countdownArray != null && countdownArray.length() > 0) {
            countdownConfig = new CountdownConfig();
            countdownConfig.parseCountdown(countdownArray);
        }

        JSONObject offline = object.optJSONObject("offline");
        if (offline != null) {
            // Any type other than 1 clears offlinePopup; with no offline object the field is left
            // unchanged.
            int type = offline.optInt("type");
            if (type == 1) {
               // 游客模式
                offlinePopup = new AntiDialogInfo();
                offlinePopup.parse(offline);
            } else {
                offlinePopup = null;
            }
        }

        // 其他弹窗
        JSONObject others = object.optJSONObject("other_popups");
        // A new map on every parse, so ids from an earlier response are dropped.
        otherPopups = new HashMap<>();
        if (others != null) {
            Iterator<String> keys = others.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonObject = others.optJSONObject(key);
                if (jsonObject == null) {
                    // A key whose value is not an object ends parse here, which skips the
                    // remaining keys and the three merges below.
                    return;
                }

                // Type codes here differ from pop_config: 1 is a notice, 5 is a dialog, and 8
                // exists only here.
                int type = jsonObject.optInt("type");
                Object value = null;
                if (type == 1) {
                    // 公告
                    PopupNotice notice = new PopupNotice();
                    notice.parse(jsonObject);
                    value = notice;
                } else if (type == 2) {
                    // 浮窗
                    AlertInfo alertInfo = new AlertInfo();
                    alertInfo.parse(jsonObject);
                    value = alertInfo;
                } else if (type == 3) {
                    // 卡片
                    RealNamePopup cardPopup = new RealNamePopup();
                    cardPopup.parse(jsonObject);
                    value = cardPopup;
                } else if (type == 4) {
                    // 横幅
                    ManualCheckPopup barPopup = new ManualCheckPopup();
                    barPopup.parse(jsonObject);
                    value = barPopup;
                } else if (type == 5) {
                    // 弹窗
                    AntiDialogInfo dialog = new AntiDialogInfo();
                    dialog.parse(jsonObject);
                    value = dialog;
                } else if (type == 6) {
                    // 场景提示弹窗
                    StatusPopupInfo status = new StatusPopupInfo();
                    status.parse(jsonObject);
                    value = status;
                } else if (type == 7) {
                    // 场景触发器
                    FaceVerifyInfo faceVerifyInfo = new FaceVerifyInfo();
                    faceVerifyInfo.parse(jsonObject);
                    value = faceVerifyInfo;
                } else if (type == 8) {
                    // 剧情弹窗
                    NarrativePopupInfo narrativePopupInfo = new NarrativePopupInfo();
                    narrativePopupInfo.parse(jsonObject);
                    value = narrativePopupInfo;
                } else {
                    // Unknown types are not stored.
                    continue;
                }

                otherPopups.put(key, value);
            }
        }

        // Entries from other_popups win over a main popup with the same id: if other_popups has
        // key "a" and dialogPopup.popupId is "a", the map keeps the other_popups entry. Only the
        // dialog, float and card popups are merged.
        if (dialogPopup != null && !TextUtils.isEmpty(dialogPopup.popupId) && !otherPopups.containsKey(dialogPopup.popupId)) {
            otherPopups.put(dialogPopup.popupId, dialogPopup);
        }

        if (floatPopup != null && !TextUtils.isEmpty(floatPopup.popupId) && !otherPopups.containsKey(floatPopup.popupId)) {
            otherPopups.put(floatPopup.popupId, floatPopup);
        }

        if (cardPopup != null && !TextUtils.isEmpty(cardPopup.popupId) && !otherPopups.containsKey(cardPopup.popupId)) {
            otherPopups.put(cardPopup.popupId, cardPopup);
        }
    }

    /**
     * 浮窗倒计时弹窗配置
     */
    public static class CountdownConfig {
        /**
         * Maps a moment to its float popup; for a repeated moment the later entry replaces the
         * earlier one.
         */
        public SparseArray<AlertInfo> popupsByMoment;
        /**
         * Every type-2 moment in input order, repeats included: [30, 30] lists 30 twice while
         * popupsByMoment keeps only the second popup.
         */
        public List<Integer> moments;

        public CountdownConfig() {
            popupsByMoment = new SparseArray<AlertInfo>();
            moments = new ArrayList<>();
        }

        /**
         * Called from the outer parse; null entries and entries of any type but 2 are skipped.
         */
        private void parseCountdown(JSONArray countdowns) {
            int n = countdowns.length();
            for (int i = 0; i < n; i++) {
                JSONObject popup = countdowns.optJSONObject(i);
                if (popup != null && popup.optInt("type") == 2) {
                    AlertInfo alert = new AlertInfo();
                    // 在第几秒出现浮窗
                    int moment = popup.optInt("moment", -1);
                    alert.parse(popup);

                    moments.add(moment);
                    // 一个浮窗只指定一个时间点出现
                    popupsByMoment.put(moment, alert);
                }
            }
        }
    }
}
