/*
 * What the carriers' one-key login stand-ins (China Telecom, Unicom) read of the device before a
 * pre-login: a ready SIM of the carrier, mobile data and the line number. A test sets these through
 * Robolectric's telephony and connectivity shadows.
 */
package stub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

/**
 * Checks a ready SIM with one of the given operator codes, then a connected mobile-data network,
 * then a line number of at least 7 characters, and returns the code of the first that fails.
 */
public final class StubSim {
    public static final int READY = 0;
    public static final int NO_SIM = 1;
    public static final int OTHER_CARRIER = 2;
    public static final int NO_MOBILE_DATA = 3;
    public static final int NO_NUMBER = 4;

    private StubSim() {
    }

    /**
     * @param operators the carrier's SIM operator codes, e.g. "46001"
     * @return READY, or the first piece that is missing
     */
    public static int check(Context context, List<String> operators) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getSimOperator();
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY
                || TextUtils.isEmpty(operator)) {
            return NO_SIM;
        }
        if (!operators.contains(operator)) {
            return OTHER_CARRIER;
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()
                || network.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NO_MOBILE_DATA;
        }
        String number = lineNumber(context);
        return TextUtils.isEmpty(number) || number.length() < 7 ? NO_NUMBER : READY;
    }

    /** The SIM's line number, null when it can't be read. */
    public static String lineNumber(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** 18612345678 becomes 186****5678; a leading +86 is dropped first. */
    public static String mask(String number) {
        String digits = number.startsWith("+86") ? number.substring(3) : number;
        return digits.substring(0, 3) + "****" + digits.substring(digits.length() - 4);
    }
}
