/*
 * Fields left unset keep Java's defaults: gongdanId and msg are null, and iCode is 0.
 */
package com.evledex.dzfs.entity;

/**
 * 工单上传结果: iCode 1 with the server's gongdanId on success, otherwise the defaults.
 */
public class UploadResultBean {
    public String gongdanId;
    public int iCode;
    public String msg;
}
