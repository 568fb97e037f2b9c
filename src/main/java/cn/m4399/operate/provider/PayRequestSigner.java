package cn.m4399.operate.provider;

import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.PrefUtils;
import cn.m4399.operate.util.Logger;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signer for pay related api request.
 */
public class PayRequestSigner {
    public static String payNotifyUrl = "https://pay.sdk.example/sdk_pay_notify.php";

    /**
     * An empty or null value gives an empty string instead of the key alone. Otherwise the result
     * is the key, the Base64 of the value, then a literal "==".
     */
    public static String base64Param(final String key, final String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        return key
                + Base64.encodeToString(value.getBytes(), Base64.DEFAULT)
                + "==";
    }

    /**
     * Sign params for pay related api.
     * <p/>
     * Params will be sorted by key before signing, and then the serialized params
     * will be signed.
     *
     * @param url     The url for the target pay api,
     *                e.g. https://pay.sdk.example/sdk_pay_notify.php.
     * @param params  Params to be signed.
     * @param secret, The sign key.
     * @return A map contains the signed params.
     * @see #payNotifyUrl
     */
    public static Map<String, String> signParams(final String url,
                                                         final Map<String, String> params,
                                                         final String secret) {
        // The timestamp is in seconds and goes into both the signed source and the returned time
        // param.
        String stime = String.valueOf(System.currentTimeMillis() / 1000);
        // According "key".
        Map<String, String> cp = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        // The keys are sorted in natural string order, so the signature does not depend on the
        // caller's map order.
        cp.putAll(params);

        StringBuilder values = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = cp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            values.append(e.getKey());
            values.append("=");
            values.append(e.getValue());
            if (it.hasNext()) {
                values.append("&");
            }
        }

        // Sign.
        String source = url.substring(url.lastIndexOf("/")).
                toLowerCase() + "&" + stime + "&"
                + secret + "&" + values;
        // Only characters 10 to 19 of the hash are used as the sign.
        final String sign = Crypto.hash(source).substring(10, 20);


        // Add signed params.
        cp.put("time", stime);
        cp.put("sign", sign);

        // Return all signed params.
        return cp;
    }

    public static void loadPayApi() {
        // A saved preference replaces the default endpoint for later pay requests.
        payNotifyUrl = PrefUtils.getStringPref("pay_api_env", "https://pay.sdk.example/sdk_pay_notify.php");
        Logger.info("Use pay api: %s", payNotifyUrl);
    }

}
