/*
 * Draws a trim bar for video editing and turns touches into clamped millisecond values. setRange
 * sets min, max and step and resets the handles. setPath fills the background with frames read on
 * a thread pool, and the player's own position comes in through setProgress. toX and toValue map
 * between values and the track inside the two handle-width margins. snap rounds handle values to
 * whole steps, and moveTo moves whichever of start handle, end handle or position ACTION_DOWN
 * picked. Every change redraws and reports the moved value; only setProgress reports fromUser
 * false.
 */
package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

import java.io.IOException;

/**
 * The trim bar of the video editor: frames of the video side by side, two handles that mark where
 * the clip starts and ends, and a line at the position playing. Values are milliseconds in the
 * range given by {@link #setRange}; the handles move by whole steps and stay at least one step
 * apart, and the position stays between them. The player drags the handles or the position; each
 * change goes to the {@link OnChangedListener}.
 */
public class VideoEditSeekBarView extends View {
    /**
     * Frames are taken at equal shares of the duration: frame i at duration × i / 8, so the last
     * is at 7/8 and none at the very end.
     */
    private static final int FRAME_COUNT = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Rect frameRect = new Rect();
    /**
     * Written only by onPostExecute on the main thread; a null slot leaves the plain track showing
     * there.
     */
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    /**
     * Handles are drawn outside the track, so trackLeft and trackRight keep one handle width on
     * each side, and a handle at min or max stays inside the view.
     */
    private final int handleWidth;
    /**
     * How far from a handle's centre, in pixels, a down event still grabs that handle.
     */
    private final int touchSlop;
    private final int trackColor;
    private final int dimColor;
    private final int handleColor;
    private final int positionColor;

    private int min;
    private int max;
    /**
     * Starts at 1, and setRange keeps it positive, so snap never divides by zero.
     */
    private int step = 1;
    /**
     * Dragging keeps min ≤ start ≤ end − step and start + step ≤ end ≤ max, as far as the range
     * allows. setProgress and moveTo keep current between start and end.
     */
    private int start;
    private int end;
    private int current;

    /**
     * 1 the start handle, 2 the end handle, 3 the position; 0 nothing.
     */
    private int dragging;
    private OnChangedListener listener;

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dp sizes are turned into pixels once, with the display metrics at construction.
        handleWidth = ResUtils.dp(12);
        touchSlop = ResUtils.dp(24);
        trackColor = ResUtils.color("m4399_ope_video_edit_track");
        dimColor = ResUtils.color("m4399_ope_video_edit_dim");
        handleColor = ResUtils.color("m4399_ope_video_edit_handle");
        positionColor = ResUtils.color("m4399_ope_video_edit_position");
    }

    public interface OnChangedListener {
        /**
         * @param value    the new value of what moved: a handle or the position
         * @param fromUser true when the player moved it
         */
        void onChanged(int value, boolean fromUser);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows frames of that video along the bar; they are read off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void setPath(final String path) {
        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... voids) {
                Bitmap[] read = new Bitmap[FRAME_COUNT];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // The duration metadata is in milliseconds as text, and multiplying by 1000
                    // gives the microseconds getFrameAtTime takes. For example, 12 000 ms becomes
                    // 12 000 000 µs, and frame 3 is at 4 500 000 µs. Missing metadata makes
                    // parseLong throw, which the catch below handles, and every frame stays null.
                    long durationUs = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    for (int i = 0; i < FRAME_COUNT; i++) {
                        // OPTION_CLOSEST_SYNC takes the nearest key frame, which is quicker than
                        // an exact frame but may lie slightly off the asked time. A null return
                        // leaves that slot plain.
                        read[i] = retriever.getFrameAtTime(durationUs * i / FRAME_COUNT,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                } catch (Exception e) {
                    // Any failure, a bad path included, keeps the frames read so far; the rest
                    // stay null.
                    Logger.warn("no frames of %s: %s", path, e.getMessage());
                } finally {
                    try {
                        // Runs in every case so the retriever's resources are freed; a failure
                        // here is only logged.
                        retriever.release();
                    } catch (IOException e) {
                        Logger.warn("release failed: %s", e.getMessage());
                    }
                }
                return read;
            }

            @Override
            protected void onPostExecute(Bitmap[] read) {
                // Copied on the main thread, so onDraw never sees the worker filling the array.
                // All eight slots are overwritten, nulls included, and if setPath runs twice, the
                // task that finishes last decides the frames.
                System.arraycopy(read, 0, frames, 0, FRAME_COUNT);
                invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the range; the handles go to its ends and the position to its start. Setting the same
     * range again (the player was prepared again) keeps the handles where they are.
     */
    public void setRange(int min, int max, int step) {
        // A new view starts at 0, 0 and 1, so setRange(0, 0, 1) on it changes nothing. The raw
        // step is compared with the stored one, so repeating a call with a step of 0 or less still
        // resets, because the stored step became 1.
        if (min == this.min && max == this.max && step == this.step) {
            return;
        }
        this.min = min;
        this.max = max;
        this.step = step > 0 ? step : 1;
        start = min;
        end = max;
        current = min;
        invalidate();
    }

    /**
     * Moves the position line; it stays between the handles.
     */
    public void setProgress(int progress) {
        // Clamped to the handles, not to min and max: with handles at 2000 and 8000, progress 9000
        // becomes 8000. The listener hears fromUser false even when the value did not change.
        current = Math.max(start, Math.min(end, progress));
        invalidate();
        if (listener != null) {
            listener.onChanged(current, false);
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getCurrent() {
        return current;
    }

    public boolean isStartChanged() {
        return start != min;
    }

    public boolean isEndChanged() {
        return end != max;
    }

    private float trackLeft() {
        return getPaddingLeft() + handleWidth;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - handleWidth;
    }

    /**
     * With min 0, max 10000 and a track from 30 to 330 px, value 2500 maps to 30 + 300 × 0.25 =
     * 105. An empty or inverted range puts everything at trackLeft.
     */
    private float toX(int value) {
        if (max <= min) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * (value - min) / (float) (max - min);
    }

    /**
     * The reverse of toX, clamped to the track: x 105 gives 2500, and any x past the right edge
     * gives max. The result is not snapped. Width is 0 or less before layout, which gives min.
     */
    private int toValue(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) {
            return min;
        }
        float part = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return min + Math.round(part * (max - min));
    }

    /**
     * Rounds the distance from min to the nearest whole step, counted from min. With min 0 and
     * step 500, 1240 gives 2.48, so 2 steps, which is 1000; 1250 gives 2.5, which Math.round makes
     * 3, so 1500.
     */
    private int snap(int value) {
        return min + Math.round((value - min) / (float) step) * step;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float left = trackLeft();
        float right = trackRight();

        // Frames, or a plain track until they are read.
        paint.setColor(trackColor);
        rect.set(left, top, right, bottom);
        canvas.drawRect(rect, paint);
        // Each frame is stretched into an equal eighth of the track, whatever its aspect ratio,
        // because drawBitmap with a null source scales the whole bitmap into frameRect.
        float frameWidth = (right - left) / FRAME_COUNT;
        for (int i = 0; i < FRAME_COUNT; i++) {
            if (frames[i] != null) {
                frameRect.set((int) (left + frameWidth * i), (int) top,
                        (int) (left + frameWidth * (i + 1)), (int) bottom);
                canvas.drawBitmap(frames[i], null, frameRect, null);
            }
        }

        // The parts left out of the clip are dimmed.
        float startX = toX(start);
        float endX = toX(end);
        // The dim colour is drawn over the frames that lie outside the clip.
        paint.setColor(dimColor);
        canvas.drawRect(left, top, startX, bottom, paint);
        canvas.drawRect(endX, top, right, bottom, paint);

        // The clip's frame and its two handles.
        paint.setColor(handleColor);
        // The thickness of the clip outline, also used as the handles' corner radius.
        float line = ResUtils.dp(2);
        canvas.drawRect(startX, top, endX, top + line, paint);
        canvas.drawRect(startX, bottom - line, endX, bottom, paint);
        rect.set(startX - handleWidth, top, startX, bottom);
        canvas.drawRoundRect(rect, line, line, paint);
        rect.set(endX, top, endX + handleWidth, bottom);
        canvas.drawRoundRect(rect, line, line, paint);

        // The position playing.
        paint.setColor(positionColor);
        float currentX = toX(current);
        // The position line reaches one line thickness above and below the track, into the
        // padding.
        canvas.drawRect(currentX - line / 2, top - line, currentX + line / 2, bottom + line, paint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Before a real range is set, touches are not consumed and go to whatever is behind the
        // view.
        if (max <= min) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Distances are to each handle's centre: the start handle sits left of startX and
                // the end handle right of endX. When both are within touchSlop, the start handle
                // wins a tie.
                float toStart = Math.abs(x - (toX(start) - handleWidth / 2f));
                float toEnd = Math.abs(x - (toX(end) + handleWidth / 2f));
                if (toStart <= touchSlop && toStart <= toEnd) {
                    dragging = 1;
                } else if (toEnd <= touchSlop) {
                    dragging = 2;
                } else {
                    // A touch away from both handles grabs the position and moves it there at
                    // once.
                    dragging = 3;
                    moveTo(x);
                }
                // Stops scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves what is dragged to x and tells the listener when its value changed.
     */
    private void moveTo(float x) {
        int value = toValue(x);
        int moved;
        if (dragging == 1) {
            // Snapped, then kept at least one step below end and not below min. With end 6000 and
            // step 500, a touch at 5900 snaps to 6000 and is held at 5500.
            value = Math.max(min, Math.min(snap(value), end - step));
            // Moves that stay within the same step return here, so the listener hears only real
            // changes.
            if (value == start) {
                return;
            }
            start = value;
            moved = start;
            // A start handle dragged past the position pushes the position along with it.
            current = Math.max(current, start);
        } else if (dragging == 2) {
            // The same rule as the start handle, mirrored: the end handle stays at least one step
            // above start and not above max.
            value = Math.min(max, Math.max(snap(value), start + step));
            if (value == end) {
                return;
            }
            end = value;
            moved = end;
            current = Math.min(current, end);
        } else if (dragging == 3) {
            // The position is not snapped; it moves by whole milliseconds between the handles.
            value = Math.max(start, Math.min(end, value));
            if (value == current) {
                return;
            }
            current = value;
            moved = current;
        } else {
            return;
        }
        invalidate();
        if (listener != null) {
            listener.onChanged(moved, true);
        }
    }
}
