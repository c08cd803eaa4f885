/*
 * BusinessException whose constructors prefix every message with TAG, so "timeout" becomes "下载PDF
 * timeout", cause kept unchanged.
 */
package com.evledex.dzfs.common.exception;

public class DownloadPdfException extends BusinessException {
    private static final String TAG = "下载PDF ";

    public DownloadPdfException(String message) {
        super(TAG + message);
    }

    public DownloadPdfException(String detailMessage, Throwable throwable) {
        super(TAG + detailMessage, throwable);
    }
}
