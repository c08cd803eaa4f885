/*
 * BusinessException that prepends TAG to each message, so "timeout" becomes "打开PDF timeout";
 * causes pass through unchanged.
 */
package com.evledex.dzfs.common.exception;

public class OpenPdfException extends BusinessException {
    private static final String TAG = "打开PDF ";

    public OpenPdfException(String message) {
        super(TAG + message);
    }

    public OpenPdfException(String detailMessage, Throwable throwable) {
        super(TAG + detailMessage, throwable);
    }
}
