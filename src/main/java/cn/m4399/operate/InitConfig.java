/*
 * A fluent builder of the one-key login's start-up settings. getName combines the context's
 * package name with the debug flag.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * What the one-key login is started with: the host app and whether it runs for debugging.
 */
public class InitConfig {
    private Context context;
    private boolean debug;

    public InitConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public InitConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * @return the host app's package, marked when it runs for debugging
     */
    public String getName() {
        // Without a context the name part is empty. With the package "com.a.b" and debug on, the
        // result is "com.a.b (debug)".
        String name = context == null ? "" : context.getPackageName();
        return debug ? name + " (debug)" : name;
    }
}
