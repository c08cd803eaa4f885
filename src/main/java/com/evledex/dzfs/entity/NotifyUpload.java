/*
 * Event carrying a single file name to the upload service; the name is stored and returned
 * unchanged.
 */
package com.evledex.dzfs.entity;

/**
 * 通知上传服务有文件需要上传; an empty name only wakes the upload thread.
 */
public class NotifyUpload {
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
