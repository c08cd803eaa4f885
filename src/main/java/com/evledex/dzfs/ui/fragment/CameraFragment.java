/*
 * Shows a live camera preview and captures one JPEG each time the button is pressed. The preview
 * needs both an open camera and a ready surface, and these can arrive in either order:
 * surfaceCreated starts the preview if the camera is already open, and onResume starts it if the
 * surface already exists. The camera is opened in onResume and released in onPause, so it is held
 * only while the screen is in front. A successful capture passes the saved path to the host
 * activity; a failed one re-enables the button and restarts the preview.
 */
package com.evledex.dzfs.ui.fragment;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseFragment;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.utils.PictureUtils;
import com.evledex.dzfs.ui.activity.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the device camera. The JPEG is stored in the tmp directory with its first
 * 500 bytes XOR-ed with 0x88 (as PictureUtils.decodeBitmap and PhotoBody un-mask it), and its
 * path goes back through CameraActivity.backTo.
 */
public class CameraFragment extends BaseFragment {
    private static final String TAG = "CameraFragment";

    private SurfaceView svPreview;

    private Button btnTakePhoto;

    /**
     * Null while paused or after a failed open; every use checks for null.
     */
    private Camera camera;

    /**
     * Tracks the surface separately from the camera, because onResume can run before or after the
     * surface exists.
     */
    private boolean surfaceReady = false;

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int initContentView() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void initUIComponent() {
        svPreview = findView(R.id.svPreview);
        btnTakePhoto = findView(R.id.btnTakePhoto);
    }

    @Override
    protected void processLogic() {
        svPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                startPreview(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                if (camera != null) {
                    // Only the preview stops here; the camera stays held until onPause releases
                    // it.
                    camera.stopPreview();
                }
            }
        });
    }

    @Override
    protected void setListener() {
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera == null) {
                    showToast("打开相机失败");
                    return;
                }
                // Stays disabled until the picture comes back, since calling takePicture again
                // while one is still pending throws.
                btnTakePhoto.setEnabled(false);
                // Only the JPEG callback is given, with shutter and raw left null. The camera
                // stops previewing after a capture, so the preview must be restarted before
                // another shot.
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Throws RuntimeException when the camera is busy or unavailable; camera then stays
            // null, and pressing the button shows the failure toast.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "打开相机失败", e);
        }
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (camera != null && surfaceReady) {
            startPreview(svPreview.getHolder());
        }
        // A picture still in flight at onPause never comes back, so the button is enabled again.
        btnTakePhoto.setEnabled(true);
    }

    @Override
    public void onPause() {
        if (camera != null) {
            // The field is cleared after release, so later callbacks never touch a released
            // camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        // Covers surfaceCreated firing while the camera failed to open or has already been
        // released.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "相机预览失败", e);
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera c) {
            String path = savePhoto(data);
            // On success the host must be a CameraActivity; backTo receives the absolute path of
            // the masked file.
            if (path != null) {
                ((CameraActivity) getActivity()).backTo(path);
            } else {
                showToast("拍照失败，请重拍");
                btnTakePhoto.setEnabled(true);
                // The camera may already be null if the screen paused during saving; onResume
                // restarts the preview in that case.
                if (camera != null) {
                    camera.startPreview();
                }
            }
        }
    };

    /**
     * Writes the JPEG with its first 500 bytes masked; returns its path, or null on failure.
     */
    private String savePhoto(byte[] data) {
        // A missing or empty JPEG produces no file at all.
        if (data == null || data.length == 0) {
            return null;
        }
        // Masks the camera's array in place, so after this call data no longer holds the plain
        // JPEG.
        PictureUtils.xorMask(data);
        File file = null;
        FileOutputStream out = null;
        try {
            // createTempFile adds a unique part between photo_ and .jpg, so repeated shots never
            // overwrite each other.
            file = File.createTempFile("photo_", ".jpg", WorkDirHelper.getInstance().getTmpDir());
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "保存照片失败", e);
            if (file != null) {
                // A partly written file is deleted, so the tmp directory never keeps a broken
                // photo.
                file.delete();
            }
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
