/*
 * Base fragment giving subclasses shortcut access to the shared DeviceManager instance.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.DeviceManager;

public abstract class ProviderComponent extends BaseFragment {

    protected final DeviceManager getProvider() {
        return DeviceManager.getInstance();
    }
}
