/*
 * Produces a square thumbnail from a bitmap by scaling it and cropping the center.
 */
package sg.zennetra.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    // Scales the short edge down to dst_w and crops the centered dst_w x dst_w square.
    public static Bitmap centerSquareScale(Bitmap src, int dst_w) {
        if (null == src || dst_w <= 0) {
            return null;
        }
        Bitmap bitmap = src;

        int width = src.getWidth();
        int height = src.getHeight();
        int shortEdge = Math.min(width, height);
        int longEdge = Math.max(width, height);
        int w, h;
        // Only when both sides exceed dst_w; otherwise src itself is returned, neither scaled nor
        // cropped. For example, 400x300 with dst_w 100 scales to 133x100 by integer division.
        if (width > dst_w && height > dst_w) {
            w = width > height ? longEdge * dst_w / shortEdge : dst_w;
            h = width > height ? dst_w : longEdge * dst_w / shortEdge;
            Bitmap scaled;
            try {
                scaled = Bitmap.createScaledBitmap(src, w, h, true);
            } catch (Exception e) {
                Tools.logWarn("BitmapUtils", "centerSquareScaleBitmap exception:" + e.getMessage());
                return null;
            }

            // Continuing the example, dx is 16 and dy is 0, so the crop takes columns 16 to 115.
            int dx = (w - dst_w) / 2;
            int dy = (h - dst_w) / 2;
            try {
                bitmap = Bitmap.createBitmap(scaled, dx, dy, dst_w, dst_w);
                // The intermediate copy is freed unless createBitmap handed it back; src is never
                // recycled here.
                if (bitmap != scaled) scaled.recycle();
            } catch (Exception e) {
                bitmap = null;
            }
        }
        return bitmap;
    }
}
