/*
 * Outgoing packet carrying several image bodies: writeToRemote sends a 4-byte little-endian count
 * and then each body in list order, and getPacketSize computes the matching size for genHead. It
 * never reports completion and ignores incoming data.
 */
package com.evledex.dzfs.communication.protocol;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>描述：照片包</p>
 */
public class PhotoPacket extends Packet {

    private List<DataBody> files = new ArrayList<>();

    public void setFiles(List<DataBody> files) {
        // Copies the given list's elements, so later changes to the caller's list do not affect
        // the packet.
        this.files.clear();
        this.files.addAll(files);
    }

    public void addFile(DataBody dataBody) {
        files.add(dataBody);
    }

    public List<DataBody> getFiles() {
        return this.files;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int readToFile(byte[] data) throws Exception {
        return 0;
    }

    @Override
    public void writeToRemote(OutputStream outputStream) throws Exception {

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(this.files.size());
        byteBuffer.flip();

        byte[] bytes = new byte[4];
        byteBuffer.get(bytes);

        outputStream.write(bytes);

        // 写入照片数据
        for (DataBody db : files) {
            db.writeTo(outputStream);
        }

    }

    /**
     * 计算包大小
     */
    public static int getPacketSize(PhotoPacket photoPacket) {
        int packetSize = Head.HEAD_SIZE; // 8
        int imageTotalLen = 0;
        int imageNum = 0;
        int extTotalLen = 0;

        List<DataBody> files = photoPacket.getFiles();
        extTotalLen += 4; // 图片数量 flag, sent even with no photos

        for (DataBody db : files) {
            // Each long file length is narrowed to int by the compound assignment, without an
            // error.
            imageTotalLen += db.getDataFile().length(); // 累加全部照片大小
            imageNum++;
        }

        // 每张图片: 类型(4) + 大小(4)
        packetSize += (8 * imageNum) + extTotalLen + imageTotalLen;
        return packetSize;
    }

    /**
     * 生成包头
     */
    public static Head genHead(int packetSize) {
        Head head = new Head();
        head.type = Head.DATA_TYPE;
        head.packetSize = packetSize;
        return head;
    }

}
