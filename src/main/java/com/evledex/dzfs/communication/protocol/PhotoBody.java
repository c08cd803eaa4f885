/*
 * Image body that sends its 8-byte header and then the file, with the first 500 file bytes XORed
 * with 0x88 and the rest copied unchanged.
 */
package com.evledex.dzfs.communication.protocol;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>描述：照片包</p>
 */
public class PhotoBody extends ImageBody {

    private static final String TAG = "PhotoBody";

    @Override
    public void writeTo(OutputStream out) throws IOException {
        File file = dataFile;
        if (file != null && file.exists() && file.isFile() && file.length() > 0) {
            ExtData extData = getExtData();
            if (extData != null && extData.getContent() != null && extData.getContent().length > 0) {
                out.write(extData.getContent());
            }

            FileInputStream in = null;
            try {
                in = new FileInputStream(file);

                byte[] buffer = new byte[1024];

                // 前 500 字节与 0x88 异或后写出，其余原样写出
                int n = 0;
                int count = 0;
                // count++ is tested first, so at most 500 single-byte reads happen; after them n
                // holds the last byte read, not -1, unless the file ended sooner.
                while ((count++ < 500) && ((n = in.read()) != -1)) {
                    // write keeps only the low 8 bits, so sign extension of the byte constant does
                    // not change the byte sent.
                    out.write(n ^ (byte) 0x88);
                }
                out.flush();

                // A file shorter than 500 bytes ends here; otherwise the rest is copied in
                // 1024-byte chunks.
                if (n != -1) {
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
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

}
