package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.ProviderComponent;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Viewless component that only starts game-box oauth and forwards the activity result to it.
 */
public class GameBoxFragment extends ProviderComponent {
    private final GameBoxOauth oauthHelper = new GameBoxOauth();

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        oauthHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig config = AppConfigHolder.getInstance().getConfig();

        try {
            // Missing config or app context means the process was restored without initialization;
            // a minimal AppContext is rebuilt just to show the error.
            if (config == null || !getProvider().hasAppContext()) {
                if (getContext() != null) {
                    AppContext.AnimationConfig animationConfig =
                            new AppContext.AnimationConfig(getContext().getApplicationContext());

                    // Every setter tolerates a null config, since this branch also runs when
                    // config is null.
                    animationConfig.setGameKey(config == null ? null : config.getGameKey())
                            .setSdkName(DeviceManager.sdkName)
                            .setTitle(ResUtils.getString(ResUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                            .setVersion(DeviceManager.getSdkVersion())
                            .setChannel("release")
                            .setTag("operate")
                            .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .setEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_right"))
                            .setExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_left"))
                            .setPopEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_left"))
                            .setPopExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_right"))
                            .setStyleRes(ResUtils.getStyleId("m4399.Anim.Slide"))
                            .setCompatNotch(config != null && config.isCompatNotch())
                            .setShowAnimation(true);
                    AppContext.init(animationConfig);
                    Navigator.showToast(ResUtils.getStringId("m4399_error_broken_state"));
                    // Login fails with code 5 and the page closes rather than continuing with
                    // missing state.
                    LoginManager.getInstance().handleLoginResult(new Result<>(5, false,
                            ResUtils.getStringId("m4399_error_broken_state")));
                    close();
                } else {
                    Logger.info("GameBoxFragment onCreate getContext is null");
                }
                // No oauth is started in the broken state, even if getContext() was null.
                return;
            }

            Bundle args = getArguments();
            if (args != null) {
                oauthHelper.startGameBoxOauth(this, args.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                        "com.m4399.gamecenter.action.OAUTH"));
            } else {
                Logger.info("GameBoxFragment onCreate getArguments is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
