/*
 * Holds one bill row as plain values: a row id, the bill id, a customer name, a numeric code, two
 * timestamps and a file name. All fields are boxed or object types, so null stands for a value
 * that was never set. The no-argument constructor leaves everything null. Setters store the
 * reference they are given, so a Date passed in stays shared with the caller.
 */
package com.evledex.dzfs.db;

import java.util.Date;

/**
 * 票据记录: one row of the bill table (see BillTable).
 */
public class BillInfo {
    private Long id;
    private String billId;
    private String customName;
    private Integer code;
    private Date createTime;
    private Date uploadTime;
    private String fileName;

    public BillInfo() {
    }

    /**
     * Sets every field except uploadTime, which stays null until setUploadTime is called.
     */
    public BillInfo(Long id, String billId, String customName, Integer code, Date createTime, String fileName) {
        this.id = id;
        this.billId = billId;
        this.customName = customName;
        this.code = code;
        this.createTime = createTime;
        this.fileName = fileName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
