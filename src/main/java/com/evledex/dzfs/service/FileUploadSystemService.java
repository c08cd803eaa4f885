/*
 * Runs a background thread that uploads the zip work orders found in the upload directory, one
 * file at a time. The thread waits on a shared lock for up to a minute per pass, and an EventBus
 * NotifyUpload event can wake it early and name a file to send first. When an upload succeeds, the
 * bill row is marked uploaded, the zip is deleted and a notification is posted that opens
 * UploadMrgActivity. onStartCommand must run before any upload, because it builds the notification
 * objects and starts the thread; onDestroy ends the loop by clearing uploadFlag.
 */
package com.evledex.dzfs.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evledex.dzfs.R;
import com.evledex.dzfs.broadcastReceiver.NetworkEventReceiver;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.FileUploadHelper;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.http.ParamBuilder;
import com.evledex.dzfs.db.BillTable;
import com.evledex.dzfs.entity.NotifyUpload;
import com.evledex.dzfs.entity.UploadResultBean;
import com.evledex.dzfs.ui.activity.UploadMrgActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 工单的服务
 */
public class FileUploadSystemService extends Service {

    private static final String TAG = FileUploadSystemService.class.getSimpleName();

    /**
     * Guards notified and currentUploadFileName between the main-thread event handler and the
     * upload thread, and is the monitor the thread waits on.
     */
    private static final Object lock = new Object();
    /**
     * Set with the notify, under lock, so a request made while the thread is busy uploading is
     * not lost: the thread then skips its next wait.
     */
    private boolean notified = false;

    //监听网络变化的广播
    private final NetworkEventReceiver receiver = new NetworkEventReceiver();

    private NotificationCompat.Builder notificationBuilder;

    /**
     * 当前正在上传的文件名字
     */
    private String currentUploadFileName;

    /**
     * Created and started once, by the first onStartCommand; later start commands reuse the
     * running thread.
     */
    private UploadThread uploadThread = null;

    private Intent messageIntent = null;
    private PendingIntent messagePendingIntent = null;
    /**
     * Raised after each posted notification, so each success shows its own entry instead of
     * replacing the previous one.
     */
    private int messageNotificationID = 1000;
    private Notification messageNotification = null;
    private NotificationManager messageNotificationManager = null;

    /**
     * Checked only at the top of each pass, so after onDestroy clears it the thread first finishes
     * its current pass, including a wait of up to a minute and the uploads after it.
     */
    private volatile boolean uploadFlag = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册网络广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        // NetworkEventReceiver gets these connectivity and Wi-Fi broadcasts until onDestroy
        // unregisters it.
        registerReceiver(receiver, filter);

        notificationBuilder = new NotificationCompat.Builder(this);

        // Registration lets onEventMainThread receive NotifyUpload events; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {

        }
        uploadFlag = false;
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * notification 消息
         */

        notificationBuilder.setSmallIcon(R.mipmap.main);
        try {
            notificationBuilder.setLargeIcon(BitmapFactory
                    .decodeResource(this.getResources(), R.mipmap.main));
        } catch (Exception ex) {
            android.util.Log.e(TAG, "设置通知栏大图标失败", ex);
        }
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

        notificationBuilder.setAutoCancel(true);// 点击后自动取消
        // The builder, notification and pending intent are set up again on every start command,
        // and uploadFile later reuses this builder, adding a ticker, text and this intent.
        messageNotification = notificationBuilder.build();
        messageNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 新建一个意图，用于跳转
        messageIntent = new Intent(this, UploadMrgActivity.class);
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        messagePendingIntent = PendingIntent.getActivity(this, 0,
                messageIntent, 0);

        if (uploadThread == null) {
            uploadThread = new UploadThread();
            uploadThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and so starts a new upload thread.
        return START_STICKY;
    }


    /**
     * 有文件需要上传
     *
     * @param model
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(NotifyUpload model) {
        try {
            synchronized (lock) {
                try {
                    // An event with an empty name still wakes the thread but keeps any name
                    // requested earlier.
                    if (!TextUtils.isEmpty(model.getFileName())) {
                        currentUploadFileName = model.getFileName();
                    }
                    // Setting the flag as well as notifying keeps a request that arrives while the
                    // thread is uploading, when nobody is waiting on the lock.
                    notified = true;
                    lock.notifyAll();
                } catch (Exception ex) {
                    android.util.Log.e(TAG, "通知失败", ex);
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * 获取文件名（不带路径）
     *
     * @param filePath
     * @return
     */
    private static String getFileNameWithoutPath(String filePath) {
        // Example: "a/b/c.zip" gives "c.zip". uploadFile passes File.getName(), which holds no
        // separator, so that name comes back unchanged.
        if (TextUtils.isEmpty(filePath)) {
            return "";
        } else {
            int pos = filePath.lastIndexOf(File.separator);
            if (pos != -1) {
                return filePath.substring(pos + 1);
            } else {
                return filePath;
            }
        }
    }

    /**
     * 比较文件最后修改日期，先修改的后比较
     */
    private static class FileLastModifiedComparator implements Comparator<File> {

        /**
         * Sorts newer files first: a file modified at 2000 ms comes before one modified at 1000
         * ms, and equal times compare as 0.
         */
        public int compare(File arg0, File arg1) {
            return arg0.lastModified() > arg1.lastModified() ? -1 : (arg0
                    .lastModified() == arg1.lastModified() ? 0 : 1);
        }
    }

    class UploadThread extends Thread {

        /**
         * Longest wait between passes, in milliseconds (one minute).
         */
        final long interval = 60000;

        @Override
        public void run() {
            while (uploadFlag) {
                try {
                    synchronized (lock) {
                        try {
                            // 等待一分钟
                            if (!notified) {
                                lock.wait(interval);
                            }
                            // Cleared whether the wait ended by notify or by timeout, so the next
                            // pass waits again unless a new event arrives.
                            notified = false;
                        } catch (Exception e) {
                            Log.e(TAG, "等待超时", e);
                        }
                    }
                    // Only names ending in .zip, in any letter case, are taken; listFiles returns
                    // null when the directory cannot be read, and the next check treats that as no
                    // work.
                    File[] gongdanfiles = WorkDirHelper.getInstance().getUploadDir()
                            .listFiles(new FileFilter() {
                                public boolean accept(File file) {
                                    return file.getAbsolutePath()
                                            .toLowerCase().endsWith(".zip");
                                }
                            });
                    if (gongdanfiles != null && gongdanfiles.length != 0) {
                        List<File> needUpload = new ArrayList<>();
                        for (File f : gongdanfiles) {
                            needUpload.add(f);
                        }
                        Collections.sort(needUpload,
                                new FileLastModifiedComparator());
                        // The first file in newest-first order whose name contains the requested
                        // name is sent on its own.
                        File requestedFile = null;
                        if (currentUploadFileName != null) {
                            for (File f : needUpload) {
                                if (f.getName().contains(currentUploadFileName)) {
                                    requestedFile = f;
                                    break;
                                }
                            }
                        }
                        if (requestedFile != null) {
                            needUpload.remove(requestedFile);
                            uploadFile(requestedFile);
                            // After the requested file the loop goes back to the wait, so the
                            // other files are sent on a later pass.
                            continue;
                        }
                        // Each file is tried in newest-first order; a failed upload leaves its zip
                        // in place, so it is tried again on the next pass.
                        for (File gongdanFile : needUpload) {
                            uploadFile(gongdanFile);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "上传线程出错", ex);
                }
            }

        }

        /**
         * 上传文件
         *
         * @param gongdanFile
         */
        private void uploadFile(File gongdanFile) {
            try {
                // The target is the work-order service under Constant.gongDanWebSite, with
                // action=save added to the URL; uploadZipFileForce sends the zip to that URL.
                String gongDanWebSite = Constant.gongDanWebSite + "gongdanservice";
                ParamBuilder paramBuilder = new ParamBuilder();
                // 先上传工单
                paramBuilder.addParam("action", "save");
                final UploadResultBean response = FileUploadHelper
                        .uploadZipFileForce(paramBuilder
                                .buildGetUrl(gongDanWebSite), gongdanFile);
                String gongdanId = null;
                if (response.iCode == Constant.UPLOAD_ZIP_SUCCESS) {
                    gongdanId = response.gongdanId;

                }
                // Success needs both the success code and a non-empty returned id; a success code
                // without an id counts as a failure and the file is kept.
                final boolean uploadSuccess = response.iCode == Constant.UPLOAD_ZIP_SUCCESS
                        && !TextUtils.isEmpty(gongdanId);

                if (uploadSuccess) {
                    // The bill row is keyed by the zip's file name, and the zip is deleted only
                    // after this update call.
                    BillTable.setUploadSuccess(
                            getContentResolver(),
                            getFileNameWithoutPath(gongdanFile.getName()));
                    gongdanFile.delete();

                    notificationBuilder
                            .setTicker("您有新消息!")
                            .setContentText("电子工单上传成功")
                            .setContentIntent(messagePendingIntent);
                    messageNotification = notificationBuilder.build();
                    messageNotificationManager.notify(
                            messageNotificationID, messageNotification);
                    messageNotificationID++;
                }
                // Cleared after failure too (but not after an exception), so a failed requested
                // file is not preferred again unless a new event names it. A name requested for
                // another file while this one was sending is kept.
                synchronized (lock) {
                    if (currentUploadFileName != null && gongdanFile.getName().contains(currentUploadFileName)) {
                        currentUploadFileName = null;
                    }
                }
            } catch (Exception e) {
                // An exception ends the attempt for this file only, without clearing the requested
                // name, and the caller goes on with the next file.
                e.printStackTrace();
            }
        }

    }

}
