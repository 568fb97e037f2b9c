/* Stand-in for the GDT ad network's SDK (com.qq.e.*): its start with the app id. */
package com.qq.e.comm.managers;

import android.content.Context;

import stub.StubAds;

public class GDTAdSdk {
    public static final String NETWORK = "gdt";

    public static void init(Context context, String appId) {
        StubAds.start(NETWORK, appId);
    }
}
