/*
 * Packs an order's upload archive: writes the given bean's toString() into tmp/dzgd.txt, deletes
 * every other tmp file except dzgd.pdf and names in retainFileNames, then zips the tmp directory
 * into the upload directory. The zip's name comes from the app-wide MyApp bean's outZipName, not
 * from the parameter. Returns the compressor's result, or false on any exception, including an
 * uninitialised WorkDirHelper.
 */
package com.evledex.dzfs.common;

import android.util.Log;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.common.utils.ZipCompressor;
import com.evledex.dzfs.entity.GongDanBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ZipHelper {
    private static final String TAG = "ZipHelper";

    public static boolean saveZip(GongDanBean gongDanBean, List<String> retainFileNames) {
        boolean result;
        try {
            File gongdanTxtFile = new File(WorkDirHelper.getInstance().getTmpDir(), "dzgd.txt");
            FileOutputStream fso = new FileOutputStream(gongdanTxtFile);
            try {
                fso.write(gongDanBean.toString().getBytes());
                fso.flush();
            } finally {
                fso.close();
            }

            // 删除tmp中不需打包的文件
            File[] files = WorkDirHelper.getInstance().getTmpDir().listFiles();
            // listFiles() returns null when the directory cannot be listed; a null retain list
            // keeps only dzgd.txt and dzgd.pdf.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if ((retainFileNames == null || !retainFileNames.contains(files[i].getName()))
                            && !"dzgd.txt".equals(files[i].getName())
                            && !"dzgd.pdf".equals(files[i].getName())) {
                        files[i].delete();
                    }
                }
            }
            // 压缩目录
            File zipFile = new File(WorkDirHelper.getInstance().getUploadDir(), MyApp.getInstance().gongDanBean.outZipName);
            ZipCompressor zip = new ZipCompressor(zipFile.getAbsolutePath());
            result = zip.compress(WorkDirHelper.getInstance().getTmpDir().getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "压缩文件失败", e);
            result = false;
        }
        return result;
    }
}
