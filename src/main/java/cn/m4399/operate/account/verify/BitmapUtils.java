/*
 * Static bitmap helpers used by the verify views: one clips a bitmap to a rounded rectangle, the
 * other scales it to a given height while keeping its aspect ratio.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * 使位图变成圆角。
     *
     * @param bitmap    原始位图
     * @param pixels    圆角像素
     * @return 圆角位图
     */
    static Bitmap roundCorners(Bitmap bitmap, int pixels) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);
        RectF rectF = new RectF(0, 0, w, h);
        // The opaque rounded rectangle drawn first acts as a mask; with SRC_IN the source bitmap
        // is kept only where that mask is opaque, so the corners become transparent.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return rounder;
    }

    /**
     * 使用双线性过滤，将输入的位图改变为指定高度的位图
     *
     * @param source       输入位图
     * @param targetHeight 目标高度
     * @return 缩放后的位图
     */
    static Bitmap resize(Bitmap source, int targetHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Width keeps the aspect ratio using integer math, e.g. a 200x100 source resized to height
        // 50 gives 200*50/100 = 100, so both scale factors are 0.5.
        int targetWidth = width * targetHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale((float) targetWidth / width,
                (float) targetHeight / height);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }
}
