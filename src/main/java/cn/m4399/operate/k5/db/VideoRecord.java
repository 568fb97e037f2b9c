/*
 * Holds one stored screen-recording row: video and cover paths, duration in milliseconds, type,
 * timestamps, a published flag, origin and uid. The public constructor builds a fresh record whose
 * key and origin are its creation time in milliseconds as a string. fromCursor rebuilds a record
 * from a query row by column name. toValues gives the fields positionally in the order key, type,
 * uid, mp4, duration, thumbnail, createdAt, updatedAt, published, origin, which is the same set
 * fromCursor reads.
 */
package cn.m4399.operate.k5.db;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * 视频存储数据模型，描述一条记录。
 */
public class VideoRecord implements BaseColumns {
    /**
     * 记录唯一标识，描述时间戳
     */
    String key;
    /**
     * 记录类型
     */
    int type;
    /**
     * 视频路径
     */
    String mp4Path;
    /**
     * 播放时长
     */
    long duration;
    /**
     * 视频封面
     */
    String thumbnailPath;
    /**
     * 记录创建的时间
     */
    long createdAt;
    /**
     * 记录更新的时间
     */
    long updatedAt;
    /**
     * 记录是否上传过
     */
    int published;
    /**
     * 存储来源
     */
    String origin;
    /**
     * 当前登录的用户
     */
    String uid;


    /**
     * Used only by fromCursor, which fills every field from the row.
     */
    private VideoRecord() {
    }

    public VideoRecord(String videoPath, String thumbnailPath, long duration, int type, String uid) {
        this.type = 0;
        this.uid = uid;
        this.mp4Path = videoPath;
        this.duration = duration;
        this.thumbnailPath = thumbnailPath;
        // Both timestamps come from one clock read, and key and origin are that value as text, so
        // two records created in the same millisecond get equal keys.
        this.createdAt = this.updatedAt = System.currentTimeMillis();
        this.published = 0;
        this.type = type;
        this.origin = String.valueOf(this.createdAt);
        this.key = this.origin;
    }

    /**
     * Columns are looked up by name, so the query feeding this cursor must include all ten of
     * them.
     */
    static VideoRecord fromCursor(Cursor cursor) {
        VideoRecord model = new VideoRecord();
        model.key = cursor.getString(cursor.getColumnIndex("key"));
        model.type = cursor.getInt(cursor.getColumnIndex("type"));
        model.uid = cursor.getString(cursor.getColumnIndex("uid"));
        model.mp4Path = cursor.getString(cursor.getColumnIndex("mp4"));
        model.duration = cursor.getLong(cursor.getColumnIndex("duration"));
        model.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail"));
        model.createdAt = cursor.getLong(cursor.getColumnIndex("createdAt"));
        model.updatedAt = cursor.getLong(cursor.getColumnIndex("updatedAt"));
        model.published = cursor.getInt(cursor.getColumnIndex("published"));
        model.origin = cursor.getString(cursor.getColumnIndex("origin"));
        return model;
    }

    public long getDuration() {
        return duration;
    }

    public String getMp4Path() {
        return mp4Path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * Values are positional, so a new field has to be added here and in fromCursor at matching
     * places.
     */
    Object[] toValues() {
        return new Object[]{
                key,
                type,
                uid,
                mp4Path,
                duration,
                thumbnailPath,
                createdAt,
                updatedAt,
                published,
                origin
        };
    }

    public int getType() {
        return type;
    }

    /**
     * Returns createdAt, which resetByMp4 moves to the time of the reset.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + mp4Path + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnailPath + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }
}
