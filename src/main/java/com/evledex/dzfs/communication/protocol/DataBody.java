/*
 * Base for a packet body backed by a file. On receive, chunks are appended to dataFile until
 * readCount reaches the declared length; on send, the extension bytes from getExtData are written
 * and then the file's bytes. length starts at INVALID and must be set before remain works and
 * before the streams are closed at completion. The output streams are opened on the first
 * readToFile call and kept in fields between calls.
 */
package com.evledex.dzfs.communication.protocol;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>描述：包体</p>
 */
public abstract class DataBody {

    private static final String TAG = "DataBody";

    protected File dataFile;
    /**
     * Read by ImageBody when it builds its header; defaults to pdf.
     */
    protected FileType fileType = FileType.pdf;
    private int length = INVALID;   // 表示该 body 的总长度
    private int readCount = 0;      // 表示当前已经读取 length
    private FileOutputStream out;
    private BufferedOutputStream bufferedOut;

    public static final int INVALID = -1;

    public void setDataFile(File file) {
        this.dataFile = file;
    }

    public void setDataFile(String path) {
        this.dataFile = new File(path);
    }

    public File getDataFile() {
        return dataFile;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public void setLength(int len) {
        this.length = len;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * 表示该 body 是否已经接收完成
     */
    public boolean isComplete() {
        // A length of 0 or INVALID never counts as complete, even when no bytes are expected.
        return getLength() > 0 && getReadCount() == getLength();
    }

    public int getReadCount() {
        return this.readCount;
    }

    public int remain() {
        if (getLength() == INVALID) {
            throw new IllegalStateException("长度未设置");
        }
        return getLength() - getReadCount();
    }

    public abstract ExtData getExtData();

    public abstract void setExtData(ExtData extData);

    /**
     * 把数据缓存保存到文件
     */
    public int readToFile(byte[] data) throws IOException {
        // Appends rather than overwrites, so a file left over from an earlier transfer keeps its
        // bytes in front of the new ones. Example: length 3000 and chunks of 1024, 1024 and 952
        // return 1024, 2048 and 3000; the third call also flushes and closes both streams.
        boolean failed = false;
        try {
            if (out == null) {
                out = new FileOutputStream(dataFile, true);
            }
            if (bufferedOut == null) {
                bufferedOut = new BufferedOutputStream(out);
            }

            // Null or empty chunks open the streams but leave readCount unchanged.
            if (data != null && data.length > 0) {
                bufferedOut.write(data);
                readCount += data.length;
            }

        } catch (Exception e) {
            Log.e(TAG, "写入文件失败", e);
            // Marks the failure so the finally block closes the streams and swallows any close
            // error, letting the original exception propagate.
            failed = true;
            throw e;

        } finally {
            // 关闭流, after the last chunk or a failed write; flushing the last chunk must succeed
            if (failed || getLength() > 0 && getLength() == getReadCount()) {
                if (bufferedOut != null) {
                    try {
                        bufferedOut.close();
                        bufferedOut = null;
                    } catch (Exception e) {
                        // On the success path a failed flush or close is rethrown, since the last
                        // buffered bytes may not have reached the file.
                        if (!failed) {
                            throw e;
                        }
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (Exception e) {

                    }
                }
            }
        }
        return readCount;
    }

    /**
     * 从文件读取数据，并写到对象 {@link OutputStream} 里
     */
    public void writeTo(OutputStream outputStream) throws IOException {
        File file = dataFile;
        // Writes nothing at all, not even the extension bytes, when the file is missing, not a
        // regular file, or empty.
        if (file != null && file.exists() && file.isFile() && file.length() > 0) {

            ExtData extData = getExtData();
            if (extData != null && extData.getContent() != null && extData.getContent().length > 0) {
                outputStream.write(extData.getContent());
            }

            FileInputStream in = null;
            try {
                in = new FileInputStream(file);

                byte[] buffer = new byte[1024];
                int n;
                // Flushes after each 1024-byte chunk; the caller's stream is left open for the
                // next body or packet.
                while ((n = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, n);
                    outputStream.flush();
                }

            } catch (IOException e) {
                Log.e(TAG, "写入输出流失败", e);
                throw e;
            } finally {

                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * getValue, not the ordinal, is what ImageBody writes into its header, so reordering the
     * constants does not change what is sent.
     */
    public enum FileType {
        pdf(0),
        imageSign(1),
        imageIDCard(2),
        imageIdCardR(3),
        imageOther(4),

        /**
         * 代签照片
         */
        imageSignAgent(5),

        /**
         * 人脸照片
         */
        face(6);

        FileType(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }
    }

}
