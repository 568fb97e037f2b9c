package cn.m4399.operate.support.component.webview;

/**
 * Told when a page of the SDK's web view fails: its main frame can't load, or its answer fails a
 * check.
 */
public interface WebErrorHandler {
    /**
     * @param url   the failing url, or the content that failed the check
     * @param error what went wrong, for the user and the report
     */
    void onLoadError(String url, String error);
}
