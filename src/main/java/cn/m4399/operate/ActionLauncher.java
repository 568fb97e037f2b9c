/*
 * Carries out a server-described action. launch or launchOnUiThread stores the ActionResponse in
 * static fields, and dispatch switches on its action type to start an app or box intent, open an
 * in-app or external link, show a toast or popup, or begin a download. An intent that cannot be
 * resolved, or that needs a newer box version, falls back to dispatching the response's fallback
 * type and args. Downloads go through downloadOrInstall; a url without .apk is first resolved by a
 * background ApkUrlResolver, whose callback comes back to checkDownloadStatus. Every call shares
 * the static fields, so overlapping launches overwrite each other's response and flags.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONObject;

import cn.m4399.operate.extension.index.OrientationWebActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.util.dialog.LoadingDialog;

public class ActionLauncher {

    /**
     * The response being handled. dispatch, startIntent and the fallback path all read it, so it
     * must be set before dispatch runs.
     */
    private static ActionResponse response;
    /**
     * True when the action came through launchOnUiThread. It makes a download prefer the file info
     * loaded by FileInfoRequest over the action args.
     */
    private static boolean fromAnotherEntry = false;
    /**
     * Code of the last action kind started, from 31 for an intent to 36 for a toast. dispatch
     * returns it, and a branch that sets nothing leaves the earlier value in place.
     */
    private static int currentRequest;
    /**
     * Set when an app or box intent could not be used. downloadOrInstall then skips its installed
     * check, so the fallback download still goes ahead.
     */
    private static boolean fallbackUsed;

    /**
     * Returns the code that dispatch leaves in currentRequest. When an app intent falls back, the
     * nested dispatch overwrites that code, so an app action whose fallback is download returns
     * 34, not 31.
     */
    public static int launch(Activity activity, ActionResponse resp) {
        response = resp;
        fromAnotherEntry = false;
        return dispatch(activity, new Intent(), response.actionType, response.actionArgs);
    }

    /**
     * @return 0: ==, 1: >, -1: <
     */
    private static int compareVersion(String current, String latest) {
        if (current.equals(latest)) {
            return 0;
        } else if (TextUtils.isEmpty(latest)) {
            return 1;
        }
        String[] cversion = current.split("\\.");
        String[] lversion = latest.split("\\.");
        int index = 0;
        int diff = 0;
        int from = Math.min(cversion.length, lversion.length);
        for (; index < from; index++) {
            // A part that is not a plain integer, such as 2-beta, makes parseInt throw, and
            // nothing in this class catches it.
            diff = Integer.parseInt(cversion[index]) - Integer.parseInt(lversion[index]);
            if (diff != 0) {
                break;
            }
        }
        if (diff == 0) {
            for (int k = index; k < cversion.length; k++) {
                if (Integer.parseInt(cversion[k]) > 0) {
                    return 1;
                }
            }
            for (int k = index; k < lversion.length; k++) {
                if (Integer.parseInt(lversion[k]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            // diff holds the first unequal part. For example, 2.10 against 2.9 gives 10 - 9, so 1,
            // because parts are compared as numbers and not as text.
            return (diff > 0) ? 1 : -1;
        }
    }

    /**
     * Starts the intent only on a live activity. On success it sets code 31, applies the
     * configured transition animations and reports click 45 with the response JSON. Any exception
     * is printed and reported as a launch_app event.
     */
    private static void startIntent(Activity activity, Intent intent) {
        try {
            if (ActivityUtils.isAlive(activity)) {
                currentRequest = 31;
                activity.startActivity(intent);
                AppContext.AnimationConfig config = AppContext.getAnimationConfig();
                // Must follow startActivity, because it overrides the transition of the activity
                // that was just started.
                activity.overridePendingTransition(config.enterAnim, config.exitAnim);
                ClickEventReporter.reportWithExtra(45, response.responseJson);
            } else if (activity != null) {
                Logger.warn("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            } else {
                Logger.error("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
            new EventReporter().action("operate.action.launch_app").intent(intent).error(
                    e).source(activity.getClass().getSimpleName()).report();
        }
    }

    /**
     * Builds the intent from args (action, package, optional uri_data and extras), then adds the
     * current user's uid, access token and client id. The intent is started only when it resolves,
     * the box version is known and that version meets min_box_version. Otherwise the fallback type
     * and args are dispatched.
     */
    private static void prepareIntent(Activity activity, Intent intent,
                                      JSONObject args) {
        intent.setAction(args.optString("action"));
        intent.setPackage(args.optString("package"));
        String uriData = args.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }
        JSONObject extra = args.optJSONObject("extra");
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Extras keep their JSON type only for Integer and Boolean; any other value is
                // sent as its string form. So n 3, vip true and r 1.5 give int 3, boolean true and
                // the string 1.5.
                if (extra.opt(k) instanceof Integer) {
                    intent.putExtra(k, extra.optInt(k));
                } else if (extra.opt(k) instanceof Boolean) {
                    intent.putExtra(k, extra.optBoolean(k));
                } else {
                    intent.putExtra(k, extra.optString(k));
                }
            }
        }
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("client_id", getProvider().getTokenManager().basic.clientId);

        String appVersion = AppInfo.getBoxVersionName();
        // The conditions short-circuit in order, so compareVersion never receives an empty current
        // version. An empty min_box_version compares as 1 and never blocks the launch.
        if (ActivityUtils.isResolvable(intent) && !TextUtils.isEmpty(appVersion)
                && compareVersion(appVersion, args.optString("min_box_version")) >= 0) {
            fallbackUsed = false;
            // Starts on the provider's activity, not on the activity passed in.
            startIntent(ActionLauncher.getProvider().getActivity(), intent);
        } else {
            Logger.error("intent is not supported");
            // Must be set before the fallback dispatch, because downloadOrInstall reads it.
            fallbackUsed = true;
            // The nested dispatch's return value is dropped here, but it still sets
            // currentRequest, which the outer dispatch then returns.
            dispatch(activity, new Intent(), response.fallbackType, response.fallbackArgs);
        }
    }

    /**
     * Runs the handler for one action type and returns currentRequest. An action type with no case
     * does nothing; this includes the empty string that parse gives for a missing field.
     */
    private static int dispatch(Activity activity, Intent intent, String action,
                                JSONObject args) {
        String uploadResp = response.responseJson;
        // action must not be null, since a switch on a null String throws; the optString calls in
        // parse never yield null.
        switch (action) {
            case "app":
            case "box":
                prepareIntent(activity, intent, args);
                break;
            case "download":
                currentRequest = 34;
                // Only the launchOnUiThread path with no download args loads file info first. Its
                // result data becomes the args, and click 48 is reported without the response
                // JSON.
                if (fromAnotherEntry && args == null) {
                    FileInfoRequest.load(new Callback<JSONObject>() {
                        @Override
                        public void onResult(Result<JSONObject> result) {
                            downloadOrInstall(activity, result.getData());
                            ClickEventReporter.report(48);
                        }
                    });
                } else {
                    downloadOrInstall(activity, args);
                    ClickEventReporter.reportWithExtra(48, uploadResp);
                }
                break;
            case "inner_link":
                currentRequest = 32;
                openWebView(activity, args);
                ClickEventReporter.reportWithExtra(46, uploadResp);
                break;
            case "outer_link":
                currentRequest = 33;
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(args.optString("url")));
                // If no activity can handle the link, only the stack trace is printed. Click 47 is
                // reported only after startActivity returns.
                try {
                    activity.startActivity(intent);
                    ClickEventReporter.reportWithExtra(47, uploadResp);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case "toast":
                currentRequest = 36;
                Navigator.showToast(args.optString("prompt"));
                ClickEventReporter.reportWithExtra(50, uploadResp);
                break;
            case "popup":
                currentRequest = 35;
                showPrompt(activity, args);
                ClickEventReporter.reportWithExtra(49, uploadResp);
                break;
            default:
                break;
        }
        return currentRequest;
    }

    private static DeviceManager getProvider() {
        return DeviceManager.getInstance();
    }

    /**
     * Launch an action on UI thread.
     *
     * @param activity A context activity.
     * @param respJson The action response.
     */
    public static void launchOnUiThread(Activity activity, ActionResponse respJson) {
        // The shared fields are set before the live check, so even a dead activity replaces
        // response and fromAnotherEntry.
        response = respJson;
        fromAnotherEntry = true;

        if (ActivityUtils.isAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dispatches once file info loads, whatever its result, so that
                    // checkDownloadStatus can use the url in FileInfoRequest.info.
                    FileInfoRequest.load(new Callback<JSONObject>() {
                        @Override
                        public void onResult(Result<JSONObject> result) {
                            dispatch(activity, new Intent(), response.actionType, response.actionArgs);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the prompt as plain text. The positive button starts the task and shows the running
     * toast; the negative button only dismisses.
     */
    private static void showDownloadDialog(final Activity activity, final DownloadTask task,
                                           JSONObject args) {
        new DownloadDialog(activity, new AbsDialog.Builder().setTitle2(
                args.optString("title")).setNegativeButton(args.optString("negative_text"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        ).setPositiveButton(args.optString("positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (task != null) {
                    task.start();
                    Navigator.showResToast(ResUtils.stringId("m4399_download_toast_running"));
                }
            }
        }), args.optString("prompt")).show();
    }

    /**
     * With the box installed and no failed intent, only an already-installed toast appears.
     * Otherwise a url containing .apk is checked at once, and any other url is first resolved on a
     * new thread behind a loading dialog.
     */
    private static void downloadOrInstall(Activity activity, JSONObject args) {
        /*
         * The installed check is skipped while the download was triggered by a failed intent.
         */
        if (ActivityUtils.isBoxInstalled() && !fallbackUsed) {
            Navigator.showResToast(ResUtils.stringId("m4399_download_toast_install_already"));
        } else {
            String url = args.optString("url");
            // A url ending in .../game.apk goes straight to the check; a url without .apk is
            // resolved through its redirect first.
            if (url.contains(".apk")) {
                checkDownloadStatus(activity, args);
            } else {
                LoadingDialog dlg = new LoadingDialog(activity,
                        ResUtils.stringId("m4399_ope_loading"));
                dlg.show();

                // ApkUrlResolver may rewrite the url in args in place. It then calls
                // checkDownloadStatus on the UI thread, and that callback also dismisses dlg.
                new Thread(new ApkUrlResolver(url, args, activity, dlg)).start();
            }
        }
    }

    /**
     * Works like showDownloadDialog, but it is cancelable, built as a ConfirmDialog, and renders
     * the prompt as HTML.
     */
    private static void showHtmlDialog(Activity activity, final DownloadTask task,
                                       JSONObject args) {
        new ConfirmDialog(activity, new AbsDialog.Builder().setCancelable2(
                true).setTitle2(args.optString("title")).setNegativeButton(
                args.optString("negative_text"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        ).setPositiveButton(args.optString("positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // task is null for popup actions, so in that case the button only closes the
                // dialog.
                if (task != null) {
                    task.start();
                    Navigator.showResToast(ResUtils.stringId("m4399_download_toast_running"));
                }
            }
        }), Html.fromHtml(
                args.optString("prompt"))).show();
    }

    /**
     * Popups reuse the HTML dialog with no task to start.
     */
    private static void showPrompt(Activity activity, JSONObject args) {
        showHtmlDialog(activity, null, args);
    }

    /**
     * Missing title, url or orientation keys arrive as empty strings.
     */
    private static void openWebView(Activity activity, JSONObject args) {
        OrientationWebActivity.openPage(activity, args.optString("title"),
                args.optString("url"), args.optString("orientation"));
    }

    /**
     * Looks up the download for a url and acts on its status: it toasts when the file is installed
     * or running, installs a completed file, and otherwise asks the user with a dialog. The url
     * comes from FileInfoRequest.info when the action came through launchOnUiThread and that url
     * is non-empty; otherwise it comes from the args.
     */
    static void checkDownloadStatus(final Activity activity, final JSONObject jsonArgs) {
        new DownloadLookup() {
            @Override
            protected void onFound(final DownloadTask task) {
                String message;
                switch (DownloadLookup.find(task.getUrl()).getStatus()) {
                    case 0: // installed
                        message = "m4399_download_toast_install_already";
                        break;
                    case 2: // running
                        message = "m4399_download_toast_running";
                        break;
                    case 8: // completed
                        // When installApk returns false, the open-file toast is shown instead of
                        // the success toast.
                        message = AppInfo.installApk(
                                task.getFilePath()) ? "m4399_download_toast_success" :
                                "m4399_download_toast_open_file";
                        break;
                    default:
                        // A missing package counts as equal to the default here, so it gets the
                        // plain download dialog; any other package gets the HTML dialog.
                        if (jsonArgs.optString("package",
                                "com.m4399.gamecenter").equals("com.m4399.gamecenter")) {
                            showDownloadDialog(activity, task, jsonArgs);
                        } else {
                            showHtmlDialog(activity, task, jsonArgs);
                        }
                        // Returns early so the toast below is skipped whenever a dialog is shown.
                        return;
                }
                Navigator.showResToast(ResUtils.stringId(message));
            }
        }.query(DownloadLookup.find((fromAnotherEntry && !TextUtils.isEmpty(FileInfoRequest.info.optString("url"))) ?
                        FileInfoRequest.info.optString("url") : jsonArgs.optString("url")).getUrl());
    }

    public static class ActionResponse implements JsonModel {
        String responseJson;

        String key;
        String actionType;
        String fallbackType;
        JSONObject actionArgs;
        JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Accepted only for code 200 with a non-null result; a missing result key also counts
            // as null.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // Wraps the json under the key result, so click reports send it in that shape.
            JSONObject args = new JSONObject();

            try {
                args.put("result", json);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            responseJson = args.toString();

            // Missing strings become empty strings and missing objects become null. An empty
            // action type makes dispatch do nothing.
            key = json.optString("key");
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
