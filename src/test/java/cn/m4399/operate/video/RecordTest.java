/*
 * Drives screen recording end to end from UserCenterJsInterface.screenRecordAct: the help and menu
 * dialogs, the capture consent answered with a fake projection token, and RecordService prepared
 * and started by hand from the intents the SDK sends. It then covers stopping, storing, clipping,
 * listing, deleting and sharing videos. Robolectric runs no real service lifecycle or media, so
 * helpers fill the gaps: until() pumps the main looper while advancing the clock, deliver() feeds
 * the service the next service intent, page() builds OperateActivity from the last started intent,
 * and mp4() writes a real file and registers its length and a frame. setUp resets singletons and
 * static caches that outlive Robolectric's per-test application. Dialogs are found as the latest
 * one showing with a given view, and intents are taken from queues in the order they were sent, so
 * the steps in each flow must keep their order.
 */
package cn.m4399.operate.video;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.TestEnv;
import cn.m4399.operate.VideoPreview;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.ffmpeg.FfmpegSoLoader;
import cn.m4399.operate.k5.db.ShareDialog;
import cn.m4399.operate.k5.db.VideoRecord;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import cn.m4399.operate.video.edit.ui.VideoEditSeekBarView;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.container.RecordService;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import stub.RecordEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen recording from the user center's bridge (the page's screenRecordAct), with the signed-in
 * user put into the hub by the test. Robolectric lends the host's parts, which the test supplies:
 * the projection token, an H.264 encoder, free storage, the mp4 the recorder would have written
 * (made with this machine's ffmpeg) and its length for the metadata retriever. Clipping runs
 * through the stand-in ffmpeg library (stubs/ffmpeg), whose outputs are read back with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Kept so that prepareRecording can pause and resume the game once the service is prepared.
     */
    private ActivityController<Activity> gameController;
    private Activity game;
    private Application app;
    private RecordManager manager;
    private UserCenterJsInterface bridge;
    /**
     * The editor page built by trimmedEditor; the editor tests' until() conditions read it.
     */
    private FragmentActivity editor;
    /**
     * The path the editor writes its clip to, allocated by trimmedEditor with newVideoPath().
     */
    private String output;

    @Before
    public void setUp() throws Exception {
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        assertTrue(TestEnv.start(game));
        TestEnv.signIn("recorder");
        // Resets the singletons before getInstance() is read below, so the manager starts from a
        // constructor-fresh state.
        newProcess(RecordManager.class);
        newProcess(SuspensionManager.class);
        // The loader's static loaded flag would otherwise stay true from an earlier test whose
        // files directory is gone.
        Field loaded = FfmpegSoLoader.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        ((AtomicBoolean) loaded.get(null)).set(false);
        // FileProvider caches its path strategies per authority in a static map, and clearing it
        // makes URIs resolve against this test's files directory.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        manager = RecordManager.getInstance();
        app = game.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaCodecList.addCodec(avcEncoder());
        // 100000 total, free and available blocks at the record directory, so a free-space check
        // there finds room.
        ShadowStatFs.registerStats(manager.recordStore.getVideoDirectory(), 100000, 100000, 100000);
        // Only the activity and "uc" are given; screenRecordAct runs in these flows with the other
        // arguments left null.
        bridge = new UserCenterJsInterface(game, null, null, "uc", null);
        // the device's platform compat for this app's target (30): a projection needs no callback below 34
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
                Collections.singleton(269849258L)));
    }

    @After
    public void tearDown() {
        // Compatibility overrides apply process-wide, so they are cleared before the next test.
        Compatibility.clearOverrides();
    }

    @Test
    public void aPlainRecordingIsStoredAndOffersItsShare() throws Exception {
        RecordService service = startRecording(false);
        String path = manager.recordStore.getOrCreateVideoPath(false);
        // The 8 s file is written at the recorder's path before the stop, so the stop path finds a
        // finished video.
        mp4(path, 8);

        // The floating bar's stop button sits in the game's window, not in an SDK page.
        game.findViewById(ResUtils.id("m4399_record_id_sus_stop")).performClick();
        // Stopping asks the service to stop, and its onDestroy is then called by hand, since
        // Robolectric does not run the service's end itself.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.onDestroy();
        // A plain stop returns the manager to state 1, the same state the refused-library test
        // ends in.
        assertEquals(1, manager.getState());
        final VideoRecord[] stored = new VideoRecord[1];
        // The record and the share dialog both appear on later looper turns; the array carries the
        // found record out of the callable.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (stored[0] = manager.recordStore.findRecord(path)) != null
                        && ShadowDialog.getLatestDialog() instanceof ShareDialog;
            }
        });
        assertEquals(0, stored[0].getType());
        // Duration in milliseconds from the metadata that mp4() registered: 8 s gives 8000.
        assertEquals(8000, stored[0].getDuration());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aHighlightKeepsItsLastSecondsThroughTheStandInLibrary() throws Exception {
        // The library and its md5 must be in place before the highlight entry, so no download is
        // asked for.
        libraryDownloaded();
        RecordService service = startRecording(true);
        String path = manager.recordStore.getOrCreateVideoPath(false);
        mp4(path, 40);

        game.findViewById(ResUtils.id("m4399_record_id_sus_stop")).performClick();
        // A highlight stop leaves state 4, and the service must then receive actions 3 and 4 in
        // that order; deliver() fails on any other action.
        assertEquals(4, manager.getState());
        deliver(service, 3);
        deliver(service, 4);
        service.onDestroy();
        final VideoRecord[] kept = new VideoRecord[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the latest record is a new file and not the raw recording's path.
                return (kept[0] = manager.recordStore.latestRecord()) != null && !kept[0].getMp4Path().equals(path);
            }
        });
        assertFalse(new File(path).exists());
        assertEquals(0, kept[0].getType());
        // Only the last 30 s of the 40 s recording are kept: 30000 ms is stored, and ffprobe
        // measures about 30 s on the file, within half a second.
        assertEquals(30000, kept[0].getDuration());
        assertEquals(30, seconds(kept[0].getMp4Path()), 0.5);
    }

    @Test
    public void withoutAVerifiedDownloadTheUnsignedLibraryIsRefused() throws Exception {
        // The request count is taken first, so the check below holds whatever calls ran earlier in
        // the process.
        int asked = TestEnv.server().calls("/openapiv2/abiLoad-get.html");
        prepareRecording(true);
        String path = manager.recordStore.getOrCreateVideoPath(false);
        // Without a library the highlight entry requests one once; the unsigned file is refused
        // and a retry prompt with a negative button is shown.
        Dialog retry = dialogWith("m4399_id_tv_negative", null);
        assertEquals(asked + 1, TestEnv.server().calls("/openapiv2/abiLoad-get.html"));
        retry.findViewById(ResUtils.id("m4399_id_tv_negative")).performClick();
        // Declining brings back the menu. The manager stays at state 1, the raw path is never
        // written, and no service is started.
        Dialog menu = dialogWith("m4399_record_id_entrance_edit", null);
        assertNotNull(menu.findViewById(ResUtils.id("m4399_record_id_entrance_edit")));
        assertEquals(1, manager.getState());
        assertFalse(new File(path).exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theListCountsOpensAndDeletesAVideo() throws Exception {
        // One stored 6 s video, so the menu's count prompt reads "1".
        String path = storedVideo(6);
        bridge.screenRecordAct();
        Dialog help = dialogWith("m4399_id_tv_positive", null);
        help.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        Dialog menu = dialogWith("m4399_record_id_entrance_edit", null);
        View myVideos = menu.findViewById(ResUtils.id("m4399_ope_id_record_menu_my_video"));
        assertEquals("1", ((TextView) myVideos.findViewById(ResUtils.id("m4399_record_id_menu_prompt"))).getText().toString());

        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        myVideos.performClick();
        FragmentActivity list = page(game);
        GridView grid = list.findViewById(ResUtils.id("m4399_record_video_grid_videos"));
        assertEquals(1, grid.getAdapter().getCount());
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        // Tapping the tile requests the editor. The intent names VideoEditFragment as the entry
        // fragment and the video path as its "input" argument, and is read here without being
        // launched.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoEditFragment.class.getName(), editor.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        assertEquals(path, editor.getBundleExtra("AbsActivity.KEY_FRAGMENT_ARGUMENTS").getString("input"));

        // Edit mode shows a checkbox on each tile; the first is checked, delete is pressed, and
        // the confirmation is accepted.
        list.findViewById(ResUtils.id("m4399_record_id_nav_tv_edit")).performClick();
        ((CheckBox) grid.getChildAt(0).findViewById(ResUtils.id("m4399_record_video_indicator"))).setChecked(true);
        list.findViewById(ResUtils.id("m4399_ope_record_video_delete")).performClick();
        dialogWith("m4399_id_tv_positive", null).findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        // The video must be gone from the store, from the disk and from the grid's adapter.
        assertNull(manager.recordStore.findRecord(path));
        assertFalse(new File(path).exists());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void theEditorClipsThroughTheStandInLibraryAndSavesToTheAlbum() throws Exception {
        String path = storedVideo(10);
        VideoEditSeekBarView bar = trimmedEditor(path);
        // Collects the bytes the editor writes into the album row, compared with the clip file's
        // size below.
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // the media store's first new row
        shadowOf(editor.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), album);

        // Publishing clips through the library and saves to the album, and the editor finishes
        // once both are done.
        editor.findViewById(ResUtils.id("m4399_ope_id_btn_publish")).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        // Clip length from the bar in milliseconds: with the start near 4000 and the end at 10000,
        // ffprobe should see about 6 s, within 0.3 s.
        assertEquals((bar.getEnd() - bar.getStart()) / 1000.0, seconds(output), 0.3);
        assertEquals(new File(output).length(), album.size());
        // The first insert into the media store must name the clip's file as its display name.
        assertEquals(new File(output).getName(), shadowOf(editor.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    }

    @Test
    public void leavingTheEditorWithATrimKeepsTheClipAsADraft() throws Exception {
        String path = storedVideo(10);
        VideoEditSeekBarView bar = trimmedEditor(path);

        // The clip's length is registered under the output path, because mp4() never registered
        // this file with the retriever.
        ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(bar.getEnd() - bar.getStart()));
        editor.findViewById(ResUtils.id("m4399_ope_id_ibtn_back")).performClick();
        // Leaving after a trim asks first; accepting keeps the clip.
        dialogWith("m4399_id_tv_positive", null).findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the editor finished, and exactly one draft exists.
                return editor.isFinishing() && manager.recordStore.listDrafts().length == 1;
            }
        });
        VideoRecord draft = manager.recordStore.listDrafts()[0];
        assertEquals(output, draft.getMp4Path());
        assertEquals(draft.getDuration() / 1000.0, seconds(output), 0.3);
    }

    @Test
    public void qqGetsTheVideosAddress() throws Exception {
        String path = storedVideo(8);
        // Installing a package under that name makes the share dialog list its channel second.
        shadowOf(game.getPackageManager()).installPackage(installed("com.tencent.mobileqq", "9.0.0"));
        final Result<?>[] outcome = new Result<?>[1];
        Dialog share = openShare(path, outcome);

        GridView channels = share.findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        // The second channel sends ACTION_SEND to that package's activity, with the video's
        // FileProvider URI as the stream.
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        Intent sent = startedBy(game);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", sent.getComponent().getClassName());
        assertEquals(FileProvider.getUriForFile(game, "cn.m4399.operate.operate.FileProvider", new File(path)),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share callback reports Result.SHARED once the intent is sent.
        assertEquals(Result.SHARED.getCode(), outcome[0].getCode());
    }

    @Test
    public void theGameCenterGetsThePublishPageOnlyForAVideoAsLongAsTheConfigAsks() throws Exception {
        shadowOf(game.getPackageManager()).installPackage(installed("com.m4399.gamecenter", "7.0.0"));
        // A resolve entry for the router action in that package, so the intent the SDK builds for
        // it resolves to an activity.
        ResolveInfo router = new ResolveInfo();
        router.activityInfo = new ActivityInfo();
        router.activityInfo.packageName = "com.m4399.gamecenter";
        router.activityInfo.name = "com.m4399.gamecenter.RouterActivity";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.m4399.gamecenter.action.ROUTER").setPackage("com.m4399.gamecenter"), router);
        // Robolectric's ActivityManager is made to report the game's activity as the top of the
        // running tasks.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName();
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // A 3 s video on the first channel is refused with a toast naming the 5 second minimum,
        // and no activity is started.
        Dialog tooShort = openShare(storedVideo(3), new Result<?>[1]);
        GridView channels = tooShort.findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("5秒"));
        assertNull(shadowOf(game).getNextStartedActivity());

        String path = storedVideo(8);
        Dialog share = openShare(path, new Result<?>[1]);
        channels = share.findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        Intent publish = startedBy(game);
        // The publish intent carries the route, the video's URI as a string, its length in whole
        // seconds (8) and its size in bytes.
        assertEquals("playervideo/publish", publish.getStringExtra("routerUrl"));
        assertEquals(String.valueOf(FileProvider.getUriForFile(game, "cn.m4399.operate.operate.FileProvider", new File(path))),
                publish.getStringExtra("video_path"));
        assertEquals(8, publish.getIntExtra("video_duration", 0));
        assertEquals(new File(path).length(), publish.getLongExtra("video_size", 0));
    }

    /** From the user center's button to a running recording: the menu, the consent, the service prepared, then resumed. */
    private RecordService startRecording(boolean highlight) throws Exception {
        // deliver() checks that the next service intent carries action 2 before passing it on;
        // state 3 is where both stop flows begin.
        RecordService service = prepareRecording(highlight);
        deliver(service, 2);
        assertEquals(3, manager.getState());
        return service;
    }

    /** The same up to the service prepared (state 2) and the game back in front. */
    private RecordService prepareRecording(boolean highlight) throws Exception {
        // Help dialog, then the menu; its edit entry starts highlight mode and its recording entry
        // a plain one.
        bridge.screenRecordAct();
        Dialog help = dialogWith("m4399_id_tv_positive", null);
        help.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        Dialog menu = dialogWith("m4399_record_id_entrance_edit", null);
        menu.findViewById(ResUtils.id(highlight ? "m4399_record_id_entrance_edit" : "m4399_record_id_entrance_recording")).performClick();

        // The menu click starts an OperateActivity host, which asks for consent after its intro
        // dialog.
        FragmentActivity host = page(game);
        Dialog intro = dialogWith("m4399_id_tv_positive", null);
        intro.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        // Consent is requested for a result and answered with RESULT_OK and the fake token.
        ShadowActivity.IntentForResult consent = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(consent);
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK, projectionToken());

        // The consent answer starts the prepare intent; settle() runs before buildService, since
        // create() idles the looper at once.
        Intent prepare = shadowOf(app).getNextStartedService();
        settle();
        // buildService only creates the service; onStartCommand is called by hand with start id 1.
        RecordService service = Robolectric.buildService(RecordService.class, prepare).create().get();
        service.onStartCommand(prepare, 0, 1);
        assertEquals(2, manager.getState());
        // The prepared service must be in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        settle();
        // Pausing and resuming the game brings it back to the front, as when the user returns from
        // the consent page.
        gameController.pause().resume();
        return service;
    }

    /** The editor opened on the video as the list opens it, its player prepared, the clip's start dragged to about 40 %. */
    private VideoEditSeekBarView trimmedEditor(String path) throws Exception {
        libraryDownloaded();
        // The player is told the file lasts 10000 ms with no prepare delay, so the bar's end
        // becomes 10000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        output = manager.recordStore.newVideoPath();
        // Opens the editor on the video with output as the clip's target, the same way the list
        // does.
        VideoPreview.open(game, path, output);
        editor = page(game);
        SurfaceView surface = editor.findViewById(ResUtils.id("m4399_ope_id_sv_video"));
        // Robolectric's fake surface never reports creation, so each callback is called by hand to
        // start the preview that sets the bar's range.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        final VideoEditSeekBarView bar = editor.findViewById(ResUtils.id("m4399_ope_id_sb_seek_bar"));
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getEnd() == 10000;
            }
        });
        // Drags from the left edge to 40 % of the bar's width, moving the start handle right.
        drag(bar, 0, bar.getWidth() * 0.4f);
        assertTrue(bar.getStart() > 0);
        return bar;
    }

    private static void drag(View view, float fromX, float toX) {
        // A down, move and up sequence at half height, 100 ms apart in event time, all sent
        // straight to the view.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static PackageInfo installed(String name, String version) {
        // Only names, version and applicationInfo are filled, enough for the shadow package
        // manager to list the package as installed.
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.versionName = version;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        return app;
    }

    /** The share dialog, opened for the video as the recording bar opens it; the outcome goes to the array. */
    private Dialog openShare(String path, final Result<?>[] outcome) throws Exception {
        // The dialog showing before is remembered, so dialogWith waits for a new share dialog
        // instead of returning the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        // checkVideoFile opens the share dialog for the path, and its callback stores the sharing
        // outcome into the caller's array.
        manager.checkVideoFile(game, path, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                outcome[0] = result;
            }
        });
        return dialogWith("m4399_ope_share_gv_channel", before);
    }

    /** The next activity the activity starts, once the looper got there. */
    private static Intent startedBy(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes the next started intent off the queue; the first non-null one is
                // kept.
                return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    /** Hands the service the next action the SDK sent it. */
    private void deliver(RecordService service, int action) throws Exception {
        // Waits for the next service intent, checks its action extra, then hands it over with the
        // action number reused as the start id.
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(app).getNextStartedService()) != null;
            }
        });
        assertEquals(action, next[0].getIntExtra("RecordService.KEY_ACTION", -1));
        service.onStartCommand(next[0], 0, action);
    }

    /** A finished recording of that many seconds, stored as the service stores it. */
    private String storedVideo(int seconds) throws Exception {
        // Path with true, where the recordings in startRecording use false.
        final String path = manager.recordStore.getOrCreateVideoPath(true);
        mp4(path, seconds);
        // The store's record for the path turns up on a later looper turn after generateThumbnail,
        // so the helper waits for it.
        manager.recordStore.generateThumbnail(path, 0);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.recordStore.findRecord(path) != null;
            }
        });
        return path;
    }

    /** The SDK's page that the activity started last, created and shown. */
    private static FragmentActivity page(Activity from) throws Exception {
        // Asserts that something was started, lets the float ball settle, then builds
        // OperateActivity from that intent whatever class it named.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        settle();
        return Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
    }

    /** The library that an earlier verified download left: the stand-in, at the loader's place for it, its md5 kept. */
    private void libraryDownloaded() throws Exception {
        String md5 = RecordEndpoints.md5(RecordEndpoints.LIBRARY);
        // The file name joins the ABI and the md5 under operate/ffmpeg in the files directory;
        // both preference entries point the loader at it.
        File so = new File(game.getFilesDir(), "operate/ffmpeg/ffmpeg_" + Build.CPU_ABI + "_" + md5 + ".so");
        // mkdirs returns false when the directory exists, so this helper can run only once per
        // test's files directory.
        assertTrue(so.getParentFile().mkdirs());
        Files.copy(RecordEndpoints.LIBRARY.toPath(), so.toPath());
        Preferences.putString("ffmpeg_so_path", so.getPath());
        Preferences.putString("ffmpeg_so_md5", md5);
    }

    /** The length of a video, read back with ffprobe. */
    static double seconds(String path) throws Exception {
        // ffprobe prints only the container duration as a bare CSV value; stderr is merged, so an
        // error message becomes the assertion text.
        Process ffprobe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).redirectErrorStream(true).start();
        // The \A delimiter reads the whole output as one token; next() throws if ffprobe printed
        // nothing.
        String out = new Scanner(ffprobe.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
        assertEquals(out, 0, ffprobe.waitFor());
        return Double.parseDouble(out);
    }

    /** Writes a real mp4 of that many seconds, as the recorder would have, and lends Robolectric's retriever its length. */
    static void mp4(String path, int seconds) throws Exception {
        // A 64x64 test pattern at 5 fps for the given length, in MPEG-4 with a keyframe every 5
        // frames, once a second; output is discarded.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-nostdin", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=64x64:rate=5",
                "-c:v", "mpeg4", "-g", "5", path).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/dev/null"))).start();
        assertEquals(0, ffmpeg.waitFor());
        // The length in milliseconds, for example 8 s as "8000", and a blank frame at time 0, so
        // the duration read and the thumbnail work under Robolectric.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
    }

    /** Runs the main looper frame by frame until the condition holds; fails after about 20 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of up to 50 tasks, a 16 ms clock step and a 5 ms real sleep: about 16 s of
        // simulated time and at least 5 s of real time before timing out.
        for (int i = 0; i < 1000; i++) {
            // the due tasks one at a time (the float ball's scroller re-posts itself at once), then a frame on
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // The cap of 50 stops a task that re-posts itself from keeping the loop in one round
            // forever.
            for (int task = 0; task < 50 && !main.isIdle(); task++) {
                main.runOneTask();
            }
            if (condition.call()) {
                return;
            }
            // Advancing the clock makes delayed tasks due; the real sleep gives background threads
            // time to post their results.
            ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /** Runs five seconds of frames, so the float ball's moves are over before a controller idles the looper at once. */
    static void settle() throws Exception {
        // 5000 ms of uptime at 16 ms a round takes about 313 rounds of until().
        final long end = SystemClock.uptimeMillis() + 5000;
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SystemClock.uptimeMillis() >= end;
            }
        });
    }

    /** The dialog showing with that view, other than the one given, once the looper got there. */
    static Dialog dialogWith(final String viewId, final Dialog other) throws Exception {
        // The latest dialog must be a new one, still showing, and contain the view; the same
        // latest dialog is returned once that holds.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog != other && dialog.isShowing()
                        && dialog.findViewById(ResUtils.id(viewId)) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The consent's answer: a projection token, as the system's consent page hands it back. */
    private static Intent projectionToken() {
        final Binder binder = new Binder();
        // A dynamic proxy: asBinder gives the binder, applyVirtualDisplayFlags passes its flags
        // through, other boolean methods give true, int methods 0, and anything else null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        if (method.getName().equals("asBinder")) {
                            return binder;
                        } else if (method.getName().equals("applyVirtualDisplayFlags")) {
                            return args[0];
                        } else if (type == boolean.class) {
                            return true;
                        } else if (type == int.class) {
                            return 0;
                        }
                        return null;
                    }
                });
        // With the interface attached, queryLocalInterface on the binder returns the proxy, so the
        // in-process lookup recovers it without any real IPC.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // Put under the extra key the platform's projection manager reads from the consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** A device's H.264 encoder, for the recorder's size. */
    private static MediaCodecInfo avcEncoder() {
        // Sizes 16 to 1920 in 2-pixel steps, 1 to 60 fps, High profile at level 5.1, with surface
        // input; setUp registers it with ShadowMediaCodecList.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setString("size-range", "16x16-1920x1920");
        format.setString("alignment", "2x2");
        format.setString("frame-rate-range", "1-60");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        return MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    /** Robolectric gives each test a new app, but the SDK's singletons outlive it: the state a new process has. */
    private static <T> void newProcess(Class<T> singleton) throws Exception {
        // Copies every instance field of a freshly constructed object into the existing singleton,
        // so holders of the instance keep the same object but see new-process state; static fields
        // are left untouched.
        Constructor<T> create = singleton.getDeclaredConstructor();
        create.setAccessible(true);
        T fresh = create.newInstance();
        T instance = (T) singleton.getMethod("getInstance").invoke(null);
        for (Field field : singleton.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(instance, field.get(fresh));
            }
        }
    }
}
