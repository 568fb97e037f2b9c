/*
 * Holds the parsed game configuration as one object per service section, built from two JSON
 * responses. parse stores the first response, and applyConfig builds every section from that
 * stored response together with the second response passed to it. Each section extending
 * SwitchConfig takes its on/off flag from the second response and its details from the first.
 * Basic reads only the first response; Pay and FuFei read only the second. Missing sections and
 * keys fall back to org.json defaults (empty string, 0, false) unless a field names its own
 * default, and currentToken is untouched by parsing.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel implements JsonModel {
    /**
     * Returns the named sub-object, or a new empty object when the key is absent or not an object,
     * so callers can read keys without null checks and get the optX defaults; content itself must
     * not be null.
     */
    private static JSONObject optSection(JSONObject content, String section) {
        final JSONObject subConfig = content.optJSONObject(section);
        return null == subConfig ? new JSONObject() : subConfig;
    }

    /**
     * Section objects are replaced wholesale on each applyConfig; readers holding an old section
     * keep seeing the old values.
     */
    public String appId;
    public Basic basic;
    public Statistics statistics;
    public Update update;
    public Maintain maintain;
    public Login login;
    public Protect protect;
    public Assist assist;
    public GameBox gamebox;
    public Pay pay;
    public Operate operate;
    public DuJia dujia;
    public Customer customer;
    public Coupon coupon;
    public Fcm fcm;
    public Health health;
    public FuFei fufei;
    /**
     * The signed-in user's anti-addiction session: the token of the heartbeat's answers, "" until
     * one came.
     */
    public final CurrentToken currentToken = new CurrentToken();

    /**
     * First response, stored by parse and read only by applyConfig, which clears it when done.
     */
    private JSONObject rawConfig;

    /**
     * Requires a prior parse, because every asset-side section reads rawConfig and the field is
     * nulled at the end. A second call without a new parse hands null to optSection and throws a
     * NullPointerException. config is the second response's data object.
     */
    void applyConfig(JSONObject config) {
        // appId comes from the app config, not from either response, and is refreshed on every
        // call.
        appId = AppConfigHolder.getInstance().getConfig().getAppId();

        // 基础配置
        basic = new Basic(rawConfig, "basic");
        // Each SwitchConfig section from here on takes rawConfig for its details and config for
        // its switch, in that argument order.
        statistics = new Statistics(rawConfig, config, "statistics");
        update = new Update(rawConfig, config, "update");
        // 维护配置
        maintain = new Maintain(rawConfig, config, "maintain");
        // 登录配置
        login = new Login(rawConfig, config, "login");
        protect = new Protect(rawConfig, config, "protect");
        assist = new Assist(rawConfig, config, "assist");
        // GameBox
        gamebox = new GameBox(rawConfig, config, "gamebox");
        // 支付配置
        pay = new Pay(config, "pay");
        // 运营配置
        operate = new Operate(rawConfig, config, "operate");
        dujia = new DuJia(rawConfig, config, "dujia");
        // 客服中心
        customer = new Customer(rawConfig, config, "customer");
        // 优惠券
        coupon = new Coupon(rawConfig, config, "coupon");
        fcm = new Fcm(rawConfig, config, "fcm");
        health = new Health(rawConfig, config, "health");
        // Built from config alone, like Pay, so the first response has no effect on it.
        fufei = new FuFei(config, "fufei");

        // the raw response is no longer needed once every section is parsed
        rawConfig = null;
    }

    /**
     * Accepts the first response only if the JsonChecker configured here passes for a code of 200
     * and a non-empty result; httpStatus is not consulted.
     */
    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JsonChecker()
                .requireValue(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject content) {
        // Only stores the content; no section exists until applyConfig runs.
        rawConfig = content;
    }

    @Override
    public String toString() {
        // rawConfig prints as null after applyConfig has run.
        return "ConfigModelNew{" + "basic=" + basic + ", statistics=" + statistics + ", update=" + update
                + ", maintain=" + maintain + ", login=" + login + ", protect=" + protect + ", assist=" + assist
                + ", gamebox=" + gamebox + ", pay=" + pay + ", operate=" + operate + ", dujia=" + dujia
                + ", customer=" + customer + ", coupon=" + coupon + ", fcm=" + fcm +  ", rawConfig=" + rawConfig + '}';
    }

    /* ---------- Configuration of services always enabled ---------- */

    public static class Basic {
        /**
         * Name, package and client id are empty strings when the basic section or the key is
         * missing.
         */
        public final String gameName;
        public final String gamePackage;
        public final String clientId;

        /**
         * 0 when the key is missing or not a number.
         */
        public final int team;
        /**
         * Whether the game may see the user's ID-card state; off unless "id_card_switch" is 1.
         */
        public final boolean idCardEnabled;

        /**
         * Reads only the first response, and nothing here carries a switch.
         */
        Basic(JSONObject content, String section) {
            final JSONObject config = optSection(content, section);

            gameName = config.optString("name");
            gamePackage = config.optString("package");
            clientId = config.optString("client_id");

            team = config.optInt("team");
            idCardEnabled = config.optInt("id_card_switch", 0) == 1;
        }

        @Override
        public String toString() {
            return "Basic{" +
                    "gameName='" + gameName + '\'' +
                    ", gamePackage='" + gamePackage + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", team='" + team + '\'' +
                    '}';
        }
    }

    /* ---------- Configuration of module controlled by swtich ---------- */

    public static class SwitchConfig {
        /**
         * True only when the section is a JSON object whose switch value is 1. For example,
         * {"switch":2}, a missing switch key and a missing section all give false.
         */
        public final boolean switched;

        public SwitchConfig(JSONObject content, String section) {
            // A missing section is handled by the null check below, but content itself must be
            // non-null.
            final JSONObject config = content.optJSONObject(section);
            switched = config != null && config.optInt("switch", 0) == 1;
        }

    }

    /**
     * Statistics switch plus collection URLs and two interval values from the first response.
     */
    public static class Statistics extends SwitchConfig {
        public final String collectUrl;
        public final int heartbeatTime;
        public final int watcherTime;
        public final String clickUrl;

        /**
         * netConf goes to super for the switch, and assetConf supplies the details; every
         * three-argument section below keeps this split.
         */
        Statistics(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            collectUrl = config.optString("collect_url");
            // The defaults 50 and 5 apply when the key is absent or not a number; explicit zeros
            // in the response are kept as 0.
            heartbeatTime = config.optInt("heartbeat_time", 50);
            watcherTime = config.optInt("watcher_time", 5);
            clickUrl = config.optString("click_url");
        }

        @Override
        public String toString() {
            return "Statistics{" +
                    "switched=" + switched +
                    ", collectUrl='" + collectUrl + '\'' +
                    ", heartbeatTime=" + heartbeatTime +
                    ", watcherTime=" + watcherTime +
                    ", clickUrl=" + clickUrl +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Update switch plus an automatic-update flag.
     */
    public static class Update extends SwitchConfig {
        public final boolean autoUpdate;

        Update(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            // Only the value 1 enables automatic update; 0, 2 or a missing key leave it off.
            autoUpdate = config.optInt("auto_update", 0) == 1;
        }

        @Override
        public String toString() {
            return "Update{" +
                    "switched=" + switched +
                    ", autoUpdate=" + autoUpdate +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Maintenance switch plus the notice details read from the first response.
     */
    public static class Maintain extends SwitchConfig {
        public final boolean state;
        public final String title;
        public final String url;
        public final int duration;
        public final boolean cancelable;

        Maintain(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            // state and cancelable are true only for 1; title and url are empty strings when
            // absent.
            state = config.optInt("state", 0) == 1;
            title = config.optString("title");
            url = config.optString("url");

            // 0 when the key is missing.
            duration = config.optInt("duration");
            cancelable = config.optInt("cancelable", 0) == 1;
        }

        @Override
        public String toString() {
            return "Maintain{" +
                    "switched=" + switched +
                    ", state=" + state +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", duration=" + duration +
                    ", cancelable=" + cancelable +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Login switch plus login-mode flags and protocol text from the first response.
     */
    public static class Login extends SwitchConfig {
        public final boolean skipLogin;
        public final boolean authLogin;
        public final boolean onlyAuthLogin;
        public final boolean singleLogin;
        public final boolean isShowAge;
        public final String protocol;
        /**
         * The login intercept popup is shown; "intercept_switch" 1.
         */
        public final boolean interceptEnabled;
        /**
         * The intercept popup closes on any user change, not only on a valid login;
         * "intercept_close_on_update" 1.
         */
        public final boolean closeInterceptOnUpdate;

        Login(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            // Each flag in this constructor is true only for the value 1, so a missing key gives
            // false.
            skipLogin = config.optInt("skip_login", 0) == 1;

            authLogin = config.optInt("auth_login", 0) == 1;

            onlyAuthLogin = config.optInt("only_auth_login", 0) == 1;

            singleLogin = config.optInt("single_login", 0) == 1;

            isShowAge = config.optInt("is_show_age", 0) == 1;

            // Empty string when the key is absent.
            protocol = config.optString("protocol");

            interceptEnabled = config.optInt("intercept_switch", 0) == 1;

            closeInterceptOnUpdate = config.optInt("intercept_close_on_update", 0) == 1;
        }

        @Override
        public String toString() {
            return "Login{" +
                    "switched=" + switched +
                    ", authLogin=" + authLogin +
                    ", onlyAuthLogin=" + onlyAuthLogin +
                    ", skipLogin=" + skipLogin +
                    ", isShowAge=" + isShowAge +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Protect switch plus a count, a captcha type and the kick-check flag derived from
     * captcha_switch.
     */
    public static class Protect extends SwitchConfig {
        public final int everyTime;
        public final boolean kickCheckEnabled;
        public final int captchaType;

        Protect(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            // 0 when the key is missing.
            everyTime = config.optInt("every_time");

            // Both 2 and 3 enable the check; 0, 1, 4 or a missing key leave it off, and the two
            // reads return the same value.
            kickCheckEnabled = config.optInt("captcha_switch") == 3 ||
                    config.optInt("captcha_switch") == 2;

            // Stored as given, 0 when missing.
            captchaType = config.optInt("captcha_type");
        }

        @Override
        public String toString() {
            return "Protect{" +
                    "everyTime=" + everyTime +
                    ", kickCheckEnabled=" + kickCheckEnabled +
                    ", captchaType=" + captchaType +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Assist switch plus one entry URL.
     */
    public static class Assist extends SwitchConfig {
        public final String enterUrl;

        Assist(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            // Empty string when the key is absent.
            enterUrl = config.optString("enter_url");
        }

        @Override
        public String toString() {
            return "Assist{" +
                    "enterUrl='" + enterUrl + '\'' +
                    '}' + " " + super.toString();
        }
    }

    /**
     * GameBox switch plus ids, download URLs and action/wap pairs for circle, raiders and gift.
     */
    public static class GameBox extends SwitchConfig {
        public final int boxId;
        public final int forumsId;
        public final boolean hasForums;
        public final int circleId;
        public final String downloadUrl;
        public final String apkDownloadUrl;
        public final String circleAction;
        public final String circleWap;
        public final String raiderAction;
        public final String raiderWap;
        public final String giftAction;
        public final String giftWap;


        GameBox(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);
            // basic, circle, raiders and gift each go through optSection, so a missing sub-object
            // leaves its fields empty or 0.
            final JSONObject basic = optSection(config, "basic");
            this.boxId = basic.optInt("box_id");
            this.forumsId = basic.optInt("forums_id");
            // Derived from the id: forums_id 12 gives true, while 0, a negative id or a missing
            // key give false.
            this.hasForums = this.forumsId > 0;
            this.circleId = basic.optInt("circle_id");
            this.downloadUrl = basic.optString("download_url");
            this.apkDownloadUrl = basic.optString("apk_download_url");

            final JSONObject circle = optSection(config, "circle");
            this.circleAction = circle.optString("action");
            this.circleWap = circle.optString("wap");

            final JSONObject raiders = optSection(config, "raiders");
            this.raiderAction = raiders.optString("action");
            this.raiderWap = raiders.optString("wap");

            final JSONObject gift = optSection(config, "gift");
            this.giftAction = gift.optString("action");
            this.giftWap = gift.optString("wap");

            // Construction has a side effect: each applyConfig hands the basic sub-object to a new
            // DownloadHelper.
            new DownloadHelper().loadConfig(basic);
        }

        @Override
        public String toString() {
            return "GameBox{" +
                    "boxId=" + boxId +
                    ", forumsId=" + forumsId +
                    ", circleId=" + circleId +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", apkDownloadUrl='" + apkDownloadUrl + '\'' +
                    ", circleAction='" + circleAction + '\'' +
                    ", circleWap='" + circleWap + '\'' +
                    ", raiderAction='" + raiderAction + '\'' +
                    ", raiderWap='" + raiderWap + '\'' +
                    ", giftAction='" + giftAction + '\'' +
                    ", giftWap='" + giftWap + '\'' +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Only the switch, read from the second response; this class keeps no pay details.
     */
    public static class Pay extends SwitchConfig {

        public Pay(JSONObject netConf, String section) {
            super(netConf, section);

        }

        @Override
        public String toString() {
            return "Pay{" +
                    "switched=" + switched +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Operate switch plus three feature flags.
     */
    public static class Operate extends SwitchConfig {
        public final boolean activationCheck;
        public final boolean shareSwitch;
        public final boolean commentSwitch;

        Operate(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            // Each of the three flags is true only for 1.
            activationCheck = config.optInt("activation_check", 0) == 1;

            shareSwitch = config.optInt("share_switch", 0) == 1;

            commentSwitch = config.optInt("comment_switch", 0) == 1;

        }

        @Override
        public String toString() {
            return "Operate{" +
                    "switched=" + switched + ", " +
                    "activationCheck=" + activationCheck +
                    ", shareSwitch=" + shareSwitch +
                    ", commentSwitch=" + commentSwitch +
                    '}' + " " + super.toString();
        }
    }

    /**
     * DuJia switch plus gift and activity lists, activation popup settings and per-feature
     * switches, all read from the first response.
     */
    public static class DuJia extends SwitchConfig {
        /**
         * Field initializers run after super returns and before the constructor body, so both
         * lists exist when the loops below fill them.
         */
        public final List<DuJiaActivity> activities = new ArrayList<>();

        /**
         * 0 when mode is missing; see isActivateModeTwo.
         */
        public final int activateMode;
        public final boolean activateKbSwitch;
        public final String activatePopupTitle;
        public final String activatePopupBtnText;
        public final String activatePopupBtnUrl;
        public final String activateCodeLabel;
        public final String activateTips;
        public final String activateGetCdkBtnText;
        public final String activateGetCdkFunc;
        public final int activateGetCdkOpenType;
        public final String activateGetCdkCircleId;
        public final String activateGetCdkForumsId;
        public final String activateGetCdkTid;
        public final String activateGetCdkUrl;
        public final int activateGetCdkActivityId;
        public final String activateGetCdkActivityUrl;
        public final int activateGetCdkGiftId;
        public final String activateGetCdkGiftUrl;
        public final String activateBtnOkText;
        public final String activateBtnOkFunc;

        public final boolean giftSwitched;
        public final boolean activitySwitched;
        public final boolean circleSwitched;
        public final boolean updateSwitched;
        public final boolean activateSwitched;

        /**
         * Filled in response order; never null, empty when the section has no gift array.
         */
        public final List<DuJiaGift> gifts = new ArrayList<>();

        DuJia(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);
            final JSONObject config = optSection(assetConf, section);

            // Entries that are not JSON objects are skipped, so a 3-element array holding one
            // number yields 2 gifts; order is kept.
            final JSONArray giftConfig = config.optJSONArray("gift");
            if (null != giftConfig) {
                for (int i = 0; i < giftConfig.length(); i++) {
                    final JSONObject gift = giftConfig.optJSONObject(i);
                    if (null != gift) {
                        gifts.add(new DuJiaGift(gift));
                    }
                }
            }

            // Same rule as the gift loop: non-object entries are dropped and order is kept.
            final JSONArray activityConfig = config.optJSONArray("activity");
            if (null != activityConfig) {
                for (int i = 0; i < activityConfig.length(); i++) {
                    final JSONObject activity = activityConfig.optJSONObject(i);
                    if (null != activity) {
                        activities.add(new DuJiaActivity(activity));
                    }
                }
            }

            // Activation settings nest up to three levels deep (activate, popup or popup_inside,
            // then a button), and every level goes through optSection, so a missing level yields
            // empty strings and zeros.
            final JSONObject activate = optSection(config, "activate");
            activateMode = activate.optInt("mode");
            activateKbSwitch = activate.optInt("kb_switch", 0) == 1;

            // popup
            final JSONObject popup = optSection(activate, "popup");
            activatePopupTitle = popup.optString("title");
            final JSONObject btnOk = optSection(popup, "btn_ok");
            activatePopupBtnText = btnOk.optString("name");
            // The explicit empty default behaves the same as the one-argument optString used for
            // the other keys.
            activatePopupBtnUrl = btnOk.optString("url", "");

            // popup_inside
            final JSONObject popupInside = optSection(activate, "popup_inside");

            activateCodeLabel = popupInside.optString("code_label");
            activateTips = popupInside.optString("tips");

            // Ids here are kept as strings, except activity_id and gift_id, which are read as ints
            // that are 0 when missing.
            final JSONObject btn4399game = optSection(popupInside, "btn_4399game");
            activateGetCdkBtnText = btn4399game.optString("name");
            activateGetCdkFunc = btn4399game.optString("func");
            activateGetCdkOpenType = btn4399game.optInt("open_type");
            activateGetCdkCircleId = btn4399game.optString("circle_id");
            activateGetCdkForumsId = btn4399game.optString("forums_id");
            activateGetCdkTid = btn4399game.optString("tid");
            activateGetCdkUrl = btn4399game.optString("url");
            activateGetCdkActivityId = btn4399game.optInt("activity_id");
            activateGetCdkActivityUrl = btn4399game.optString("activity_url");
            activateGetCdkGiftId = btn4399game.optInt("gift_id");
            activateGetCdkGiftUrl = btn4399game.optString("gift_url");

            // popup_inside has its own btn_ok, separate from the popup's btn_ok read above.
            final JSONObject inSideBtnOk = optSection(popupInside, "btn_ok");
            activateBtnOkText = inSideBtnOk.optString("name");
            activateBtnOkFunc = inSideBtnOk.optString("func");

            // Unlike the other flags in this model, these default to on: a missing key or a
            // missing switched object gives true, and only a value other than 1 turns a flag off.
            final JSONObject switchedConf = optSection(config, "switched");

            giftSwitched = switchedConf.optInt("gift", 1) == 1;

            activitySwitched = switchedConf.optInt("activity", 1) == 1;

            circleSwitched = switchedConf.optInt("circle", 1) == 1;

            updateSwitched = switchedConf.optInt("update", 1) == 1;

            // Reads the key active, not activate.
            activateSwitched = switchedConf.optInt("active", 1) == 1;
        }

        /**
         * True only for mode 2; a missing mode reads as 0 and gives false.
         */
        public boolean isActivateModeTwo() {
            return 2 == activateMode;
        }

        @Override
        public String toString() {
            return "DuJia{" + "activitySwitched=" + activitySwitched +
                    ", activityList=" + activities +
                    ", activateSwitched=" + activateSwitched +
                    ", activateMode=" + activateMode +
                    ", activateKbSwitch=" + activateKbSwitch +
                    ", activatePopupTitle='" + activatePopupTitle + '\'' +
                    ", activatePopupBtnText='" + activatePopupBtnText + '\'' +
                    ", activatePopupBtnUrl='" + activatePopupBtnUrl + '\'' +
                    ", activateCodeLabel='" + activateCodeLabel + '\'' +
                    ", activateTips='" + activateTips + '\'' +
                    ", activateGetCdkBtnText='" + activateGetCdkBtnText + '\'' +
                    ", activateGetCdkFunc='" + activateGetCdkFunc + '\'' +
                    ", activateGetCdkOpenType=" + activateGetCdkOpenType +
                    ", activateGetCdkCircleId='" + activateGetCdkCircleId + '\'' +
                    ", activateGetCdkForumsId='" + activateGetCdkForumsId + '\'' +
                    ", activateGetCdkTid='" + activateGetCdkTid + '\'' +
                    ", activateGetCdkUrl='" + activateGetCdkUrl + '\'' +
                    ", activateGetCdkGiftId=" + activateGetCdkGiftId +
                    ", activateGetCdkGiftUrl='" + activateGetCdkGiftUrl + '\'' +
                    ", activateGetCdkActivityId=" + activateGetCdkActivityId +
                    ", activateGetCdkActivityUrl='" + activateGetCdkActivityUrl + '\'' +
                    ", activateBtnOkText='" + activateBtnOkText + '\'' +
                    ", activateBtnOkFunc='" + activateBtnOkFunc + '\'' +
                    ", giftSwitched=" + giftSwitched +
                    ", giftList=" + gifts +
                    ", circleSwitched=" + circleSwitched +
                    ", updateSwitched=" + updateSwitched + '}';
        }
    }

    /**
     * One gift entry: id and URL as strings, type as an int that is 0 when missing.
     */
    public static class DuJiaGift {
        public final String giftId;
        public final String giftUrl;
        public final int type;

        DuJiaGift(JSONObject gift) {
            giftId = gift.optString("gift_id");
            giftUrl = gift.optString("gift_url");
            type = gift.optInt("type");
        }

        @Override
        public String toString() {
            return "DuJiaGift{" +
                    "id='" + giftId + '\'' +
                    ", url='" + giftUrl + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Same shape as DuJiaGift but read from activity keys; the parameter is one activity entry
     * despite its name.
     */
    public static class DuJiaActivity {
        public final String activityId;
        public final String activityUrl;
        public final int type;

        DuJiaActivity(JSONObject gift) {
            activityId = gift.optString("activity_id");
            activityUrl = gift.optString("activity_url");
            type = gift.optInt("type");
        }

        @Override
        public String toString() {
            return "DuJiaActivity{" +
                    "id='" + activityId + '\'' +
                    ", url='" + activityUrl + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Customer-centre switch plus one entry URL.
     */
    public static class Customer extends SwitchConfig {
        public final String enterUrl;

        Customer(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);
            final JSONObject config = optSection(assetConf, section);
            this.enterUrl = config.optString("enter_url");
        }

        @Override
        public String toString() {
            return "Customer{" +
                    "switched=" + switched +
                    ", enterUrl='" + enterUrl + '\'' +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Coupon switch plus two URL pairs.
     */
    public static class Coupon extends SwitchConfig {
        public final String myEnterUrl;
        public final String moreEnterUrl;
        public final String myEnterUrlV2;
        public final String moreEnterUrlV2;

        Coupon(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);
            final JSONObject config = optSection(assetConf, section);

            myEnterUrl = config.optString("my_enter_url");
            moreEnterUrl = config.optString("more_enter_url");
            // The v2 keys are read independently, so any of the four URLs can be empty while the
            // others are set.
            myEnterUrlV2 = config.optString("my_enter_url_v2");
            moreEnterUrlV2 = config.optString("more_enter_url_v2");
        }

        @Override
        public String toString() {
            return "Coupon{" +
                    "switched=" + switched +
                    ", myEnterUrl='" + myEnterUrl + '\'' +
                    ", moreEnterUrl='" + moreEnterUrl + '\'' +
                    ", myEnterUrlV2='" + myEnterUrlV2 + '\'' +
                    ", moreEnterUrlV2='" + moreEnterUrlV2 + '\'' +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Fcm switch plus a platform id, a secret key and an interval. The last three fields are not
     * final because the constructor overrides them only when the response supplies values.
     */
    public static class Fcm extends SwitchConfig {
        public String secretKey = "{FCM_SECRET_PLACEHOLDER}";
        public int defaultInterval = 75;
        /**
         * True only when the secret came from the response.
         */
        public boolean customSecret;

        public final String ptId;

        Fcm(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);

            final JSONObject config = optSection(assetConf, section);

            this.ptId = config.optString("ptid");

            String secret = config.optString("secret");
            if (!TextUtils.isEmpty(secret)) {
                // The response's secret is wrapped in braces, in the same form as the default
                // value: secret abc gives {abc}.
                secretKey = "{" + secret + "}";
                customSecret = true;
            }

            // Only a positive default_interval replaces 75: 120 gives 120, while 0, -5 or a
            // missing key keep 75.
            int tmp = config.optInt("default_interval", 0);
            if (tmp > 0) {
                defaultInterval = tmp;
            }
        }

        @Override
        public String toString() {
            return "Fcm{" +
                    "switched=" + switched +
                    ", ptId=" + ptId +
                    '}' + " " + super.toString();
        }
    }

    /**
     * Health switch plus a URL, a failure count and an optional popup with title, content and
     * buttons.
     */
    public static class Health extends SwitchConfig {
        public final String url;
        public final int failTimes;
        /**
         * title, content and buttons stay null when the first response has no config object, and
         * buttons also stays null when that object has no buttons array.
         */
        public String title;
        public String content;
        public ButtonEntity[] buttons;

        Health(JSONObject assetConf, JSONObject netConf, String section) {
            super(netConf, section);
            final JSONObject config = optSection(assetConf, section);

            this.url = config.optString("url");
            // 0 when the key is missing.
            this.failTimes = config.optInt("fail_times");

            final JSONObject confConfig = config.optJSONObject("config");
            if (confConfig != null) {
                title = confConfig.optString("title");
                content = confConfig.optString("content");

                final JSONArray buttonsArray = confConfig.optJSONArray("buttons");
                if (buttonsArray != null) {
                    // One ButtonEntity per array element, in array order, each filled from the
                    // element read with optJSONObject.
                    buttons = new ButtonEntity[buttonsArray.length()];
                    for (int i = 0; i < buttons.length; i++) {
                        buttons[i] = new ButtonEntity();
                        buttons[i].parseButton(buttonsArray.optJSONObject(i));
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "Health{" +
                    "switched=" + switched +
                    ", url='" + url + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", buttons=" + Arrays.toString(buttons) +
                    '}';
        }

        /**
         * One popup button: action comes from the func key and name from the name key.
         */
        public static class ButtonEntity {
            public String action;
            public String name;

            private void parseButton(JSONObject button) {
                action = button.optString("func");
                name = button.optString("name");
            }

            @Override
            public String toString() {
                return "ButtonEntity{" +
                        "action='" + action + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }
        }
    }

    /**
     * Mutable token holder. ConfigModel's reference to it is final and applyConfig never replaces
     * it, so a value written here survives a config reload.
     */
    public static class CurrentToken {
        public String value = "";
    }

    public static class FuFei extends SwitchConfig {

        /**
         * applyConfig passes the second response here, so the switch comes from there despite the
         * parameter name.
         */
        FuFei(JSONObject assetConf, String section) {
            super(assetConf, section);
        }

        @Override
        public String toString() {
            return "FuFei{" +
                    "switched=" + switched +
                    '}' + " " + super.toString();
        }
    }
}
