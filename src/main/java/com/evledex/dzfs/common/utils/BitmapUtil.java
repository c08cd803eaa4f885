/*
 * Saves a Bitmap to a file path as a PNG.
 */
package com.evledex.dzfs.common.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Writes the bitmap to path as a PNG.
     */
    public static void bitmapToFile(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // compress signals failure by returning false, which is turned into an IOException.
            // The stream is still closed by finally, but the file may already exist.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG压缩失败");
            }
        } finally {
            out.close();
        }
    }
}
