/*
 * File helpers that copy an asset out of the APK into a directory and delete single files, closing
 * streams quietly.
 */
package com.evledex.dzfs.common.utils;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies the asset fileName to destDir/fileName. A failure is logged and returns false.
     */
    public static boolean copyAssetsFile(AssetManager assetManager, String fileName, File destDir) {
        // The result of mkdirs is ignored. An existing directory is fine, and one that cannot be
        // made fails at FileOutputStream and is logged.
        destDir.mkdirs();
        File destFile = new File(destDir, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fileName);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The streams are closed by finally after this return value has been chosen.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "拷贝文件失败:" + fileName, e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a missing path or a directory; only regular files are deleted.
        return file.isFile() && file.delete();
    }

    /**
     * Close errors are swallowed, so closing never replaces the method's result.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
