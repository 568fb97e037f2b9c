/*
 * Extends JsonResult with a static check that treats only code 200 as a passed verification.
 */
package cn.m4399.operate;

/**
 * The face service's answer to an uploaded face-scan outcome.
 */
public class UploadResult extends JsonResult {

    /**
     * @param code the answer's code
     * @return true when the service counts the verification as passed: code 200
     */
    public static boolean isSuccess(int code) {
        return code == 200;
    }
}
