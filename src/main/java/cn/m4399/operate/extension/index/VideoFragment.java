/*
 * Plays the video URL from the fragment arguments in a VideoDialog inside the host activity.
 * Dismissing the dialog finishes the activity and broadcasts the recover-video-state action, which
 * UserCenterDialog2 listens for to resync its inline video. Playback pauses and resumes with the
 * fragment's onPause and onResume.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.m4399.operate.component.VideoDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsFragment;

/**
 * 全屏视频播放.
 */
public class VideoFragment extends AbsFragment {

    private String videoUrl;
    private VideoDialog dialog;

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean isStateValid() {
        // Without arguments the state is invalid. A missing VIDEO_URL becomes an empty string and
        // is still accepted.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        }
        videoUrl = bundle.getString("VIDEO_URL", "");
        return true;
    }

    @Override
    protected void initView() {
        final Context context = getContext();
        if (context != null) {
            dialog = new VideoDialog(context, videoUrl) {
                @Override
                public void dismiss() {
                    super.dismiss();

                    // The host activity is finished before the broadcast is sent, so the inline
                    // video resyncs as the fullscreen page closes.
                    VideoFragment.this.finishActivity();

                    // 发送恢复视频播放状态的广播
                    Intent intent = new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            };
        }
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers onPause and onResume calls that arrive before initView has created
        // the dialog.
        if (dialog != null) {
            dialog.pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (dialog != null) {
            dialog.resumePlayback();
        }
    }
}
