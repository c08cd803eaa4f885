/*
 * Checked base exception for business failures; the no-argument form supplies a default message,
 * the others pass message and cause on.
 */
package com.evledex.dzfs.common.exception;

public class BusinessException extends Exception {

    public BusinessException() {
        super("业务性异常");
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
