/*
 * Wipes all WebView cookies and web storage of the app.
 */
package cn.m4399.operate;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Forgets what the SDK's web pages kept of the account signed in before (cookies and web storage),
 * so the pages opened after a sign-in or a switch show the new account.
 */
public class DataCleaner {
    public static void clear() {
        CookieManager cookies = CookieManager.getInstance();
        // Passing a null callback means the result of the removal is not reported.
        cookies.removeAllCookies(null);
        // Writes the cookie removal to storage right away, not at some later sync.
        cookies.flush();
        WebStorage.getInstance().deleteAllData();
    }
}
