/*
 * A small stand-in for the image-cropper library's BitmapLoadingWorkerTask, written from its
 * callers in this project (XorBitmapLoadingWorkerTask, CropImageActivity): only what they use.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Loads the image at mUri off the main thread (doInBackground is the subclass's) and hands the
 * result to the CropImageView it was made for, if that view is still alive.
 */
public abstract class BitmapLoadingWorkerTask extends AsyncTask<Void, Void, BitmapLoadingWorkerTask.Result> {

    private final WeakReference<CropImageView> mCropImageViewReference;

    protected final Context mContext;

    protected final Uri mUri;

    /** Largest width and height the image is decoded at; the view's size by default. */
    protected int mWidth;

    protected int mHeight;

    public BitmapLoadingWorkerTask(CropImageView cropImageView, Uri uri) {
        mCropImageViewReference = new WeakReference<>(cropImageView);
        mContext = cropImageView.getContext();
        mUri = uri;
        mWidth = cropImageView.getWidth();
        mHeight = cropImageView.getHeight();
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            CropImageView cropImageView = mCropImageViewReference.get();
            if (cropImageView != null) {
                cropImageView.onImageLoaded(result);
            }
        }
    }

    /** The loaded bitmap, or the exception that stopped the loading. */
    public static final class Result {

        public final Uri uri;

        public final Bitmap bitmap;

        public final int loadSampleSize;

        public final int degreesRotated;

        public final Exception error;

        Result(Uri uri, Bitmap bitmap, int loadSampleSize, int degreesRotated) {
            this.uri = uri;
            this.bitmap = bitmap;
            this.loadSampleSize = loadSampleSize;
            this.degreesRotated = degreesRotated;
            this.error = null;
        }

        Result(Uri uri, Exception error) {
            this.uri = uri;
            this.bitmap = null;
            this.loadSampleSize = 0;
            this.degreesRotated = 0;
            this.error = error;
        }
    }
}
