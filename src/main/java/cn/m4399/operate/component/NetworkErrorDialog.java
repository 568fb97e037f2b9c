/*
 * Non-cancelable dialog shown for network errors, offering two exits: the device Wi-Fi settings
 * and a web guide about permissions. Because the user cannot cancel it, one of its buttons or its
 * owner has to close it. Both buttons start external activities and only log a message when no app
 * can handle the request.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;

public class NetworkErrorDialog extends AbsActionDialog {

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder
                .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setLayout(ResUtils.layoutId("m4399_ope_network_error_dialog"))
                .setCancelable2(false)
                .setTitleRes(ResUtils.stringId("m4399_ope_network_error_dialog_title"))
        );
    }

    @Override
    protected void initData() {
        bindClick(ResUtils.viewId("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Checking resolveActivity first means a device with no Wi-Fi settings screen logs
                // a message instead of throwing.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.log("can not open wifi settings");
                }
            }
        });
        bindClick(ResUtils.viewId("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One of two guide pages is picked by DeviceInfo.isMiui().
                String PERMISSION_GUIDE =
                        DeviceInfo.isMiui()
                                ? "https://www.publisher.example/help/abox_guide_miui.html"
                                : "https://www.publisher.example/help/abox_guide_common.html";
                // The query marks the request as coming from sdk and carries the app name, which
                // appendQueryParameter encodes.
                Uri uri = Uri.parse(PERMISSION_GUIDE)
                        .buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", AppInfo.getAppName())
                        .build();

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Here a missing handler is caught after the fact rather than checked in advance
                // as in the Wi-Fi button.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.log("can not open webpage");
                }
            }
        });
    }
}
