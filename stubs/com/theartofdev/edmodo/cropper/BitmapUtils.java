/*
 * A small stand-in for the image-cropper library's BitmapUtils, written from its callers in this
 * project (XorBitmapLoadingWorkerTask): only what they use.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Reads the stored photo at uri, whose first 500 bytes are XOR-ed with 0x88, un-masks it and
     * decodes it with the smallest power-of-two sample size that fits it in width x height.
     */
    static BitmapSampled decodeXorSampledBitmap(Context context, Uri uri, int width, int height) throws IOException {
        byte[] data = readAll(context, uri);
        for (int i = 0; i < data.length && i < 500; i++) {
            data[i] ^= (byte) 0x88;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + uri);
        }
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("failed to decode: " + uri);
        }
        return new BitmapSampled(bitmap, sampleSize);
    }

    private static byte[] readAll(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A decoded bitmap and the sample size it was decoded with. */
    static final class BitmapSampled {

        public final Bitmap bitmap;

        public final int sampleSize;

        BitmapSampled(Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
        }
    }

    /** A bitmap and the degrees it was rotated by. */
    static final class RotateBitmapResult {

        public final Bitmap bitmap;

        public final int degrees;

        RotateBitmapResult(Bitmap bitmap, int degrees) {
            this.bitmap = bitmap;
            this.degrees = degrees;
        }
    }
}
