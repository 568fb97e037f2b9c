/*
 * Lists draft recordings, the store's draft records whose file exists, using DraftViewHolder to
 * add an edit time and a divider per row. The navigation bar's edit item toggles edit mode through
 * setEditMode(true) and back calls goBack. After the base views are built, the edit button is
 * enabled only when there are drafts and totalCount is recounted from the draft list.
 */
package cn.m4399.operate.k5.ui;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.k5.db.VideoRecord;
import cn.m4399.operate.util.DateUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.video.record.container.RecordManager;

public class DraftsFragment extends BaseVideoFragment {

    @Override
    public Class<? extends BaseItemHolder<VideoRecord>> getViewHolderClass() {
        return DraftViewHolder.class;
    }

    @Override
    public int getItemLayout() {
        return ResUtils.layoutId("m4399_record_list_drafts_item");
    }

    @Override
    public int getVideoType() {
        // refreshList drops any listed record whose stored type is no longer 1.
        return 1;
    }

    @Override
    public VideoRecord[] getVideos() {
        return RecordManager.getInstance().recordStore.listDrafts();
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layoutId("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();
        /** Format the navigation bar: (<)Video Drafts(Edit) */
        new NavigationBar(rootView).setTitle(ResUtils.stringId("m4399_record_my_video_drafts"))
                .addRightItems(ResUtils.layoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.Item(ResUtils.id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setEditMode(true);
                            }
                        })).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        /*
            When there are no videos, disable the edit button
         */
        updateNavButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
        // Recounts from this fragment's draft list so the shared static totalCount matches the
        // rows the dividers are checked against.
        refreshTotalCount();
    }

    /**
     * Adds the record's createdAt as an edit time and a divider below each row except the last.
     */
    private static class DraftViewHolder extends VideoViewHolder {

        TextView editTimeView;
        View dividerView;

        @Override
        protected void bindViews(View view) {
            super.bindViews(view);
            editTimeView = view.findViewById(ResUtils.id("m4399_record_drafts_item_edit_time"));
            dividerView = view.findViewById(ResUtils.id("m4399_id_divider"));
        }

        @Override
        protected void bind(int position, VideoRecord model) {
            super.bind(position, model);
            editTimeView.setText(DateUtils.format(model.getCreatedAt(),
                    "yyyy-MM-dd HH:mm:ss"));
            // Example: with five draft files totalCount is 5, so only position 4 hides its
            // divider.
            dividerView.setVisibility(position == totalCount - 1 ? View.GONE : View.VISIBLE);
        }
    }
}
