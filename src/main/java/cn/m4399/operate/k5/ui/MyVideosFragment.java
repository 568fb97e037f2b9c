/*
 * Lists published recordings, the store's published records whose file exists, with an edit toggle
 * and a drafts entry in the navigation bar. updateDraftsEntry shows or hides the drafts entry and
 * enables it when a draft file exists; it runs whenever the adapter reports changed data and 800
 * ms after each resume. Back restores the orientation from the app config and closes the fragment.
 */
package cn.m4399.operate.k5.ui;

import android.database.DataSetObserver;
import android.view.View;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.k5.db.VideoRecord;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.NavigationBar;
import cn.m4399.operate.video.record.container.RecordManager;

public class MyVideosFragment extends BaseVideoFragment {

    @Override
    public Class<? extends BaseItemHolder<VideoRecord>> getViewHolderClass() {
        return VideoViewHolder.class;
    }

    @Override
    public int getItemLayout() {
        return ResUtils.layoutId("m4399_record_list_my_video_item");
    }

    @Override
    public int getVideoType() {
        // refreshList drops any listed record whose stored type is no longer 0, the type
        // resetByMp4 writes.
        return 0;
    }

    @Override
    public VideoRecord[] getVideos() {
        return RecordManager.getInstance().recordStore.listPublished();
    }

    /**
     * The drafts entry is visible outside edit mode or when the list is empty, and enabled only
     * when some draft has an existing file.
     */
    public void updateDraftsEntry() {
        setViewVisible(ResUtils.id("m4399_record_id_nav_tv_drafts"), !editMode
                || videos.size() == 0);

        // Enable the drafts button only if some draft file exists
        int draftCount = 0;
        for (VideoRecord v : getVideoContainer().recordStore.listDrafts()) {
            if (getVideoContainer().recordStore.fileExists(v)) {
                // One existing file is enough, so the loop stops there and the count is used only
                // as 0 or 1 by updateNavButton.
                draftCount = 1;
                break;
            }
        }
        updateNavButton(draftCount, ResUtils.id("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.layoutId("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();

        /*
            Format the navigation bar: (<)My Video(Edit)(Drafts)
         */
        new NavigationBar(rootView).setTitle(ResUtils.stringId("m4399_record_menu_my_video"))
                .addRightItems(ResUtils.layoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.Item(ResUtils.id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setEditMode(true);
                                // Read after setEditMode toggled editMode, so the drafts entry
                                // hides while editing and returns when editing ends.
                                setViewVisible(ResUtils.id("m4399_record_id_nav_tv_drafts"), !editMode);
                            }
                        }), new NavigationBar.Item(ResUtils.id("m4399_record_id_nav_tv_drafts"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragment(new DraftsFragment(), true);
                    }
                })).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVideosFragment.this.onBackPressed();
            }
        });

        // Fires on each notifyDataSetChanged, such as after a delete or a refresh, so the drafts
        // entry follows list changes.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateDraftsEntry();
            }
        });
        /*
            When there are no videos, disable the edit button
         */
        updateNavButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queued after the base onResume, which may queue its own 800 ms refresh.
        getVideoContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDraftsEntry();
            }
        }, 800);
    }

    @Override
    public boolean onBackPressed() {
        setOrientation(AppConfigHolder.getInstance().getConfig().getOrientation());
        close();
        return true;
    }
}
