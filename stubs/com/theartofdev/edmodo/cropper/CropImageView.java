/*
 * A small stand-in for the image-cropper library's CropImageView, written from its callers in this
 * project (XorBitmapLoadingWorkerTask, BitmapLoadingWorkerTask, CropImageActivity): only what they
 * use.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the loaded bitmap fitted in the view and a crop rectangle over it. Dragging a finger
 * spans a new rectangle from where it went down; a tap brings back the whole image, which is also
 * the rectangle right after loading.
 */
public class CropImageView extends View {

    private static final String TAG = "CropImageView";

    private Bitmap mBitmap;

    /** The crop rectangle, in bitmap pixels. */
    private final Rect mCropRect = new Rect();

    private final Matrix mMatrix = new Matrix();

    private final Matrix mInverse = new Matrix();

    private final Paint mShadePaint = new Paint();

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDownX;

    private float mDownY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(Color.argb(160, 0, 0, 0));
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3);
    }

    void onImageLoaded(BitmapLoadingWorkerTask.Result result) {
        if (result.error != null) {
            Log.e(TAG, "failed to load " + result.uri, result.error);
            return;
        }
        mBitmap = result.bitmap;
        mCropRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        invalidate();
    }

    /** The part of the loaded bitmap inside the crop rectangle, or null before loading. */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
    }

    private void updateMatrix() {
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2, (getHeight() - mBitmap.getHeight() * scale) / 2);
        mMatrix.invert(mInverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(mBitmap, mMatrix, null);
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF crop = new RectF(mCropRect);
        mMatrix.mapRect(image);
        mMatrix.mapRect(crop);
        canvas.drawRect(image.left, image.top, image.right, crop.top, mShadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShadePaint);
        canvas.drawRect(crop, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        updateMatrix();
        float[] p = {event.getX(), event.getY()};
        mInverse.mapPoints(p);
        float x = Math.max(0, Math.min(mBitmap.getWidth(), p[0]));
        float y = Math.max(0, Math.min(mBitmap.getHeight(), p[1]));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int left = Math.round(Math.min(mDownX, x));
                int top = Math.round(Math.min(mDownY, y));
                int right = Math.round(Math.max(mDownX, x));
                int bottom = Math.round(Math.max(mDownY, y));
                if (right > left && bottom > top) {
                    mCropRect.set(left, top, right, bottom);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mCropRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
