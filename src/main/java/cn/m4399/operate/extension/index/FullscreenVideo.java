/*
 * Hosts a web page's fullscreen video view inside a separate OperateActivity. show2 stores the
 * bridge, view and callback in the static holder and starts VideoHostFragment. The fragment's
 * constructor publishes itself in the static fragment field, initView puts the stored view into a
 * FullscreenDialog, and onDestroy clears both statics. Back presses and close requests only report
 * Result.OK through the callback; dismiss2 tears down the player and the activity.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsFragment;

public class FullscreenVideo {

    /**
     * 全屏播放所需的网页桥接、视频视图和回调
     */
    @SuppressLint("StaticFieldLeak")
    private static VideoHolder holder;

    @SuppressLint("StaticFieldLeak")
    private static VideoHostFragment fragment;

    public static void show2(Activity owner, WebViewLifecycleCallbacks videoBridge, View video,
                             Callback<Void> callback) {
        // While a host fragment exists, further calls are ignored, so at most one video is hosted
        // at a time until onDestroy clears the field.
        if (fragment != null) {
            return;
        }
        // The holder must be set before the activity starts, because the fragment reads it in
        // onCreate and in initView.
        holder = new VideoHolder(videoBridge, video, callback);

        AbsActivity.builder(owner, OperateActivity.class)
                .fragment(VideoHostFragment.class)
                .start();
    }

    public static void dismiss2() {
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Carries the bridge, view and callback to the fragment through a static field rather than
     * fragment arguments.
     */
    private static class VideoHolder {

        final WebViewLifecycleCallbacks owner;
        final View view;
        final Callback<Void> callback;

        public VideoHolder(WebViewLifecycleCallbacks owner, View view, Callback<Void> callback) {
            this.owner = owner;
            this.view = view;
            this.callback = callback;
        }
    }

    public static class VideoHostFragment extends AbsFragment {

        private FullscreenDialog player;

        public VideoHostFragment() {
            super();
            // Publishing the instance here lets dismiss2 and the re-entry check in show2 reach it.
            fragment = this;
        }

        @Override
        public void dismiss() {
            // The player is nulled after it is dismissed, so a repeated dismiss only finishes the
            // activity.
            if (player != null) {
                player.dismiss();
                player = null;
            }

            finishActivity();
        }

        @Override
        protected int getLayoutRes() {
            return ResUtils.getLayoutId("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        protected void initView() {
            showPlayer();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (holder != null) {
                // Tracking the host activity on the bridge pairs with untrackActivity in
                // onDestroy.
                holder.owner.trackActivity(getHostActivity());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (holder != null) {
                holder.owner.untrackActivity(getHostActivity());
            }
            // Both statics are cleared so that a later show2 can start a new host.
            holder = null;
            fragment = null;
        }

        @Override
        public boolean handleBackPress() {
            // Back is always consumed here. Leaving fullscreen is left to whatever the callback
            // does, such as calling dismiss2.
            if (holder != null) {
                holder.callback.onResult(Result.OK);
            }
            return true;
        }

        public void showPlayer() {
            final Activity owner = getHostActivity();
            player = new FullscreenDialog(owner) {
                @Override
                protected void populate(FrameLayout content) {
                    if (holder != null) {
                        // The page's own view object becomes the dialog content. If the holder has
                        // already been cleared, the dialog stays empty.
                        content.addView(holder.view);
                    }
                }

                @Override
                protected void onCloseRequested() {
                    if (holder != null) {
                        holder.callback.onResult(Result.OK);
                    }
                }
            };
            player.show();
        }
    }
}
