/*
 * Loads the photo at the Uri it is given, lets the user choose a crop rectangle, and on
 * confirmation encodes the crop, masks it and writes it over the source file. The caller gets no
 * result data back, so it must read the file at the same path again. Cancel leaves the file
 * untouched and the result at its default.
 */
package com.evledex.dzfs.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.common.utils.PictureUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.XorBitmapLoadingWorkerTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the masked photo given as the Uri extra "CROP_IMAGE_EXTRA_SOURCE" and writes the crop back
 * to the same file as a JPEG, masked the same way (first 500 bytes XOR 0x88), then returns
 * RESULT_OK.
 */
public class CropImageActivity extends BaseActivity {
    private static final String TAG = "CropImageActivity";

    private CropImageView cropImageView;

    private Button btnCancel;

    private Button btnCrop;

    private Uri sourceUri;

    @Override
    protected void getExtraParams() {
        // Null when the extra is absent; processLogic then starts no load, and the crop button can
        // only report that the image has not loaded.
        sourceUri = getIntent().getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
    }

    @Override
    protected int initContentView() {
        return R.layout.activity_crop_image;
    }

    @Override
    protected void initUIComponent() {
        cropImageView = findView(R.id.cropImageView);
        btnCancel = findView(R.id.btnCancel);
        btnCrop = findView(R.id.btnCrop);
    }

    @Override
    protected void processLogic() {
        if (sourceUri != null) {
            // The image loads in a task; until that task fills the view, getCroppedImage gives
            // null, which the crop handler checks.
            new XorBitmapLoadingWorkerTask(cropImageView, sourceUri).execute();
        }
    }

    @Override
    protected void setListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves RESULT_CANCELED for the caller, and the
                // source file is unchanged.
                finish();
            }
        });

        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = cropImageView.getCroppedImage();
                if (bitmap == null) {
                    showToast("图片还没加载好");
                    return;
                }
                // RESULT_OK is set only after the file has been fully written; on failure the
                // screen stays open so the user can try again.
                if (saveCropped(bitmap)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast("裁剪失败");
                }
            }
        });
    }

    /**
     * Encodes at JPEG quality 90 into memory first, so the file is opened only when the bytes are
     * ready; it returns false on any write error.
     */
    private boolean saveCropped(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] data = bos.toByteArray();
        // Masking the bytes in memory before writing keeps the file in the same masked form that
        // the loader and later readers expect.
        PictureUtils.xorMask(data);
        FileOutputStream out = null;
        try {
            // getPath assumes a file Uri; the crop replaces the original at the same path, so
            // callers keep using the path they passed in.
            out = new FileOutputStream(sourceUri.getPath());
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "保存裁剪的照片失败", e);
            return false;
        } finally {
            if (out != null) {
                // A failure on close is ignored, because the result has already been decided.
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
