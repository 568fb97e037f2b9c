/*
 * Holds the one-key login configuration received from the server: app keys, secrets and API
 * addresses per provider, plus a "provider" object that lists, per carrier key, the provider
 * modules in order of preference. parse() decrypts the "config" field with DES in CBC mode and
 * reads the fields from the resulting JSON. getProviderValue() turns a carrier host and the
 * current providerIndex into a provider name through PROVIDERS. hasNextProvider(), nextProvider()
 * and resetProviderIndex() walk that list so a caller can try the next module. providerName and
 * providerIndex are mutable state shared by these calls, so getProviderValue must run before
 * hasNextProvider can look at the right carrier's list.
 */
package cn.m4399.operate.account.login.provider;

import android.util.Base64;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.util.ChainedMap;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements JsonModel, Serializable {
    /**
     * Per-carrier table, keyed by the same lowercase carrier names as Carrier.APP_NAMES, from a
     * module key in the server's provider arrays to a name that Carrier.createProvider accepts.
     */
    private static final ChainedMap<String, ProviderMap> PROVIDERS = new ChainedMap<String, ProviderMap>()
            .with("mobile", new ProviderMap()
                    .with("", "CmMobile")
                    .with("tianyi", "CtMobile"))
            .with("unicom", new ProviderMap()
                    .with("", "CmUnicom")
                    .with("", "WoUnicom"))
            .with("telecom", new ProviderMap()
                    .with("", "CmTelecom")
                    .with("tianyi", "CtTelecom"));

    private static final byte[] iv = {};
    private String ctKey, ctSecret, ctApi, woKey, woSecret, woApi, cmKey, cmSecret, cmApi;
    /**
     * Stays null until parse() finds a "provider" object; isLoaded() tests exactly this.
     */
    private JSONObject providers;
    private String providerName;
    /**
     * Index into the current carrier's module array; it starts at 0 and changes only through
     * nextProvider and resetProviderIndex.
     */
    private int providerIndex;

    public String getCmApi() {
        return cmApi;
    }

    public String getCmKey() {
        return cmKey;
    }

    public String getCmSecret() {
        return cmSecret;
    }

    public String getCtApi() {
        return ctApi;
    }

    public String getCtKey() {
        return ctKey;
    }

    public String getCtSecret() {
        return ctSecret;
    }

    /**
     * Example: host "telecom" is looked up in APP_NAMES; that value selects an array in providers,
     * the array's element at providerIndex is taken, and that element is looked up in the telecom
     * map of PROVIDERS, giving "CtTelecom" or "CmTelecom". Any missing step returns an empty
     * string.
     */
    public String getProviderValue(String host) {
        if (providers == null) {
            return "";
        }
        String carrier = Carrier.APP_NAMES.get(host);
        if (carrier == null || providers == null) {
            // Unable to find provider from mapping.
            return "";
        }
        // Set before the remaining checks, so hasNextProvider reads this carrier's array even when
        // this call ends up returning an empty string.
        providerName = carrier;

        final ChainedMap<String, String> providerMap = PROVIDERS.get(host);
        final JSONArray moudles = providers.optJSONArray(carrier);
        if (providerMap == null || moudles == null || moudles.length() <= 0) {
            return "";
        }
        return providerMap.getOrElse(moudles.optString(providerIndex, ""), "");
    }

    public boolean hasNextProvider() {
        if (providers != null) {
            JSONArray moudles = providers.optJSONArray(providerName);
            if (moudles != null) {
                // Example: an array of length 3 with index 1 gives 2 > 1, true; with index 2 it
                // gives false, because the last module is already in use.
                return moudles.length() - 1 > providerIndex;
            }
        }
        return false;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // A response counts as successful only with "code" equal to 100 and a non-empty "result".
        return new JsonChecker()
                .requireValue(100, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    public void nextProvider() {
        // No bounds check; past the end of the array, optString in getProviderValue returns its
        // default instead of throwing.
        providerIndex++;
    }

    public void resetProviderIndex() {
        providerIndex = 0;
    }

    /**
     * ConfigLoader uses this to reject a response that passed isSuccess but produced no provider
     * object.
     */
    boolean isLoaded() {
        return providers != null;
    }

    public String getWoApi() {
        return woApi;
    }

    public String getWoKey() {
        return woKey;
    }

    public String getWoSecret() {
        return woSecret;
    }

    @Override
    public void parse(JSONObject json) {
        try {
            // When decryption fails, decrypt returns "{}", so every lookup below finds nothing,
            // the fields stay unset and isLoaded() stays false.
            String enc = decrypt(json.optString("config"));
            JSONObject result = new JSONObject(enc);
            final JSONObject app = result.optJSONObject("app");
            if (app != null) {
                JSONObject tianyi = app.optJSONObject("tianyi");
                if (tianyi != null) {
                    ctKey = tianyi.optString("appId");
                    ctSecret = tianyi.optString("secret");
                }

                JSONObject unicom = app.optJSONObject("");
                if (unicom != null) {
                    woKey = unicom.optString("appId");
                    woSecret = unicom.optString("secret");
                }

                JSONObject mobile = app.optJSONObject("");
                if (mobile != null) {
                    cmKey = mobile.optString("appId");
                    cmSecret = mobile.optString("secret");
                }
            }

            JSONObject api = result.optJSONObject("api");
            if (api != null) {
                ctApi = api.optString("tianyi");
                woApi = api.optString("");
                cmApi = api.optString("");
            }

            // Assigned last, so a JSONException thrown while the decrypted text is turned into an
            // object leaves providers null.
            providers = result.optJSONObject("provider");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='***'" +
                ", ctApi='" + ctApi + '\'' +
                ", woKey='" + woKey + '\'' +
                ", woSecret='***'" +
                ", woApi='" + woApi +
                "" + cmKey + '\'' +
                ", cmKey='***'" +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                '}';
    }

    /**
     * DES decrypting.
     */
    private String decrypt(String raw) {
        try {
            // Strips backslashes before Base64 decoding, so JSON-escaped text such as "\/" becomes
            // "/".
            raw = raw.replaceAll("\\\\", "");
            final byte[] key = "".getBytes("utf-8");
            DESKeySpec dks = new DESKeySpec(key);

            // Create a key factory and convert the byte stream to a key
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            // Real decrypting
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ClientConfig.iv);
            cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
            // Decodes Base64 with NO_WRAP, decrypts with DES-CBC and PKCS5 padding, and reads the
            // plaintext as UTF-8.
            return new String(cipher.doFinal(Base64.decode(raw.getBytes("utf-8"), Base64.NO_WRAP)), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as bad Base64, bad padding or a key error, ends here, so parse gets an
        // empty JSON object instead of an exception.
        return "{}";
    }

    /**
     * Narrows the return type of with() so the nested chains in PROVIDERS can be built inline as
     * ProviderMap values.
     */
    private static final class ProviderMap extends ChainedMap<String, String> {
        @Override
        public ProviderMap with(String key, String value) {
            super.with(key, value);
            return this;
        }
    }
}
