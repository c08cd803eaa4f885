/*
 * Body for an image file whose extension data is an 8-byte header built from the file type value
 * and the file length, both little-endian ints.
 */
package com.evledex.dzfs.communication.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageBody extends DataBody {

    private static final String TAG = "ImageBody";

    @Override
    public ExtData getExtData() {
        // Rebuilt on each call from the current file length, so setExtData has no effect.
        ExtData extData = new ExtData();

        // type(4) + imageLen(4)
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(fileType.getValue());
        buffer.putInt((int) getDataFile().length());
        buffer.flip();

        byte[] bytes = new byte[8];
        buffer.get(bytes);
        extData.setContent(bytes);
        return extData;
    }

    @Override
    public void setExtData(ExtData extData) {

    }

}
