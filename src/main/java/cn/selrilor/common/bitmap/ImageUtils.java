/*
 * Static helpers that turn a bitmap into bytes or a file: one snapshots an ImageView's drawing
 * cache and encodes it as JPEG in memory, one builds a cache-file path from a URL, and one writes
 * a bitmap to a path as PNG. The methods share no state and may be called in any order.
 */
package cn.selrilor.common.bitmap;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Returns null when the view gives no drawing cache; otherwise returns the JPEG bytes of a
     * copy of that cache at quality 100.
     */
    public static byte[] getBytesFromImageView(ImageView iv) {
        byte[] compressData = null;
        iv.setDrawingCacheEnabled(true);
        Bitmap cache = iv.getDrawingCache();
        // The cache is copied before caching is switched off, because turning the drawing cache
        // off releases the cache bitmap that getDrawingCache returned.
        Bitmap bmp = cache == null ? null : Bitmap.createBitmap(cache);
        iv.setDrawingCacheEnabled(false);
        if (bmp != null) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            compressData = outStream.toByteArray();
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return compressData;
    }


    /**
     * The path is the cache directory, a separator, and the URL with every asterisk removed and
     * then URL-encoded as UTF-8, so slashes and colons in the URL cannot make subdirectories.
     * URLEncoder leaves asterisks unchanged, which is why they are stripped first. Null is
     * returned only if UTF-8 is reported unsupported.
     */
    public static String createPath(File cacheDir, String url) {
        try {
            return new StringBuilder(cacheDir.getAbsolutePath())
                    .append(File.separator)
                    .append(URLEncoder.encode(url.replace("*", ""), "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns what compress reports, or false if opening or writing the file throws. The stream is
     * closed whenever it was opened, even after a failure.
     */
    public static boolean writeToFile(Bitmap bitmap, String file) {
        boolean result = false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 4 * 1024);
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
