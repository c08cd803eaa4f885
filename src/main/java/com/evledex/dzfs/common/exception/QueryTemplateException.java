/*
 * BusinessException whose constructors prefix every message with TAG, so "timeout" becomes "查询模板
 * timeout", cause kept unchanged.
 */
package com.evledex.dzfs.common.exception;

public class QueryTemplateException extends BusinessException {
    private static final String TAG = "查询模板 ";

    public QueryTemplateException(String message) {
        super(TAG + message);
    }

    public QueryTemplateException(String detailMessage, Throwable throwable) {
        super(TAG + detailMessage, throwable);
    }
}
