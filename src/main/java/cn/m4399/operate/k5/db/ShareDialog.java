/*
 * Shows the share sheet for a finished screen recording: a rounded cover image above a one-row
 * grid of share targets. openForVideo stores the video path in a static field and looks up its
 * stored record. It also wraps the caller's callback so that a successful share of a new or type-1
 * record resets that record in the store. Tapping a target checks the network and whether the
 * target app is installed. startShare then makes sure a record exists, generating one in the
 * background if needed, waits 500 ms, re-reads it, and either sends an ACTION_SEND intent or hands
 * the files to the game-box launcher. The path is static, so every open dialog works on the most
 * recently opened video.
 */
package cn.m4399.operate.k5.db;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ScreenCaptureConfigLoader;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.AppInfo;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActionDialog;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.video.record.container.RecordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏视频录制生成后，选择将视频文件分享至应用的弹框页面
 */
public class ShareDialog extends AbsActionDialog {
    /**
     * Already wrapped by openForVideo; it receives CANCELED from the close button, SHARED when an
     * intent is sent, and whatever GameBoxLauncher reports after a publish.
     */
    private final Callback<Void> callback;
    /**
     * Null when the video had no stored row at open time; startShare fills it in after asking the
     * store to generate one.
     */
    private VideoRecord record;
    /**
     * Written by openForVideo before the dialog is built, then read by initData, startShare and
     * the wrapped callback; being static, it is overwritten each time another dialog is opened.
     */
    private static String videoPath;
    /**
     * Set the first time startShare triggers record generation, so generation runs at most once
     * per dialog and each later tap re-queries the store by path instead.
     */
    private boolean queried;

    /**
     * Package-private; callers go through openForVideo, which sets videoPath first.
     * setOwnerActivity is what makes getOwnerActivity usable in initData and sendVideoTo.
     */
    ShareDialog(Activity activity, VideoRecord record, Callback<Void> callback) {
        super(
                activity,
                new AbsDialog.Builder()
                        .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                        .setTheme(ResUtils.style("m4399.Theme.Dialog.Base"))
                        .setLayout(ResUtils.layout("m4399_record_publish_dialog")));
        this.record = record;
        this.callback = callback;
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        bindClick(ResUtils.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close reports CANCELED, which the wrapper never treats as success, so no record
                // is reset on dismissal.
                callback.onResult(Result.CANCELED);
                dismiss();
            }
        });

        GridView channel = (GridView) findViewById(ResUtils.id("m4399_ope_share_gv_channel"));

        ImageView thumbnail = (ImageView) findViewById(ResUtils.id("m4399_ope_share_iv_pic"));

        // 使用封面时按圆角展示
        RoundedBitmapDrawable bitmapDrawable = null;
        // Without a record there is no saved cover, so a frame is pulled straight from the video
        // at 500 microseconds; if extraction throws, the drawable stays null and the ImageView is
        // cleared.
        if (record == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                bitmapDrawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever's resources are freed even when
                    // setDataSource or getFrameAtTime throws.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a record, the cover is decoded from the thumbnail file VideoStore wrote next to
            // the video.
            bitmapDrawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), record.thumbnailPath);
        }

        if (bitmapDrawable != null) {
            bitmapDrawable.setCornerRadius(ResUtils.dp(12));
        }

        thumbnail.setImageDrawable(bitmapDrawable);

        setupChannels(getOwnerActivity(), channel);
    }

    /**
     * 显式分享到不同的渠道，目前支持 QQ、微信、游戏宝库等
     */
    private void startShare(final Activity activity, final String packageName, final String className) {
        // 没有记录时先生成记录，稍后再查询
        if (record == null && !queried) {
            // generateThumbnail returns at once and inserts the record from a background task; the
            // 500 ms delay below is the only wait, so if the task is slower, record stays null and
            // this tap does nothing.
            queried = true;
            getVideoContainer().recordStore.generateThumbnail(videoPath, 0);
        }
        // Runs on RecordManager's postDelayed rather than on the dialog, so the lookup happens
        // even if the dialog was dismissed in the meantime.
        getVideoContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only re-queried when this dialog triggered generation; a record passed in at
                // open time is kept as is.
                if (queried) {
                    record = getVideoContainer().recordStore.findRecord(videoPath);
                }
                if (record == null) {
                    // No record yet (slow generation, or no readable duration): the tap is dropped
                    // without a message; a later tap re-queries because queried stays true.
                    return;
                }
                // 发送视频
                if (packageName.equals("com.m4399.gamecenter")) {
                    // The game-store route checks the installed version and the remote minimum
                    // duration before publishing.
                    shareViaGameCenter(activity);
                } else {
                    sendVideoTo(packageName, className);
                }

            }
        }, 500);
    }

    private void sendVideoTo(String packageName, String className) {
        // SHARED is reported before the activity is started, so the wrapper resets the record even
        // if the target app later fails to receive the video.
        callback.onResult(Result.SHARED);
        Uri path = Uri.fromFile(new File(record.mp4Path));
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.N) {
            //如果超过7.0的android版本 需要额外的权限
            String packName = getOwnerActivity().getApplicationInfo().packageName;
            path = FileProvider.getUriForFile(getOwnerActivity(),
                    packName + "." + AppContext.getProviderInfo().suffix + ".FileProvider",
                    new File(record.mp4Path));
        }
        //创建分享的Intent
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setType("video/*");
        // An explicit component opens the given activity of the chosen app directly, with no
        // chooser.
        intent.setComponent(new ComponentName(packageName, className));
        //启动分享发送的属性界面
        DeviceManager.getInstance().getActivity().startActivity(intent);
        // Reports 105 for the com.tencent.mobileqq package and 106 for any other.
        ClickEventReporter.report(packageName.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    /**
     * Uses FileInputStream.available() as the size handed to the game box; returns 0 when the file
     * cannot be opened.
     */
    private long fileLength(String path) {
        long size = 0;

        try {
            FileInputStream fis = new FileInputStream(path);
            size = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * 默认使用当前应用的图标作为游戏截图。
     *
     * @return 图标文件路径
     */
    private String saveThumbnail() {
        // Cached as <appId>icon.jpg under op_video; a readable existing file is reused as is, so a
        // changed icon is not picked up until that file is removed.
        Context context = AppContext.getContext();
        String thumbnailPath = FileUtils.joinPath(FileUtils
                        .joinPath(context.getExternalFilesDir(null).getAbsolutePath(), "op_video"),
                DeviceManager.getInstance().getTokenManager().appId + "icon.jpg");
        // 如果已经存在就不用生成
        if (!FileUtils.isReadable(thumbnailPath)) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // 获取当前运行的Activity
                ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);
                String shortClassName = info.topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(shortClassName, 0);
                // 通过应用的图标创建 BitmapDrawable
                Drawable icon = ai.loadIcon(pm);
                // 从图标获取到 Bitmap 对象
                Bitmap bitmap;
                // Drawables that are not bitmaps are rasterised onto a new ARGB_8888 bitmap at
                // their intrinsic size.
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                }
                File jpgFile = new File(thumbnailPath);
                FileOutputStream fileOutputStream = new FileOutputStream(jpgFile);
                // 把位图写入流
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path is returned even when writing failed, since the catch only logs.
        return thumbnailPath;
    }

    public static void openForVideo(Activity activity, String videoPath, final Callback<Void> callback) {
        // Set before anything else because the constructor's initData and the later callbacks read
        // the static path.
        ShareDialog.videoPath = videoPath;
        final VideoRecord record = getVideoContainer().recordStore.findRecord(videoPath);
        // Captured at open time, so a record generated later by startShare is still treated as new
        // and is reset after a successful share.
        final boolean isNew = record == null;
        new ShareDialog(activity, record, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                callback.onResult(result);
                // 分享成功，且为新录制或类型为 1 的记录时，清除记录
                if (result.isSuccess() && (isNew || record.type == 1)) {
                    // Uses the static path as it is when the result arrives, passing it to
                    // resetByMp4 inside the store.
                    getVideoContainer().recordStore.deleteRecordByKey(ShareDialog.videoPath);
                }
            }
        }).show();
        // Reported on every open, whether or not a record exists.
        ClickEventReporter.report(65);
    }

    private static RecordManager getVideoContainer() {
        return RecordManager.getInstance();
    }

    /**
     * 调用游戏宝库的分享面板。
     * <p>
     * 录制耗时需要满足最低时长，可通过远程配置
     *
     * @param activity 调用分享面板的容器
     */
    private void shareViaGameCenter(final Activity activity) {
        // 校验宝库版本，需支持录屏
        if (AppInfo.compareVersion(AppInfo.gameBoxVersion(), "6.7.0") >= 0) {
            // The remote config supplies the minimum length in seconds and the tip text; if the
            // fetch fails, nothing happens for this tap.
            ScreenCaptureConfigLoader.fetchConfig(new Callback<ScreenCaptureConfigLoader.ScreenCaptureConfig>() {
                @Override
                public void onResult(Result<ScreenCaptureConfigLoader.ScreenCaptureConfig> result) {
                    if (result.isSuccess()) {
                        if (record == null) {
                            // With no record yet, startShare generates or re-queries one and calls
                            // back here 500 ms later once it exists.
                            startShare(activity, "com.m4399.gamecenter", "");
                            return;
                        }
                        // 录制时长不得短于指定值
                        int duration = Math.round(record.duration / 1000f);
                        if (duration < result.getData().shareTime) {
                            Navigator.showTip(result.getData().shareTips);
                            if (queried) {
                                // Only rows this dialog generated are removed; includeMp4 false
                                // keeps the video and cover files on disk.
                                getVideoContainer().recordStore.deleteRecord(record, false);
                            }
                            return;
                        }
                        shareToChannel(activity, "com.m4399.gamecenter", Math.round(record.duration / 1000f));
                    }
                }
            });
        } else {
            // 宝库版本低，用宝库打开就行
            new GameBoxLauncher().launchGameBoxHome(activity);
        }
    }

    /**
     * Three fixed items; the column count equals the item count so they sit in a single row.
     */
    private void setupChannels(final Activity activity, GridView channels) {
        // 呼出游戏宝库、第三方社交平台分享的 GridView
        List<ShareItemHolder.ShareItem> items = new ArrayList<>();
        items.add(new ShareItemHolder.ShareItem(ResUtils.string(ResUtils.stringId("m4399_ope_share_game_store")),
                ResUtils.drawable("m4399_ope_share_gamebox_icon")));
        items.add(new ShareItemHolder.ShareItem(ResUtils.string(ResUtils.stringId("m4399_ope_share_qq")),
                ResUtils.drawable("m4399_ope_share_qq_icon")));
        items.add(new ShareItemHolder.ShareItem(ResUtils.string(ResUtils.stringId("m4399_record_publish_wechat")),
                ResUtils.drawable("m4399_ope_share_weixin")));

        channels.setNumColumns(items.size());
        channels.setAdapter(
                new ItemAdapter(
                        channels,
                        items,
                        ShareItemHolder.class,
                        ResUtils.layout("m4399_ope_share_channel_item")));

        channels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Defaults to the no-connection message; it is replaced when the chosen app is
                // missing, and every branch that starts a share returns before the toast.
                int toast = ResUtils.stringId("m4399_network_error_no_connection");
                if (ActivityUtils.isNetworkAvailable()) {
                    ShareItemHolder.ShareItem item = (ShareItemHolder.ShareItem) parent.getAdapter().getItem(position);
                    // Items are told apart by their localized labels, so the three labels must
                    // stay distinct.
                    if (item.name.equals(ResUtils.string(ResUtils.stringId("m4399_ope_share_game_store")))) {
                        if (ActivityUtils.isGameBoxInstalled()) {
                            shareViaGameCenter(activity);
                        } else {
                            // Without the game box installed, its download starts and no toast is
                            // shown.
                            new DownloadHelper().downloadDefault(activity, false);
                        }
                        return;
                    }
                    if (item.name.equals(ResUtils.string(ResUtils.stringId("m4399_ope_share_qq")))) {
                        if (ActivityUtils.isQqInstalled()) {
                            startShare(activity, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                            return;
                        } else {
                            toast = ResUtils.stringId("m4399_ope_share_install_qq_worn");
                        }
                    } else if (item.name.equals(ResUtils.string(ResUtils.stringId("m4399_record_publish_wechat")))) {
                        if (ActivityUtils.isWechatInstalled()) {
                            startShare(activity, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                            return;
                        } else {
                            toast = ResUtils.stringId("m4399_ope_share_install_wechat_worn");
                        }
                    } else {
                        // A label matching none of the three ends the click silently.
                        return;
                    }
                }
                Navigator.showToast(toast);
            }
        });
    }

    /**
     * Sends three files to the game box publish page: the app icon as the cover file, the recorded
     * mp4, and the recorded thumbnail, plus the video size and its length in seconds.
     */
    private void shareToChannel(Activity activity, String channel, int duration) {
        String fileShare = saveThumbnail();
        String alterShare = record.mp4Path;
        String alterThumbnail = record.thumbnailPath;
        // On Android R and later, game box 6.8.0 is required; the three paths become FileProvider
        // content URIs, read access is granted to the channel package, and their string forms
        // replace the raw paths.
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.R) {
            if (AppInfo.compareVersion(AppInfo.gameBoxVersion(), "6.8.0") < 0) {
                new GameBoxLauncher().launchGameBoxHome(activity);
                return;
            }
            String packName = activity.getApplicationInfo().packageName;
            String authority = packName + "." + AppContext.getProviderInfo().suffix + ".FileProvider";
            Uri uri = FileProvider.getUriForFile(activity,
                    authority, new File(alterShare));
            Uri fileUri = FileProvider.getUriForFile(activity, authority,
                    new File(fileShare));

            Uri alterShareUri = FileProvider.getUriForFile(activity, authority,
                    new File(alterThumbnail));

            activity.grantUriPermission(channel, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(channel, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(channel, alterShareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileShare = String.valueOf(fileUri);
            alterShare = String.valueOf(uri);
            alterThumbnail = String.valueOf(alterShareUri);
        }
        GameBoxLauncher launcher =
                new GameBoxLauncher().toPublishVideo(
                        fileShare, alterShare, alterThumbnail, fileLength(record.mp4Path), duration);
        // The launcher's result goes to the wrapped callback, which may reset the record on
        // success.
        launcher.launch(activity, callback);
        ClickEventReporter.report(104);
    }
}
