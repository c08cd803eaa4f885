/*
 * BusinessException that prepends TAG to each message, so "timeout" becomes "填充PDF timeout";
 * causes pass through unchanged.
 */
package com.evledex.dzfs.common.exception;

public class FillPdfException extends BusinessException {
    private static final String TAG = "填充PDF ";

    public FillPdfException(String message) {
        super(TAG + message);
    }

    public FillPdfException(String detailMessage, Throwable throwable) {
        super(TAG + detailMessage, throwable);
    }
}
