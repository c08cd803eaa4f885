/*
 * Byte buffer for extension data, filled either at once with setContent or in chunks with
 * writeContent after setLength; isComplete and remain count only bytes passed through
 * writeContent.
 */
package com.evledex.dzfs.communication.protocol;

/**
 * <p>描述：包体扩展数据</p>
 */
public class ExtData {

    public static final int INVALID = -1;

    private byte[] content;
    private int length = INVALID;
    private int writeTotal;

    public byte[] getContent() {
        return content;
    }

    public void writeContent(byte[] data) {
        if (length == INVALID) {
            throw new IllegalStateException("未设置数据长度");
        }

        if (content == null) {
            // Allocated once at the declared length on the first chunk; later setLength calls do
            // not resize it.
            content = new byte[length];
        }

        // 拷贝 data 的内容到 content
        System.arraycopy(data, 0, content, writeTotal, data.length);

        // Advanced only after a successful copy; a chunk running past the declared length makes
        // System.arraycopy throw and leaves writeTotal unchanged.
        writeTotal += data.length;
    }

    public void setContent(byte[] bytes) {
        content = bytes;
        length = bytes.length;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getWriteTotal() {
        return writeTotal;
    }

    /**
     * 表示该 body 是否已经接收完成
     */
    public boolean isComplete() {
        return getLength() > 0 && getWriteTotal() == getLength();
    }

    public int remain() {
        if (getLength() == INVALID) {
            throw new IllegalStateException("长度错误");
        }
        return getLength() - getWriteTotal();
    }

}
