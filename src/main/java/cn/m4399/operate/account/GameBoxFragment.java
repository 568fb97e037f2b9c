/*
 * A fragment with no view of its own that starts game box OAuth when it is created and forwards
 * activity results to the same GameBoxOauth helper. onCreate first checks that the app config and
 * the provider's app context are present. If either is missing, it re-initialises the app context,
 * shows a toast, reports a failed login with code 5 and closes. Otherwise the OAuth action is read
 * from the fragment's arguments.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.ProviderComponent;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

public class GameBoxFragment extends ProviderComponent {
    /**
     * One helper per fragment, so the request started in onCreate and the result delivered in
     * onActivityResult go through the same object.
     */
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
        // A null view together with layout 0 means no UI is inflated.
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
            // A missing config or a lost provider context counts as a broken state, and the login
            // is ended rather than retried.
            if (config == null || !getProvider().hasAppContext()) {
                if (getContext() != null) {
                    // Re-initialises the app context from the application context before the
                    // failure is reported.
                    AppConfigHolder.initAppContext(getContext().getApplicationContext(), config);
                    Navigator.showToast(ResUtils.getStringId("m4399_error_broken_state"));
                    LoginManager.getInstance().handleLoginResult(new Result<>(5, false,
                            ResUtils.getStringId("m4399_error_broken_state")));
                    close();
                } else {
                    Logger.info("GameBoxFragment onCreate getContext is null");
                }
                return;
            }

            Bundle args = getArguments();
            if (args != null) {
                // Without the key in the arguments, the default game center OAuth action is used.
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
