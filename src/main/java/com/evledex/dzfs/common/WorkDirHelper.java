/*
 * Builds and keeps the app's working directory tree: a "dzqm" root with fronts, templates, upload,
 * tmp, log and rec subdirectories. The root goes on external storage when its state is a substring
 * of MEDIA_MOUNTED, so a read-only mount ("mounted_ro") falls back to the app's internal files
 * directory. Construction first deletes any plain file sitting on one of these paths, then creates
 * each missing directory. init() creates the single instance, and getInstance() throws until
 * init() has run; the getters return the same File objects every time.
 */
package com.evledex.dzfs.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class WorkDirHelper {
    private static final String TAG = "WorkDirHelper";
    private static WorkDirHelper workDirHelper = null;

    private File workDir;
    private File frontsDir;
    private File pdfTemplatesDir;
    private File uploadDir;
    private File tmpDir;
    private File logDir;
    private File recDir;

    private WorkDirHelper(Context context) {
        // contains() is used rather than equals(), so any state string that is a substring of
        // "mounted" counts as mounted.
        if (Environment.MEDIA_MOUNTED.contains(Environment.getExternalStorageState())) {
            if (Environment.getExternalStorageDirectory() != null) {
                workDir = new File(Environment.getExternalStorageDirectory(), "dzqm");
            } else {
                workDir = new File(context.getFilesDir(), "dzqm");
            }
        } else {
            workDir = new File(context.getFilesDir(), "dzqm");
        }
        frontsDir = new File(workDir, "fronts");
        pdfTemplatesDir = new File(workDir, "templates");
        uploadDir = new File(workDir, "upload");
        tmpDir = new File(workDir, "tmp");
        logDir = new File(workDir, "log");
        recDir = new File(workDir, "rec");

        // All blocking files are removed before any mkdirs() call, because a file at a directory's
        // path would stop that directory from being created.
        if (workDir.isFile()) {
            workDir.delete();
        }
        if (frontsDir.isFile()) {
            frontsDir.delete();
        }
        if (pdfTemplatesDir.isFile()) {
            pdfTemplatesDir.delete();
        }
        if (uploadDir.isFile()) {
            uploadDir.delete();
        }
        if (tmpDir.isFile()) {
            tmpDir.delete();
        }
        if (logDir.isFile()) {
            logDir.delete();
        }
        if (recDir.isFile()) {
            recDir.delete();
        }

        // mkdirs() also creates missing parents, so each subdirectory would be created even if the
        // root step had not.
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        if (!frontsDir.exists()) {
            frontsDir.mkdirs();
        }
        if (!pdfTemplatesDir.exists()) {
            pdfTemplatesDir.mkdirs();
        }
        if (!uploadDir.exists()) {
            uploadDir.mkdirs();
        }
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        if (!recDir.exists()) {
            recDir.mkdirs();
        }
    }

    /**
     * Rejects a null context up front; the first call fixes the directory layout, and later calls
     * return that instance whatever context they pass.
     */
    public synchronized static WorkDirHelper init(Context context) {
        if (context == null) {
            throw new NullPointerException("Context must be not null");
        }
        if (workDirHelper == null) {
            workDirHelper = new WorkDirHelper(context.getApplicationContext());
        }
        return workDirHelper;
    }

    /**
     * Throws IllegalStateException, after logging, when init() has not been called yet.
     */
    public synchronized static WorkDirHelper getInstance() {
        if (workDirHelper == null) {
            Log.e(TAG, "WorkDirHelper not init");
            throw new IllegalStateException("WorkDirHelper 未初始化");
        }
        return workDirHelper;
    }

    public File getWorkDir() {
        return workDir;
    }

    public File getFrontsDir() {
        return frontsDir;
    }

    public File getTemplatesDir() {
        return pdfTemplatesDir;
    }

    public File getUploadDir() {
        return uploadDir;
    }

    public File getTmpDir() {
        return tmpDir;
    }

    public File getLogDir() {
        return logDir;
    }

    public File getRecDir() {
        return recDir;
    }
}
