/*
 * Acts as an invisible bridge that opens the game-box app's detail page for this game and reports
 * the comment outcome back through DeviceManager.pendingCallback. It has no layout or views:
 * onCreate fires the intent, and onActivityResult works out the outcome and then closes the
 * activity.
 */
package cn.m4399.operate.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.component.ProviderComponent;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.provider.DeviceManager;

public class GameBoxActivity extends ProviderComponent {

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    private void launchGameBox() {
        // The router intent is limited to the game-box package and carries the box game id, user
        // id, client id, access token and device id.
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        DeviceManager device = DeviceManager.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", device.getTokenManager().gamebox.boxId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", device.getUser().uid);
        intent.putExtra("client_id", device.getTokenManager().basic.clientId);
        intent.putExtra("access_token", device.getUser().accessToken);
        intent.putExtra("device_id", device.getDeviceId());

        // When nothing resolves the intent, the bridge closes and a download prompt is shown
        // instead; the pending callback is not fired on that path.
        if (ActivityUtils.isResolvable(intent)) {
            startActivityForResult(intent, 0);
        } else {
            close();
            new DownloadHelper().downloadFromUrl(
                    DeviceManager.getInstance().getActivity(),
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_game_box_down_msg_ask")),
                    false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchGameBox();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 游戏盒版本不低于 6.7.0.0 时，检测评论状态，决定回调结果
        if(AppInfo.compareVersion(AppInfo.getGameBoxVersion(), "6.7.0.0") >= 0) {
            DeviceManager.getInstance().reporter.checkCommentStatus(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    // The status check's success or failure is passed straight through to the
                    // dialog's callback.
                    DeviceManager.getInstance().pendingCallback.onResult(
                            result.isSuccess() ? Result.SUCCESS : Result.FAILURE);
                }
            });
        } else {
            // On older boxes the outcome is taken as success, which closes the dialog and shows
            // the success text.
            DeviceManager.getInstance().pendingCallback.onResult(Result.SUCCESS);
        }
        // Closes on every return, whatever the result code.
        close();
    }
}
