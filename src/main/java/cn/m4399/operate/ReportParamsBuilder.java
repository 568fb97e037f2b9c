/*
 * Builds the parameters for a statistics report: sdk, app and device entries, each holding a JSON
 * object string. Each section is built in its own try block, so a failure drops only that key and
 * the other keys are still returned.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;

import org.json.JSONStringer;

import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.ChainedMap;

public class ReportParamsBuilder {

    //构建统计接口需要的参数
    public static ChainedMap<String, String> buildReportParams(String appId, String platform,String pkgName) {
        ChainedMap<String, String> params = new ChainedMap<>();
        try {
            //sdk信息
            JSONStringer sdk = new JSONStringer();
            // SDK name and code are fixed constants, not read from the build.
            sdk.object().key("versionName").value("1.0.1-SNAPSHOT")
                    .key("versionCode").value(8L).endObject();
            params.put("sdk", sdk.toString());
        } catch (Exception ignore) {
        }

        try {
            //游戏应用信息
            JSONStringer app = new JSONStringer();
            PackageInfo pi = AppInfo.getPackageInfo(pkgName);
            // When pkgName has no package info, the app key is left out entirely.
            if (pi != null) {
                app.object().key("appid").value(appId).key("group").value(platform).key("pkgName").value(pi.packageName)
                        .key("versionName").value(pi.versionName).key("versionCode").value(pi.versionCode).endObject();
                params.put("app", app.toString());
            }
        } catch (Exception ignore) {
        }

        try {
            //设备信息
            JSONStringer device = new JSONStringer();
            // Device values come from DeviceInfo fields, and the platform is always Android.
            device.object()
                    .key("platform").value("Android")
                    .key("model").value(DeviceInfo.model)
                    .key("version").value(DeviceInfo.osVersion)
                    .key("apiLevel").value(DeviceInfo.apiLevel)
                    .endObject();
            params.put("device", device.toString());
        } catch (Exception ignore) {
        }

        // May be empty if every section fails.
        return params;
    }

}
