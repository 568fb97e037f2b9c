/*
 * Maps the SIM operator code to one of four carrier constants. Each constant supplies the string
 * and drawable resource ids the login screens use, and offers a factory that turns a provider name
 * into a login implementation. current() reads the operator code through the telephony service and
 * checks it against fixed code lists. getCarrierName() then lowercases the chosen constant's name
 * and looks it up in APP_NAMES. toAppName() applies the same code lists to an operator string the
 * caller passes in, and Other gives zero ids and no provider.
 */
package cn.m4399.operate.account.login.provider;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmLoginProvider;
import cn.m4399.operate.TianyiLoginProvider;
import cn.m4399.operate.account.onekey.wo.WoLoginProvider;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ChainedMap;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

/**
 * Carrier of the SIM card, resolved from its operator code.
 */
public enum Carrier {
    /**
     * China mobile.
     */
    Mobile {
        @Override
        public int getSpResId() {
            return ResUtils.stringId("m4399_login_sp_mobile");
        }

        @Override
        public int getLogoResId() {
            return ResUtils.drawableId("m4399_mobile_account_default_app_logo");
        }

        @Override
        public int getPrivacyResId() {
            return ResUtils.stringId("m4399_login_privacy_protocol_mobile");
        }
    },

    /**
     * china unicom.
     */
    Unicom {
        @Override
        public int getSpResId() {
            return ResUtils.stringId("m4399_login_sp_unicom");
        }

        @Override
        public int getLogoResId() {
            return ResUtils.drawableId("unicom_account_default_app_logo");
        }

        @Override
        public int getPrivacyResId() {
            return ResUtils.stringId("m4399_login_privacy_protocol_unicom");
        }
    },

    /**
     * China telecom.
     */
    Telecom {
        @Override
        public int getSpResId() {
            return ResUtils.stringId("m4399_login_sp_telecom");
        }

        @Override
        public int getLogoResId() {
            return ResUtils.drawableId("ct_account_default_app_logo");
        }

        @Override
        public int getPrivacyResId() {
            return ResUtils.stringId("m4399_login_privacy_protocol_telecom");
        }
    },

    /**
     * The default.
     */
    Other {
        // Other overrides the factory, so no provider name, even one the shared switch knows,
        // yields a login implementation when the SIM is not recognized.
        @Override
        public LoginImpl createProvider(String appName) {
            return null;
        }

        @Override
        public int getSpResId() {
            // Zero stands for "no resource" here; among the constants, only Other returns 0 from
            // the three id getters.
            return 0;
        }

        @Override
        public int getLogoResId() {
            return 0;
        }

        @Override
        public int getPrivacyResId() {
            return 0;
        }
    };

    /**
     * Keys are the lowercased constant names that getCarrierName builds from name(); Other has no
     * key, so it falls through to that method's default.
     */
    public static final ChainedMap<String, String> APP_NAMES = new ChainedMap<String, String>()
            .with("mobile", "")
            .with("unicom", "")
            .with("telecom", "tianyi");

    /**
     * Gets Current carrier.
     *
     * @return the Carrier.
     */
    public static Carrier current() {
        // When no telephony service is available this is an empty string, which matches no list
        // below and ends in Other.
        String operator = getSimOperator();
        Logger.verbose("", operator);
        // Lists are checked in order and are disjoint, so, for example, "46002" returns Mobile at
        // the first test and "46011" falls through two tests to Telecom.
        if ("46000".equals(operator) || "46002".equals(operator)
                || "46004".equals(operator) || "46007".equals(operator)) {
            return Mobile;
        }
        if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
            return Unicom;
        }
        if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
            return Telecom;
        }
        return Other;
    }

    /**
     * Get the readable carrier.
     *
     * @return the carrier name.
     */
    public static String getCarrierName() {
        // Example: Telecom becomes "telecom" and yields that key's APP_NAMES value; Other becomes
        // "other", which is not a key, so the result is "unknown".
        final String carrier = current().name().toLowerCase();
        return APP_NAMES.getOrElse(carrier, "unknown");
    }

    /**
     * Formats the current carrier's service-provider string and the given privacy string into the
     * m4399_login_3rd_info template and logs it at info level; current() reads the SIM again on
     * each call.
     */
    public static void logLoginInfo(Activity activity, int privacyResId) {
        final String sp = ResUtils.getString(current().getSpResId());
        final String privacy = ResUtils.getString(privacyResId);
        Logger.info(ResUtils.formatString(ResUtils.stringId("m4399_login_3rd_info"), sp, privacy));
    }

    /**
     * Uses the same code lists as current() but returns the names directly, without going through
     * a constant or APP_NAMES; any code outside the lists gives "unknown".
     */
    public static String toAppName(String operator) {
        if ("46000".equals(operator) || "46002".equals(operator)
                || "46004".equals(operator) || "46007".equals(operator)) {
            return "";
        }
        if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
            return "";
        }
        if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
            return "tianyi";
        }
        return "unknown";
    }

    /**
     * Goes through the application context from AppContext and falls back to an empty string when
     * the service lookup returns null.
     */
    public static String getSimOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.get()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getSimOperator() : "";
    }

    /**
     * Dispatches on the given name, not on this constant, so on Mobile, Unicom and Telecom any
     * listed name builds its provider. The "Ct" and "Cm" names are passed on to their
     * constructors, while "WoUnicom" is not. Unknown names give null, and a null name throws
     * NullPointerException from the string switch.
     */
    public LoginImpl createProvider(String appName) {
        switch (appName) {
            case "CtMobile":
            case "CtTelecom":
                return new TianyiLoginProvider(appName);
            case "WoUnicom":
                return new WoLoginProvider();
            case "CmTelecom":
            case "CmMobile":
            case "CmUnicom":
                return new CmLoginProvider(appName);
            default:
                return null;
        }
    }

    /**
     * Service-provider name string id; logLoginInfo resolves it for the current carrier.
     */
    public abstract int getSpResId();

    public abstract int getLogoResId();

    public abstract int getPrivacyResId();
}
