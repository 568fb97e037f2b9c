/*
 * Holds the string parameters of a request as protected fields for subclasses of Signer. Each
 * field starts as an empty string or a fixed default. Setters store null as an empty string and
 * URL-encode the callback, return and notify urls.
 */
package cn.m4399.operate;

import java.net.URLEncoder;

public abstract class RequestParams extends Signer {
    protected String title = "";
    protected String subtitle = "";
    protected String version = "";
    protected String appId = "";
    protected String token = "";
    protected String sign = "";

    protected String callbackUrl = "";
    protected String returnUrl = "";
    protected String notifyUrl = "";
    protected String pageSize = "0";

    protected String apiVersion = "1.0";
    protected String remark = "";
    protected String channel = "";

    protected String extra = "";
    protected String deviceInfo = "";
    protected String platform = "";
    protected String osVersion = "";
    protected String userAgent = "";
    protected String nonce = "";
    protected String timestamp = "";
    /**
     * sdkCode has no setter in this class, and neither do appId, remark, deviceInfo or extraInfo,
     * so only subclasses change them.
     */
    protected String sdkCode = "001";
    protected String extraInfo = "";
    protected String sessionKey = "";

    public String getVersion() {
        return version;
    }

    public void setTitle(String title) {
        this.title = emptyIfNull(title);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = emptyIfNull(subtitle);
    }

    public void setVersion(String version) {
        this.version = emptyIfNull(version);
    }

    public void setToken(String token) {
        this.token = emptyIfNull(token);
    }

    public void setSign(String sign) {
        this.sign = emptyIfNull(sign);
    }

    public void setCallbackUrl(String callbackUrl) {
        // The one-argument URLEncoder.encode uses the platform default charset: a colon becomes
        // %3A, a slash %2F and a space +.
        this.callbackUrl = URLEncoder.encode(emptyIfNull(callbackUrl));
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = URLEncoder.encode(emptyIfNull(returnUrl));
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = URLEncoder.encode(emptyIfNull(notifyUrl));
    }

    public void setPageSize(String pageSize) {
        this.pageSize = emptyIfNull(pageSize);
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = emptyIfNull(apiVersion);
    }

    public void setChannel(String channel) {
        this.channel = emptyIfNull(channel);
    }

    public void setExtra(String extra) {
        this.extra = emptyIfNull(extra);
    }

    public void setPlatform(String platform) {
        this.platform = emptyIfNull(platform);
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = emptyIfNull(osVersion);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = emptyIfNull(userAgent);
    }

    public void setNonce(String nonce) {
        this.nonce = emptyIfNull(nonce);
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = emptyIfNull(timestamp);
    }

    public void setSessionKey(String sessionKey) {
        // Unlike the other setters, this one keeps null as null.
        this.sessionKey = sessionKey;
    }

    /**
     * It is final, so every setter's null handling stays the same in subclasses.
     */
    protected final String emptyIfNull(String param) {
        return param == null ? "" : param;
    }
}
