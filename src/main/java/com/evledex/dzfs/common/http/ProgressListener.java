package com.evledex.dzfs.common.http;

/**
 * Progress and result of one OKHttpUtils.download call. onComplete is called exactly once a call,
 * on the download thread.
 */
public interface ProgressListener {

    /**
     * @param total   bytes expected, -1 when the server does not say
     * @param current bytes written so far
     */
    void onPublishProgress(long total, long current);

    /**
     * @param success       whether the whole file was saved
     * @param pathOrReason  the saved file's path on success, otherwise the reason
     */
    void onComplete(boolean success, String pathOrReason);
}
