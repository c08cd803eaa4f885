/*
 * Builds one operation log record. BusinessLog's constructor passes all its arguments to a nested
 * LogInfo. LogInfo turns the success flag into a type code, stamps the current time and puts the
 * app's own version in front of the remark. The fields are then read and written through plain
 * getters and setters, and toString prints them all on one line, the fixed system ID included.
 */
package com.evledex.dzfs.entity;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.common.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BusinessLog {

    public static class LogInfo
    {
        /**
         * Fixed for every record: no constructor or setter changes it, and toString prints it
         * first.
         */
        public final String systemId = "002"; // 系统ID
        /**
         * Each LogInfo owns its own formatter and uses it only once, in the constructor, so no two
         * records share one.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * 1 成功 2 失败
         */
        private String logType;

        /**
         * 操作员代码
         */
        private String optCode;

        /**
         * 流水号
         */
        private String orderId;

        /**
         * 手机号码
         */
        private String mobile;

        /**
         * 操作时间
         */
        private String optDate;

        /**
         * 接口名称
         */
        private String method;

        /**
         * 接口返回的结果
         */
        private String invokeResult;

        /**
         * 备注（带版本号前缀）
         */
        private String remark;

        public LogInfo(boolean isSuccess, String optCode, String orderId,
                       String mobile, String method,
                       String invokeResult, String remark)
        {
            //1 成功 2 失败
            this.logType = isSuccess ? "1" : "2";
            this.optCode = optCode;
            this.orderId = orderId;
            this.mobile = mobile;
            // If formatting throws, the exception is swallowed and optDate stays null, while the
            // rest of the record is still filled in.
            try
            {
                this.optDate = simpleDateFormat.format(new Date());
            }
            catch (Exception ex)
            {

            }

            this.method = method;
            this.invokeResult = invokeResult;
            // The remark always starts with the version from CommonUtil.getSelfVersion. With
            // version V and remark "retry" it becomes "ver:V retry". A null remark becomes "ver:V
            // null" through string concatenation.
            this.remark = "ver:" + CommonUtil.getSelfVersion(MyApp.getInstance()) + " " + remark;
            // The length test uses the trimmed text, but the cut keeps the untrimmed start. A
            // 650-character result keeps its first 600 characters, leading spaces included.
            if ((this.remark != null) && (this.remark.trim().length() > 600))
            {
                this.remark = this.remark.substring(0, 600);
            }
        }

        public String getLogType()
        {
            return logType;
        }

        public void setLogType(String logType)
        {
            this.logType = logType;
        }

        public String getOptCode()
        {
            return optCode;
        }

        public void setOptCode(String optCode)
        {
            this.optCode = optCode;
        }

        public String getOrderId()
        {
            return orderId;
        }

        public void setOrderId(String orderId)
        {
            this.orderId = orderId;
        }

        public String getMobile()
        {
            return mobile;
        }

        public void setMobile(String mobile)
        {
            this.mobile = mobile;
        }

        public String getOptDate()
        {
            return optDate;
        }

        public void setOptDate(String optDate)
        {
            // Stored as given, with no check against the constructor's date pattern.
            this.optDate = optDate;
        }

        public String getMethod()
        {
            return method;
        }

        public void setMethod(String method)
        {
            this.method = method;
        }

        public String getInvokeResult()
        {
            return invokeResult;
        }

        public void setInvokeResult(String invokeResult)
        {
            this.invokeResult = invokeResult;
        }

        public String getRemark()
        {
            return remark;
        }

        /**
         * Unlike the constructor, this setter stores the value as given, with no version prefix
         * and no 600-character limit.
         */
        public void setRemark(String remark)
        {
            this.remark = remark;
        }

        @Override
        public String toString()
        {
            return "BusinessLog{" +
                    "systemId='" + systemId + '\'' +
                    ", logType='" + logType + '\'' +
                    ", optCode='" + optCode + '\'' +
                    ", orderId='" + orderId + '\'' +
                    ", mobile='" + mobile + '\'' +
                    ", optDate='" + optDate + '\'' +
                    ", method='" + method + '\'' +
                    ", invokeResult='" + invokeResult + '\'' +
                    ", remark='" + remark + '\'' +
                    '}';
        }
    }

    private LogInfo logInfo;

    public LogInfo getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(LogInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * Each BusinessLog builds a fresh LogInfo, so the time stamp is taken when this constructor
     * runs.
     */
    public BusinessLog(boolean isSuccess, String optCode, String orderId, String mobile, String method, String invokeResult, String remark)
    {
        this.logInfo = new LogInfo(isSuccess, optCode, orderId, mobile, method, invokeResult, remark);
    }
}
