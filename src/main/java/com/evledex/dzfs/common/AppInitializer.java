/*
 * Prepares the app's working directories. The constructor obtains the WorkDirHelper that supplies
 * every directory used here, and initApp then works on a new background thread: it empties the tmp
 * and rec directories, copies bundled PDF and PNG assets that are not yet present into the
 * templates directory, and finally runs the optional callback on that same thread.
 * resetAppResources empties the template, font and tmp directories first, so the following initApp
 * copies the assets in again.
 */
package com.evledex.dzfs.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.evledex.dzfs.common.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 程序初始化工具
 */
public class AppInitializer {
    /**
     * Asset file names copied into the working directories on each init; fontFiles stays empty,
     * so its copy pass does nothing.
     */
    private static final List<String> pdfFiles = new ArrayList<>();
    private static final List<String> pngFiles = new ArrayList<>();
    private static final List<String> fontFiles = new ArrayList<>();
    private WorkDirHelper workDirHelper;
    private AssetManager assetManager;

    static {
        pdfFiles.add("FStietongxieyi.pdf");
        pdfFiles.add("FStietongyewushoulidan.pdf");
        pdfFiles.add("template_group.pdf");
        pdfFiles.add("workorder_accepted.pdf");
        pdfFiles.add("workorder_accepted_fs.pdf");
        pdfFiles.add("workorder_accepted_fs_xy.pdf");
        pdfFiles.add("workorder_accepted_tietong.pdf");
        pdfFiles.add("wait.pdf");

        pngFiles.add("dg_stamp.png");
        pngFiles.add("fs_stamp.png");
        pngFiles.add("group_stamp.png");
    }

    /**
     * 创建工作目录
     */
    public AppInitializer(Context context, AssetManager assets) {
        workDirHelper = WorkDirHelper.init(context);
        this.assetManager = assets;
    }

    public void initApp(final Runnable initCallback) {
        Log.d("AppInitializer", "工作目录为:" + workDirHelper.getTemplatesDir() + "," + workDirHelper.getTmpDir());
        // The copying runs off the caller's thread so startup is not blocked; the callback runs on
        // this worker thread too, so any UI work inside it has to be posted back to the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                // Clearing comes before copying, so the tmp and rec directories start each run
                // empty whether or not any asset copy succeeds.
                clearCache();

                File pdfTemplatesDir = workDirHelper.getTemplatesDir();
                copyAssetsFile(pdfFiles, pdfTemplatesDir);
                copyAssetsFile(pngFiles, pdfTemplatesDir);
                copyAssetsFile(fontFiles, workDirHelper.getFrontsDir());

                //回调
                if (initCallback != null)
                    initCallback.run();
            }
        }.start();
    }

    /**
     * 拷贝原始文件
     */
    private void copyAssetsFile(List<String> source, File destDir) {
        File pdfTemplatesDir = workDirHelper.getTemplatesDir();
        for (String fileName : source) {
            File destFile = new File(destDir, fileName);
            // Only missing names are copied; a file already present, even an outdated one, is kept
            // until resetAppResources empties the directory.
            if (!destFile.exists()) {
                FileUtils.copyAssetsFile(assetManager, fileName, pdfTemplatesDir);
            }
        }
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        deleteFiles(workDirHelper.getTmpDir());
        deleteFiles(workDirHelper.getRecDir());
    }

    /**
     * 重置软件的原始文件
     */
    public void resetAppResources() {
        // initApp copies asynchronously, so this method returns before the resources are back in
        // place. The directories are emptied and kept, since initApp copies only missing files.
        deleteFiles(workDirHelper.getTemplatesDir());
        deleteFiles(workDirHelper.getFrontsDir());
        deleteFiles(workDirHelper.getTmpDir());
        initApp(null);
    }

    /**
     * Removes only the direct children of dir; the result of delete is not checked, so a non-empty
     * subdirectory stays. listFiles gives null when dir is absent or not a directory, and then
     * nothing happens.
     */
    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    files[i].delete();
                } catch (Exception e) {
                    Log.e("AppInitializer", "" + e);
                }
            }
        }
    }
}
