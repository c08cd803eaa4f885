/*
 * Plain holder of six string values for filling a form. Every property starts null, and each
 * setter stores exactly what it is given, with no checking or conversion.
 */
package com.evledex.dzfs.entity;

/**
 * The work order values filled into a template. Each property fills the form field of the same
 * name.
 */
public class PDFFileData {
    /**
     * Kept as text, so its format is whatever the caller writes; no date parsing happens here.
     */
    private String acceptDate;
    /**
     * Held as a String, so long numeric ids keep their leading zeros and every digit.
     */
    private String busId;
    private String businessContext;
    private String customerName;
    private String mobile;
    private String imageId;

    public String getAcceptDate() {
        return acceptDate;
    }

    public void setAcceptDate(String acceptDate) {
        this.acceptDate = acceptDate;
    }

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public String getBusinessContext() {
        return businessContext;
    }

    public void setBusinessContext(String businessContext) {
        this.businessContext = businessContext;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
