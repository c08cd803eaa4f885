/*
 * Holds the progress of one download as a downloaded byte count and a total byte count, and turns
 * them into a size label and a whole-number percentage.
 */
package com.evledex.dzfs.entity;

import android.content.Context;
import android.text.format.Formatter;

public class DownloadModel {

    /**
     * 已下载的大小
     */
    private long downloadedSize;

    /**
     * 总大小
     */
    private long totalSize;

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * The label shows the total first and then the downloaded amount, joined by "/". A total of
     * zero or less, or a null context, gives "0B/0B".
     */
    public String getSizeInfo(Context context)
    {
        if (this.totalSize <= 0) {
            return "0B/0B";
        }
        if (context == null) {
            return "0B/0B";
        }
        return Formatter.formatFileSize(context, this.totalSize) + "/" + Formatter.formatFileSize(context, this.downloadedSize);
    }

    public int getPercent()
    {
        int percent = 0;
        if ((this.totalSize > 0) && (this.downloadedSize > 0))
        {
            // The product is taken as a long before the float division, then truncated. For
            // example, 1 of 3 bytes gives 33.33, so 33. A zero or negative value on either side
            // gives 0.
            float per = (float) (this.downloadedSize * 100) / this.totalSize;
            percent = (int)per;
        }
        return percent;
    }
}
