/*
 * Keeps recorded videos under op_video in the app's external files directory and their records in
 * the op_video table of OpVideo.db. Most record reads and writes hold one static lock, so all
 * stores in the process take turns on the database. getOrCreateVideoPath creates an empty
 * timestamped .mp4 to record into. After recording, generateThumbnail runs a background task that
 * reads the duration, grabs a cover frame, writes it next to the video and inserts the record that
 * ShareDialog and the listings later query. The class also formats durations and sizes and sums
 * the bytes of stored videos.
 */
package cn.m4399.operate.k5.db;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoStore {
    /**
     * Static, so it is shared by every VideoStore instance, not only this one.
     */
    private static final Object LOCK = new Object();

    /**
     * Resolved once when the store is constructed.
     */
    private final String directory = FileUtils.joinPath(AppContext.getContext().getExternalFilesDir(null).getAbsolutePath(), "op_video");
    private final VideoTable db = new VideoTable("OpVideo.db", "op_video");
    /**
     * Last path made by getOrCreateVideoPath(true); getOrCreateVideoPath(false) returns it, and it
     * is null before the first creation.
     */
    private String lastPath;

    public VideoRecord findRecord(String videoPath) {
        synchronized (LOCK) {
            return db.queryByMp4(videoPath);
        }
    }

    /**
     * Only builds a name from the current time; it neither creates the directory nor the file.
     */
    public String newVideoPath() {
        String path = FileUtils.joinPath(directory, System.currentTimeMillis() + ".mp4");
        return path;
    }

    public String formatDuration(long duration) {
        // Rounded to whole seconds first: 3725400 ms gives 3725 s, which formats as "1:02:05",
        // while 65000 ms gives "01:05".
        duration = Math.round(duration / 1000f);
        // 秒钟
        long second = duration % 60;
        // 分钟
        long miniute = duration % 3600 / 60;
        // 小时
        long hour = duration / 3600;
        if (hour <= 0) {
            return String.format(Locale.CHINA, "%02d:%02d", miniute, second);
        } else {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hour, miniute, second);
        }
    }

    public String getOrCreateVideoPath(boolean createNew) {
        // Makes the directory and an empty file named by the current millisecond. It returns null
        // when the directory cannot be ensured or createNewFile reports that the file already
        // existed.
        if (createNew) {
            boolean result = FileUtils.ensureSubDirectory(directory);
            if (result) {
                lastPath = FileUtils.joinPath(directory, System.currentTimeMillis() + ".mp4");
                try {
                    File sampleFile = new File(lastPath);
                    result = sampleFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (result) {
                    Logger.debug("use video file: %s", lastPath);
                    return lastPath;
                }
            }
            return null;
        }
        return lastPath;
    }

    void saveRecord(VideoRecord record) {
        synchronized (LOCK) {
            db.insert(record);
        }
    }

    public void deleteRecord(VideoRecord record, boolean includeMp4) {
        // Files are deleted outside the lock, before the row is removed.
        if (includeMp4) {
            FileUtils.deleteFile(record.mp4Path);
            FileUtils.deleteFile(record.thumbnailPath);
        }
        synchronized (LOCK) {
            db.deleteByKey(record.key);
        }
    }

    public void generateThumbnail(final String videoPath, int type) {
        // AsyncTask takes only String arguments, so the type is sent as text; the thread-pool
        // executor lets several tasks run in parallel instead of queueing serially, and the record
        // appears only when the task finishes.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath, String.valueOf(type));
    }

    /**
     * The task is an inner class so it can call saveRecord on this store.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private void saveThumbnail(String videoPath, long duration, int type, Bitmap thumbnail) {
            // The record is saved even when no frame was found, in which case the cover path is
            // empty.
            String coverPath = "";
            if (thumbnail != null) {
                try {
                    // Every ".mp4" in the path is replaced, so /x/123.mp4 becomes
                    // /x/123-thumbnail.jpg beside the video.
                    coverPath = videoPath.replace(".mp4", "-thumbnail.jpg");
                    File jpgFile = new File(coverPath);
                    // 创建输出流
                    FileOutputStream outStream = new FileOutputStream(jpgFile);
                    // 写入数据
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                    Logger.debug("write thumbnail %s success", coverPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            VideoRecord record =
                    new VideoRecord(
                            videoPath,
                            coverPath,
                            duration,
                            type, DeviceManager.getInstance().getUser().uid);
            saveRecord(record);
        }

        @Override
        protected Void doInBackground(String... strings) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // 根据文件路径获取缩略图
                String videoPath = strings[0];
                retriever.setDataSource(videoPath);
                int type = Integer.parseInt(strings[1]);
                // 获取视频文件时长
                long duration;
                // Type 2 stores the configured maximum length instead of the real one and is saved
                // as type 0; a maximum of 60 gives 60000 ms.
                if (type == 2) {
                    duration = RecordSettings.maxDuration() * 1000L;
                    type = 0;
                } else {
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration makes parseLong throw, which the catch below turns into
                    // no record at all.
                    duration = Long.parseLong(time);
                }
                // 拿不到视频时长时不保存记录
                if (duration > 0) {
                    Bitmap thumbnail = null;
                    // Tries frames at 0, 0.5, 1, 1.5 and 2 seconds (the argument is in
                    // microseconds) and keeps the first one that decodes.
                    for (int i = 0; i < 5; ++i) {
                        long millis = 500 * 1000 * i;
                        thumbnail = retriever.getFrameAtTime(millis, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (thumbnail != null) {
                            break;
                        }
                    }
                    // 写文件不在主线程
                    saveThumbnail(videoPath, duration, type, thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public void deleteRecordByKey(String videoPath) {
        // ShareDialog calls this after a successful share with the mp4 path, which resetByMp4
        // matches against.
        synchronized (db) {
            db.resetByMp4(videoPath);
        }
    }

    public boolean fileExists(VideoRecord record) {
        // Checks only the video file, not its cover.
        File sampleFile = new File(record.mp4Path);
        return sampleFile.exists();
    }

    public VideoRecord[] listPublished() {
        synchronized (LOCK) {
            // Type 0 records are listed as published and type 1 records as drafts.
            return db.queryByType(0);
        }
    }

    public VideoRecord latestRecord() {
        synchronized (LOCK) {
            // Returns the first row queryAll gives, or null when the table is empty.
            VideoRecord[] records = db.queryAll();
            if (records.length > 0) {
                return records[0];
            }
        }
        return null;
    }

    public VideoRecord[] listDrafts() {
        synchronized (LOCK) {
            return db.queryByType(1);
        }
    }

    public String getVideoDirectory() {
        // Creates the directory if needed, so callers can list it right away.
        FileUtils.ensureDirectoryPath(directory);
        return directory;
    }

    /**
     * The videos in the store's directory, all told.
     */
    public Stats getStats() {
        long size = 0;
        // Counts only regular files at the top level whose names end in ".mp4"; covers and
        // subdirectories are left out, and a directory that cannot be listed gives 0.
        File[] files = new File(getVideoDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".mp4")) {
                    size += file.length();
                }
            }
        }
        return new Stats(size);
    }

    /**
     * A size for people: 1536 gives "1.5KB", 52428800 gives "50.0MB".
     */
    public String formatSize(long bytes) {
        // Each threshold uses >=, so 1023 prints "1023B" and 1024 prints "1.0KB", while 1048575
        // stays in KB and rounds up to "1024.0KB".
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1fGB", bytes / (1024f * 1024f * 1024f));
        } else if (bytes >= 1024L * 1024) {
            return String.format(Locale.CHINA, "%.1fMB", bytes / (1024f * 1024f));
        } else if (bytes >= 1024) {
            return String.format(Locale.CHINA, "%.1fKB", bytes / 1024f);
        }
        return bytes + "B";
    }

    /**
     * Immutable result of getStats.
     */
    public static class Stats {
        private final long size;

        Stats(long size) {
            this.size = size;
        }

        /**
         * @return the bytes the videos take
         */
        public long getSize() {
            return size;
        }
    }
}
