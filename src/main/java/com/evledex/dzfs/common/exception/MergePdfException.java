/*
 * BusinessException that prepends TAG to each message, so "timeout" becomes "合并PDF timeout";
 * causes pass through unchanged.
 */
package com.evledex.dzfs.common.exception;

public class MergePdfException extends BusinessException {
    private static final String TAG = "合并PDF ";

    public MergePdfException(String message) {
        super(TAG + message);
    }

    public MergePdfException(String detailMessage, Throwable throwable) {
        super(TAG + detailMessage, throwable);
    }
}
