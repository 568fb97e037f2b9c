/*
 * Binds one grid cell: the thumbnail comes from the static cache in BaseVideoFragment or is
 * decoded from its file on a miss and then cached, and the duration is formatted by the record
 * store. The cache is rebuilt here if a fragment's onDestroy has cleared it.
 */
package cn.m4399.operate.k5.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.k5.db.VideoRecord;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.video.record.container.RecordManager;

class VideoViewHolder extends BaseItemHolder<VideoRecord> {

    private ImageView thumbnail;
    private TextView durationView;

    @Override
    protected void bindViews(View view) {
        thumbnail = view.findViewById(ResUtils.id("m4399_record_video_thumbnail"));
        durationView = view.findViewById(ResUtils.id("m4399_record_video_item_duration"));
    }

    @Override
    protected void bind(int pos, VideoRecord model) {
        if (BaseVideoFragment.thumbnailCache == null) {
            BaseVideoFragment.initThumbnailCache();
        }
        // Decode the thumbnail unless it is already cached
        Bitmap bitmap;
        // A miss decodes with the shared options, which loadVideos sets to quarter size.
        if (BaseVideoFragment.thumbnailCache.get(model.getThumbnailPath()) == null) {
            bitmap = BitmapFactory.decodeFile(model.getThumbnailPath(),
                    BaseVideoFragment.decodeOptions);
        } else {
            bitmap = BaseVideoFragment.thumbnailCache.get(model.getThumbnailPath());
        }
        // A failed decode returns null, so nothing is cached and the image view is left unchanged.
        if (bitmap != null) {
            BaseVideoFragment.thumbnailCache.put(model.getThumbnailPath(), bitmap);
            thumbnail.setImageBitmap(bitmap);
        }
        durationView.setText(RecordManager.getInstance().recordStore.formatDuration(model
                .getDuration()));
    }
}
