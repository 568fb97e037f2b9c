/*
 * Prefixes a relative service path with the fixed API base address to form the config request
 * URLs.
 */
package ad.sdk.position;

public final class ConfigUrls {

    public static String buildUrl(String path) {
        return "https://api.adsdk.example/" + path;
    }

}
