/*
 * Progress event for one file's upload. The constructor sets only progress; state starts as
 * UPLOADING, and the file name stays null until it is set.
 */
package com.evledex.dzfs.entity;

/**
 * 上传进度事件, posted on the EventBus by FileUploadHelper for the zip being uploaded.
 */
public class UploadModel {

    public enum State {
        UPLOADING, SUCCESS, FAIL
    }

    private String fileName;
    private State state = State.UPLOADING;
    /**
     * Stored as given; nothing in this class limits it to a range.
     */
    private int progress;
    private String message;

    public UploadModel(int progress) {
        this.progress = progress;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
