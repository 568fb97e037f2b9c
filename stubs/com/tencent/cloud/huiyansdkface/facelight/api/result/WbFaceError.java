/* Stand-in for the face-verify SDK (com.tencent.cloud.huiyansdkface.*): an error of its log-in or scan. */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceError {
    /**
     * The parameters given to the SDK are wrong or missing.
     */
    public static final String DOMAIN_PARAMS = "WBFaceErrorDomainParams";
    /**
     * The scan itself failed or was left.
     */
    public static final String DOMAIN_PROCESS = "WBFaceErrorDomainNativeProcess";

    private final String domain;
    private final String code;
    private final String desc;
    private final String reason;

    public WbFaceError(String domain, String code, String desc, String reason) {
        this.domain = domain;
        this.code = code;
        this.desc = desc;
        this.reason = reason;
    }

    public String getDomain() {
        return domain;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "WbFaceError{domain='" + domain + "', code='" + code + "', desc='" + desc + "', reason='" + reason + "'}";
    }
}
