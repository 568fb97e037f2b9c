/*
 * Shows a grid of video records supplied by a subclass and lets the user select and delete them.
 * loadVideos fills the videos list and a parallel checkStates list with only records whose file
 * exists, and later removals and insertions are made on both lists together so index p refers to
 * the same video in each. The adapter draws each check box from checkStates and writes changes
 * back, adjusting the static selectedCount that drives the delete button and the select-all box.
 * On resume after the first, refreshList re-checks the list after a delay, dropping records whose
 * file vanished or whose type no longer matches getVideoType, and refreshTotalCount prepends
 * records newly present in the store.
 */
package cn.m4399.operate.k5.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.BaseItemHolder;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.VideoPreview;
import cn.m4399.operate.component.BaseFragment;
import cn.m4399.operate.k5.db.VideoRecord;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is used to display all published and unpublished videos.
 * It can be reused to implement related features.
 *
 */
abstract class BaseVideoFragment extends BaseFragment {
    /**
     * Store the video's thumbnails which were loaded into memory recently.
     * The thumbnail path is used for key, and the bitmap thumbnail is used for value.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    /**
     * Options used to decode the thumbnails.
     */
    static BitmapFactory.Options decodeOptions;
    /**
     * Number of videos whose files exist
     */
    static int totalCount;
    /**
     * Static, so it is shared by every instance; it counts checked entries and is reset to 0 by
     * loadVideos and after a confirmed delete.
     */
    private static int selectedCount;
    /**
     * Adapter positions index into this list, and checkStates holds the check state of the same
     * position.
     */
    List<VideoRecord> videos = new ArrayList<>();
    /**
     * One flag per entry of videos, in the same order; getView grows it by one if a position has
     * no flag yet.
     */
    private List<Boolean> checkStates = new ArrayList<>();
    ItemAdapter<VideoRecord> adapter;
    private GridView gridView;
    private TextView deleteButton;
    private CheckBox selectAllBox;
    /**
     * Set in initViews so the first onResume does not refresh a list that was just loaded; cleared
     * at the end of every onResume.
     */
    private boolean skipRefresh;

    /**
     * True while item check boxes are visible; item clicks then toggle selection instead of
     * opening a preview.
     */
    boolean editMode;

    /**
     * Shows the green button with the count when anything is selected and the grey plain button
     * otherwise, then keeps the select-all box in step with the count.
     */
    private void updateDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(ResUtils.format(ResUtils.stringId("m4399_record_video_delete_count"),
                    selectedCount));
            deleteButton.setBackgroundResource(ResUtils.drawableId("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResUtils.stringId("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResUtils.drawableId("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        // (select_all checked)
        if (selectedCount > 0 && selectedCount == videos.size()
                && !selectAllBox.isChecked()) {
            // Checks select-all only when every listed video is selected, for example 3 of 3.
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 || selectedCount != videos.size()
                && selectAllBox.isChecked()) {
            // Since && binds tighter than ||, this unchecks the box when nothing is selected, or
            // when the count differs from the list size while the box is checked; for example 2 of
            // 3 selected with the box checked unchecks it.
            selectAllBox.setChecked(false);
        }
    }

    /*
        Set BaseVideoFragment.thumbnailCache
        A quarter of the maximum memory is used for the cache
     */
    static void initThumbnailCache() {
        // Heap limit in kilobytes; for a 256 MB heap this is 262144, giving a cache of 65536 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        thumbnailCache = new LruCache<String, Bitmap>(maxMemory / 4) {
            // Override LruCache's sizeOf method, to tell it the memory size used
            @Override
            protected int sizeOf(String key, Bitmap value) {
                int bytesPerLine = value.getRowBytes();
                int height = value.getHeight();
                // Size in kilobytes to match the cache limit; for example a bitmap with 4320 bytes
                // per row and 1920 rows counts as 4320 × 1920 / 1024 = 8100 KB.
                return bytesPerLine * height / 1024;
            }
        };
    }

    /**
     * Replaces both lists with fresh ones built from getVideos, keeping only records whose file
     * exists, then recreates the thumbnail cache and decode options and leaves edit mode off.
     */
    private void loadVideos() {
        videos = new ArrayList<>();
        checkStates = new ArrayList<>();
        selectedCount = 0;

        for (VideoRecord v : getVideos()) {
            if (getVideoContainer().recordStore.fileExists(v)) {
                videos.add(v);
                checkStates.add(false);
            }
        }
        initThumbnailCache();
        decodeOptions = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, one sixteenth of the
        // pixels.
        decodeOptions.inSampleSize = 4;//spare memory
        editMode = false;
    }

    /**
     * Walks both lists in step and removes through each Iterator, which avoids a
     * ConcurrentModificationException and keeps the pairs aligned; a checked entry that is removed
     * also lowers selectedCount. Records whose file is gone are deleted from the store as well,
     * while records whose type changed are only dropped from this list.
     */
    private void refreshList() {
        /*
            Check videos invalid
         */
        Iterator<Boolean> stateIt = checkStates.iterator();
        Iterator<VideoRecord> videoIt = videos.iterator();
        while (stateIt.hasNext() && videoIt.hasNext()) {
            boolean checked = stateIt.next();
            VideoRecord v = videoIt.next();

            if (!getVideoContainer().recordStore.fileExists(v)) {
                if (checked) {
                    selectedCount--;
                }
                stateIt.remove();
                getVideoContainer().recordStore.deleteRecord(v, true);
                videoIt.remove();
            } else if (getVideoContainer().recordStore.findRecord(v.getMp4Path()).getType() != getVideoType()) {
                // Records whose type changed are removed through both iterators, so each state
                // stays paired with its video.
                if (checked) {
                    selectedCount--;
                }
                stateIt.remove();
                videoIt.remove();
            }
        }
        // With an empty list the edit bar is hidden instead of updating a delete button for
        // nothing.
        if (videos.size() == 0) {
            setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }
        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);
        updateNavButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));

        // Runs after the removals, so any store record with a file that is not listed is added
        // back at the front before the adapter is notified.
        refreshTotalCount();

        adapter.notifyDataSetChanged();
    }

    /**
     * Reserves 48dp below the grid while in edit mode, when setEditMode shows the edit bar, and
     * removes the margin otherwise.
     */
    private void adjustGridMargin() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        params.setMargins(params.leftMargin,
                params.topMargin,
                params.rightMargin,
                ResUtils.dpToPx(editMode ? 48f : 0f));
        gridView.setLayoutParams(params);
    }

    /**
     * Cancel only dismisses; confirm removes every checked pair from both lists, deletes each such
     * record from the store, leaves edit mode and refreshes the nav button, count, empty view and
     * grid.
     */
    private void confirmDelete(final ItemAdapter<VideoRecord> adapter) {
        new ConfirmDialog(getActivity(), new AbsDialog.Builder()
                .setTitleRes(ResUtils.stringId("m4399_record_video_is_delete_title"))
                .setNegativeButtonRes(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButtonRes(ResUtils.stringId("m4399_record_video_delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Iterator<Boolean> stateIt = checkStates.iterator();
                        Iterator<VideoRecord> videoIt = videos.iterator();
                        while (stateIt.hasNext() && videoIt.hasNext()) {
                            boolean checked = stateIt.next();
                            VideoRecord v = videoIt.next();

                            if (checked) {
                                stateIt.remove();
                                /*
                                    Delete video record associated
                                 */
                                getVideoContainer().recordStore.deleteRecord(v, true);
                                videoIt.remove();
                            }
                        }
                        // All checked entries were removed, so nothing remains selected.
                        selectedCount = 0;
                        // setEditMode toggles from the check box visibility: boxes are visible
                        // here, so edit mode turns off, and with no item views left it also ends
                        // off; passing false skips its early return for an empty list.
                        setEditMode(false);
                        updateNavButton(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
                        refreshTotalCount();
                        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos
                                .size() == 0);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }), ResUtils.stringId("m4399_record_video_is_delete_content")).show();
    }

    /**
     * Counts store records whose file exists into the static totalCount, which DraftViewHolder
     * uses to find the last item.
     */
    void refreshTotalCount() {
        totalCount = 0;
        for (VideoRecord v : getVideos()) {
            if (getVideoContainer().recordStore.fileExists(v)) {
                totalCount += 1;
            }
        }
        // If the store has more records with files than the list holds, the records missing from
        // the list, which come first in the descending query, are prepended with unchecked states.
        if (totalCount > videos.size()) {
            // Example: the store yields A, B, C and the list holds B, C, so A is inserted at 0;
            // insertAt advances after each insert so several new records keep the store's order.
            int insertAt = 0;
            for (VideoRecord v : getVideos()) {
                if (getVideoContainer().recordStore.fileExists(v) && !isListed(v)) {
                    videos.add(insertAt, v);
                    checkStates.add(insertAt, false);
                    insertAt++;
                }
            }
        }
    }

    /**
     * Matches by mp4 path, so a different record object for the same file counts as listed.
     */
    private boolean isListed(VideoRecord record) {
        for (VideoRecord v : videos) {
            if (v.getMp4Path().equals(record.getMp4Path())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The subclass's record source; loadVideos and refreshTotalCount read it, and refreshList
     * keeps only records whose stored type equals getVideoType.
     */
    public abstract VideoRecord[] getVideos();
    public abstract int getItemLayout();
    public abstract Class<? extends BaseItemHolder<VideoRecord>> getViewHolderClass();
    public abstract int getVideoType();

    RecordManager getVideoContainer() {
        return RecordManager.getInstance();
    }

    @Override
    protected void initViews() {
        setOrientation(1);
        DeviceUtil.setupWindow(getActivity());

        // Set true to skip the onResume method, for we will handle videos in initViews()
        skipRefresh = true;
        // Must run before the adapter is built, because the adapter is given the videos list
        // created here.
        loadVideos();
        // Set GridView
        gridView = findView(ResUtils.id("m4399_record_video_grid_videos"));
        adapter = new ItemAdapter<VideoRecord>(gridView, videos,
                getViewHolderClass(), getItemLayout()) {
            @Override
            public View getView(final int p, View convertView, ViewGroup parent) {
                View ret = super.getView(p, convertView, parent);
                // Set checkBox visibility
                CheckBox checkBox = ret.findViewById(ResUtils.id("m4399_record_video_indicator"));
                checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // Cleared before setChecked so restoring a recycled view's state does not fire the
                // previous listener and change selectedCount.
                checkBox.setOnCheckedChangeListener(null);
                // Grows checkStates if the list ever holds a video without a matching state.
                if (p == checkStates.size()) {
                    checkStates.add(false);
                }
                checkBox.setChecked(checkStates.get(p));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Uses the position captured for this view, so a recycled view's new
                        // listener writes to its new position.
                        checkStates.set(p, isChecked);
                        if (isChecked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateDeleteButton();
                    }
                });
                return ret;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Per listener: a tap within 1000 ms of the previous tap opens no preview, and every
            // tap resets the time, so rapid taps keep being ignored.
            private long lastClick;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                if (editMode) {
                    CheckBox checkBox = view.findViewById(ResUtils.id("m4399_record_video_indicator"));
                    // Toggling the box fires its listener, which updates checkStates,
                    // selectedCount and the delete button.
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    if (ActivityUtils.isAlive(getActivity())) {
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastClick > 1000) {
                            // Play the selected video
                            VideoPreview.open(getActivity(),
                                    videos.get(position).getMp4Path(),
                                    getVideoContainer().recordStore.newVideoPath());
                        }
                        lastClick = now;
                    }
                }
            }
        });

        deleteButton = findView(ResUtils.id("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button does nothing until at least one video is selected.
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });

        selectAllBox = findView(ResUtils.id("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox checkBox;
            boolean checked;

            @Override
            public void onClick(View view) {
                // The box has already toggled when onClick runs, so this is the new state.
                checked = selectAllBox.isChecked();

                // Get all the views in gridView
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    // Only item views currently attached are reached; setting each box fires its
                    // listener, whose count changes are then overwritten just below.
                    checkBox = gridView.getChildAt(i).findViewById(ResUtils
                            .id("m4399_record_video_indicator"));
                    checkBox.setChecked(checked);
                }
                // Sets the count directly, all entries or none, after the listeners have run.
                selectedCount = checked ? checkStates.size() : 0;
                updateDeleteButton();
                //update adapter view's checkbox
                for (int i = 0; i < checkStates.size(); i++) {
                    // Also covers rows without a view, so scrolled-in items draw with the new
                    // state.
                    checkStates.set(i, checked);
                }
            }
        });

        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);
    }

    @Override
    public void onDestroy() {
        // The cache is static and shared; VideoViewHolder rebuilds it if a bind happens after
        // this.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!skipRefresh) {
            // Refresh the list after a short delay.
            getVideoContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            }, 800);
        }
        skipRefresh = false;
    }

    /**
     * Toggles rather than sets: edit mode becomes true when the first check box in the grid is
     * hidden and false when it is visible or none exists. Returns early only for an empty list
     * with hide true; with hide true and edit mode turning on, visible boxes are unchecked.
     */
    void setEditMode(boolean hide) {
        if (videos.size() <= 0 && hide) {
            return;
        }
        editMode = (gridView.findViewById(ResUtils.id("m4399_record_video_indicator")) != null) ? (gridView
                .findViewById(ResUtils.id("m4399_record_video_indicator")).getVisibility() == View
                .GONE) : false;
        setViewText(ResUtils.id("m4399_record_id_nav_tv_edit"),
                ResUtils.getString(ResUtils.stringId(editMode ? "m4399_action_cancel"
                        : "m4399_record_video_edit")));
        // Set other videos checkboxes.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox checkBox = gridView.getChildAt(i).findViewById(ResUtils
                    .id("m4399_record_video_indicator"));
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode && hide) {
                checkBox.setChecked(false);
            }
        }
        setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), editMode);
        // An empty list never shows the edit bar, even when edit mode was just turned on.
        if (videos.size() == 0) {
            setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), false);
        }
        adjustGridMargin();
        updateDeleteButton();
    }

    /**
     * A count of 0 disables the button and greys it; for the edit button the label reads cancel
     * only while it is enabled and edit mode is on.
     */
    void updateNavButton(int count, int id) {
        TextView button = findView(id);
        boolean disabled = count == 0;
        button.setClickable(!disabled);
        button.setTextColor(ResUtils.getColor(ResUtils.colorId(disabled ? "m4399_ope_color_bbbbbb"
                : "m4399_ope_color_333333")));
        button.setBackground(disabled ? null : ResUtils.getDrawable(ResUtils
                .drawableId("m4399_ope_support_ripple_border_radius_grey")));
        if (id == ResUtils.id("m4399_record_id_nav_tv_edit")) {
            button.setText((ResUtils.getString(ResUtils.stringId(disabled || !editMode ? "m4399_record_video_edit"
                    : "m4399_action_cancel"))));
        }
    }
}
