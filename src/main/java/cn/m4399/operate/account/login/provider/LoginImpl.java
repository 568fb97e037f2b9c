/*
 * Contract for a carrier login provider: ServiceSelector calls login to install it and treats code
 * 0 as success, compares providers by getName2, and startLogin accepts it only after checkSupport
 * returns 0.
 */
package cn.m4399.operate.account.login.provider;

import android.app.Activity;

import cn.m4399.operate.ConfigProvider;
import cn.m4399.operate.LoadCallback;
import cn.m4399.operate.Negotiation;
import cn.m4399.operate.ResultListener3;

public interface LoginImpl {

    void login(ClientConfig config, ResultListener3 callback);

    void launch(Activity activity,
                ClientConfig config,
                ConfigProvider provider,
                LoadCallback callback,
                Negotiation negotiation);

    void updateToken(String token);

    String getName2();

    void checkSupport(ResultListener3 listener);
}
