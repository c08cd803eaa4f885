package com.theartofdev.edmodo.cropper;

import android.net.Uri;
import android.util.DisplayMetrics;

/**
 * Task that handles in background the loading (from file) of a bitmap ready for cropping.<br>
 * Decode only the bitmap - don't use exif to fix orientation (need to be handled by the image-view).
 */
public class XorBitmapLoadingWorkerTask extends BitmapLoadingWorkerTask{

    public XorBitmapLoadingWorkerTask(CropImageView cropImageView,Uri uri) {
        super(cropImageView,uri);
        // Decode bounds are the screen size in pixels, for example 1080x1920. They replace
        // whatever the super constructor set.
        DisplayMetrics dm = cropImageView.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

    }

    @Override
    protected Result doInBackground(Void... params) {
        try {
            if (!isCancelled()) {

                BitmapUtils.BitmapSampled bitmapSampled =
                        BitmapUtils.decodeXorSampledBitmap(mContext, mUri, mWidth, mHeight);

                // Cancellation is checked before and after the decode. A cancelled task returns
                // null, not a Result.
                if (!isCancelled()) {

                    // Rotation is always 0, so no EXIF orientation is applied here.
                    BitmapUtils.RotateBitmapResult rotateBitmapResult =
                            new BitmapUtils.RotateBitmapResult(bitmapSampled.bitmap, 0);
                    return new Result(
                            mUri,
                            rotateBitmapResult.bitmap,
                            bitmapSampled.sampleSize,
                            rotateBitmapResult.degrees);
                }
            }

            return null;
        } catch (Exception e) {
            // Any failure is returned as a Result carrying the exception.
            return new Result(mUri, e);
        }
    }
}
