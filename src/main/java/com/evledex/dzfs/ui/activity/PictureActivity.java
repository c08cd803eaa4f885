/*
 * Lets the user photograph documents, review them and then either send them to a PC over a socket
 * link or append them to a PDF. Photos come back from CameraActivity, each tagged with the type
 * chosen beforehand in lastPhotoType, and are kept in both images and the thumbnail adapter, whose
 * final entry is the add-photo button. Tapping a thumbnail previews it through Glide and toggles
 * its selection; Save acts on the selection, or on every photo when nothing is selected. In local
 * mode the outcome arrives asynchronously through the IoEvent or ClientIoEvent listener that
 * matches the current mode. setListener dereferences imageAdapter and absIoManager, so
 * processLogic must run before it.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamFileLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.XORBitmapDecoder;
import com.evledex.dzfs.common.pdf.PDFFileMaker;
import com.evledex.dzfs.communication.io.client.CIoManagerImpl;
import com.evledex.dzfs.communication.io.client.event.ClientIoEvent;
import com.evledex.dzfs.communication.io.server.AbsIoManager;
import com.evledex.dzfs.communication.io.server.IoManagerImpl;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.protocol.DataBody;
import com.evledex.dzfs.communication.protocol.Head;
import com.evledex.dzfs.communication.protocol.ImageBody;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.PhotoBody;
import com.evledex.dzfs.communication.protocol.PhotoPacket;
import com.evledex.dzfs.entity.MessageModel;
import com.evledex.dzfs.ui.adatper.ImageAdapter;
import com.evledex.dzfs.ui.view.ChoicePhotoTypeDialog;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PictureActivity extends BaseActivity {
    private static final String TAG = "PictureActivity2";
    /**
     * Marks a photo taken before any type was chosen; the Save check does not count such photos
     * and sendPhoto2Pc sets no file type for them.
     */
    private static final int INVALID_PHOTO_TYPE = -1;

    /**
     * Intent extra read in getExtraParams; when the extra is absent, isShowTakeFacePhoto keeps the
     * default of true.
     */
    public static final String IS_SHOW_TACK_FACE = "is_show_tack_face";

    /**
     * Assigned only in local mode and stays null otherwise, so every use of it sits behind an
     * isLocal check.
     */
    private AbsIoManager absIoManager;

    private RecyclerView rvThumb;

    private ImageAdapter imageAdapter;

    private ImageView ivPreview;

    private Button btnReturn;

    private Button btnDelete;

    private Button btnSave;

    private Button btnEdit;

    private ImageButton ivbReturn;
    private TextView tvAdd;
    private TextView tvSave;

    /**
     * Holds the paths of the photos taken here, kept in step with the adapter's photo entries;
     * Save reads it only to check that at least one photo exists.
     */
    private List<String> images = new ArrayList<>();

    /**
     * Created on the UI thread, so runnables posted from the worker threads below run on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Set true once the PC confirms receipt, and then copied into the result intent.
     */
    private boolean sendPhotoSuccess = false;

    /**
     * Path shown in the preview, or null when there is none; the edit button and the crop result
     * both depend on it.
     */
    private String currentImageFilePath;

    /**
     * Type that will be attached to the next photo when the camera returns. The tvAdd button calls
     * takePhoto without changing it, so that photo keeps whatever value was last stored.
     */
    private int lastPhotoType = INVALID_PHOTO_TYPE;
    /**
     * When true, the add entry opens the type dialog and Save needs three distinct types. When
     * false, photos are tagged 1 and the activity closes once the PC confirms receipt.
     */
    private boolean isShowTakeFacePhoto = true;

    @Override
    protected int initContentView() {
        return R.layout.activity_picture;
    }

    @Override
    protected void initUIComponent() {
        ivbReturn = findView(R.id.ivbReturn);
        tvAdd = findView(R.id.tvAdd);
        tvSave = findView(R.id.tvSave);
        rvThumb = findView(R.id.rvPhotoThumb);
        ivPreview = findView(R.id.ivPreview);
        btnReturn = findView(R.id.btnReturn);
        btnDelete = findView(R.id.btnDelete);
        // Delete stays hidden until a thumbnail is selected, and edit stays hidden until a photo
        // has been taken.
        btnDelete.setVisibility(View.INVISIBLE);
        btnSave = findView(R.id.btnSave);
        btnEdit = findView(R.id.btnEdit);
        btnEdit.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void processLogic() {
        imageAdapter = new ImageAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Adds 10 px on both sides of each thumbnail except the outer edges, so neighbouring
        // thumbnails end up 20 px apart.
        rvThumb.addItemDecoration(new SpacesItemDecoration(10));
        rvThumb.setHasFixedSize(true);
        rvThumb.setLayoutManager(linearLayoutManager);
        rvThumb.setAdapter(imageAdapter);

        // in local mode, pick the server or client socket manager
        if (MyApp.getInstance().isLocal) {
            int mode = MyApp.getInstance().getMode();
            // USB mode uses the server-side manager; any other local mode uses the client manager,
            // and setListener and onDestroy pick the matching listener by the same test.
            if (mode == Constant.USB_MODE) {
                absIoManager = IoManagerImpl.init();
            } else {
                absIoManager = CIoManagerImpl.init();
            }
        }
    }

    @Override
    protected void setListener() {
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the adapter's last item is the add-photo entry
                if (imageAdapter.getItemCount() - 1 <= 0) {
                    return;
                }
                // The button is disabled while the selected photos are removed from both lists and
                // enabled again once they are gone.
                btnDelete.setEnabled(false);
                // The worker thread below uses this list to delete the same files from disk after
                // they leave the adapter.
                final List<ImageAdapter.PhotoInfo> paths = imageAdapter.getSelectedPath();
                if (paths.isEmpty()) {
                    btnDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setEnabled(true);
                    return;
                }

                // Removes each photo from images and from the adapter so the two stay consistent.
                for (ImageAdapter.PhotoInfo photoInfo : paths) {
                    images.remove(photoInfo.path);
                    imageAdapter.removeImagePath(photoInfo);
                }
                btnDelete.setEnabled(true);

                // File deletion runs off the UI thread; the preview update afterwards is posted
                // back through handler.
                new Thread() {
                    @Override
                    public void run() {
                        // delete the files on disk
                        for (ImageAdapter.PhotoInfo p : paths) {
                            File file = new File(p.path);
                            file.delete();
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When only the add entry is left, the preview goes back to the
                                // placeholder; otherwise the first remaining photo is shown.
                                if (imageAdapter.getItemCount() - 1 <= 0) {
                                    setNoPhoto();
                                } else {
                                    // preview the first remaining photo
                                    currentImageFilePath = imageAdapter.getItem(0).path;
                                    setImageDrawable(ivPreview, currentImageFilePath);
                                }
                            }
                        });
                    }
                }.start();
            }
        });

        imageAdapter.setOnItemClickListener(new ImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every position below getItemCount() - 1 is a photo, so a tap there previews the
                // photo and toggles its selection. The last position is the add entry.
                if (position < imageAdapter.getItemCount() - 1) {
                    currentImageFilePath = imageAdapter.getItem(position).path;
                    setImageDrawable(ivPreview, currentImageFilePath);
                    imageAdapter.toggleSelected(imageAdapter.getItem(position));
                    if (imageAdapter.getSelectedPath().isEmpty()) {
                        btnDelete.setVisibility(View.INVISIBLE);
                    } else {
                        btnDelete.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isShowTakeFacePhoto) {
                        choicePhotoType();
                    } else {
                        // Without the type dialog, every photo is tagged 1, which sendPhoto2Pc
                        // sends as imageIDCard.
                        lastPhotoType = 1;
                        takePhoto();
                    }
                }
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.isEmpty()) {
                    showToast("\u8fd8\u6ca1\u62cd\u7167\u54e6");
                    return;
                }

                if (MyApp.getInstance().isLocal) {
                    if (isShowTakeFacePhoto) {
                        // the face photo and both sides of the ID card are required
                        ImageAdapter.PhotoInfo[] files = getImageFiles();
                        // This counts the distinct chosen types of the photos that would be sent:
                        // the selection, or all photos if none are selected. Fewer than 3 distinct
                        // types blocks sending; a photo with no type counts for none.
                        Set<Integer> types = new HashSet<>();
                        for (ImageAdapter.PhotoInfo f : files) {
                            if (f.type != INVALID_PHOTO_TYPE) {
                                types.add(f.type);
                            }
                        }
                        // For example, photos typed 1, 1 and 3 give the set {1, 3}, whose size of
                        // 2 blocks the send; types 1, 2 and 3 let it go ahead.
                        if (types.size() < 3) {
                            showLongToast("\u5fc5\u987b\u6709\uff1a\u4eba\u8bc1\u3001\u8bc1\u4ef6\u7684\u6b63\u53cd\u9762\u7167\u7247");
                            return;
                        }
                    }
                    sendPhoto2Pc();
                } else {
                    // Outside local mode, savePhoto2Pdf runs on a worker thread while the loading
                    // dialog is shown. Its path, which is null if it failed, is returned as the
                    // result and the activity finishes.
                    showLoading("\u6b63\u5728\u6dfb\u7167\u7247", false);
                    new Thread() {
                        @Override
                        public void run() {
                            final String outputPDF = savePhoto2Pdf();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    // return the pdf path
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_pdf_output_path", outputPDF);
                                    setResult(Constant.EXTRA_ADD_IMAGE_TO_PDF, intent);
                                    finish();
                                }
                            });
                        }
                    }.start();
                }
            }
        });

        // Registers the listener that matches the manager created in processLogic; onDestroy
        // removes the same listener using the same mode test.
        if (MyApp.getInstance().isLocal) {
            if (MyApp.getInstance().getMode() == Constant.USB_MODE)
                absIoManager.addEventListener(ioEvent);
            else
                absIoManager.addEventListener(clientIoEvent);
        }

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping opens only when a photo is in the preview; request code 203 is handled
                // in onActivityResult.
                if (currentImageFilePath != null) {
                    Intent intent = new Intent(PictureActivity.this, CropImageActivity.class);
                    Uri uri = Uri.fromFile(new File(currentImageFilePath));
                    intent.putExtra("CROP_IMAGE_EXTRA_SOURCE", uri);
                    startActivityForResult(intent, 203);
                }
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent != null) {
            isShowTakeFacePhoto = intent.getBooleanExtra(IS_SHOW_TACK_FACE, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constant.CAMERA_RESULT:
                if (resultCode == RESULT_OK) {
                    // The camera returns a file path in the "path" extra. The photo is added only
                    // if that file exists, and it is tagged with lastPhotoType.
                    final Uri uri = Uri.fromFile(new File(data.getStringExtra("path")));
                    String imageFilePath = Uri.decode(uri.getEncodedPath());
                    File f = new File(imageFilePath);
                    if (f.exists()) {
                        images.add(imageFilePath);
                        imageAdapter.addImagePath(new ImageAdapter.PhotoInfo(lastPhotoType, imageFilePath));
                    }

                    if (imageAdapter.getItemCount() - 1 > 0) {
                        // getItemCount() - 2 is the newest photo; for example, three photos give a
                        // count of 4 and item 2. The list then scrolls to position 3, the add
                        // entry.
                        currentImageFilePath = imageAdapter.getItem(imageAdapter.getItemCount() - 2).path;
                        setImageDrawable(ivPreview, currentImageFilePath);
                        ((LinearLayoutManager) rvThumb.getLayoutManager()).scrollToPositionWithOffset(imageAdapter.getItemCount() - 1, 0);
                        btnEdit.setVisibility(View.VISIBLE);
                    } else {
                        setNoPhoto();
                    }
                } else {
                    // Any result other than RESULT_OK shows a toast, and the preview shows the
                    // placeholder if there are no photos.
                    Toast.makeText(PictureActivity.this, "\u5df2\u53d6\u6d88\u62cd\u7167", Toast.LENGTH_LONG).show();
                    if (imageAdapter.getItemCount() - 1 <= 0) {
                        ivPreview.setImageResource(R.mipmap.picture);
                    }
                }
                break;
            case 203:
                if (resultCode == RESULT_OK) {
                    if (currentImageFilePath != null) {
                        // The Glide signature is built from the file's lastModified time, so the
                        // cropped file is decoded again instead of reusing the old bitmap;
                        // notifyDataSetChanged refreshes the thumbnails.
                        setImageDrawable(ivPreview, currentImageFilePath);
                    }
                    imageAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void setImageDrawable(final ImageView imageView, String imagePath) {
        // Decodes the file through XORBitmapDecoder with no disk cache, keyed by its modification
        // time. The callback sets the scale type on ivPreview and the bitmap on imageView, and
        // every caller passes ivPreview.
        Glide.with((Context) this)
                .using(new StreamFileLoader(this))
                .load(new File(imagePath))
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .decoder(new XORBitmapDecoder(this))
                .signature(new StringSignature(String.valueOf((new File(imagePath)).lastModified())))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        ivPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Puts the screen back in its empty state: placeholder image, no current path, and edit and
     * delete hidden.
     */
    private void setNoPhoto() {
        ivPreview.setImageResource(R.mipmap.picture);
        ivPreview.setScaleType(ImageView.ScaleType.CENTER);
        currentImageFilePath = null;
        btnEdit.setVisibility(View.INVISIBLE);
        btnDelete.setVisibility(View.INVISIBLE);
    }

    private void takePhoto() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, Constant.CAMERA_RESULT);
    }

    private void choicePhotoType() {
        // Cleared before the dialog opens; the camera starts only from the dialog callback, which
        // stores the chosen type first.
        lastPhotoType = INVALID_PHOTO_TYPE;
        ChoicePhotoTypeDialog dialog = new ChoicePhotoTypeDialog();
        dialog.setOnOkClickListener(new ChoicePhotoTypeDialog.CallbackAdapter() {
            @Override
            public void onTakeAPhotoClick(int type) {
                super.onTakeAPhotoClick(type);
                lastPhotoType = type;
                takePhoto();
            }
        });
        dialog.isShowTakeFace(isShowTakeFacePhoto);
        dialog.show(this.getSupportFragmentManager(), "\u9009\u62e9\u7c7b\u578b");
    }

    // adds the selected photos (or all if none selected) to the pdf
    private String savePhoto2Pdf() {
        String outPath = null;
        String[] files;

        // Uses the same selection rule as getImageFiles but collects only paths. With four photos
        // and none selected, the count is 5 and four paths are collected.
        List<ImageAdapter.PhotoInfo> paths = imageAdapter.getSelectedPath();
        if (!paths.isEmpty()) {
            files = new String[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                files[i] = paths.get(i).path;
            }
        } else {
            files = new String[imageAdapter.getItemCount() - 1];
            for (int i = 0; i < imageAdapter.getItemCount() - 1; i++) {
                files[i] = imageAdapter.getItem(i).path;
            }
        }
        PDFFileMaker pdfFileMaker = new PDFFileMaker();
        try {
            // isPic is set only when addImagesInNewPage returns normally; on an exception outPath
            // stays null and the error is logged.
            outPath = pdfFileMaker.addImagesInNewPage(MyApp.getInstance().pdfTmpName, files);
            MyApp.getInstance().gongDanBean.isPic = true;
        } catch (Exception e) {
            Log.e(TAG, "\u6dfb\u52a0\u56fe\u7247\u53d1\u751f\u5f02\u5e38\u4e86", e);
        }
        return outPath;
    }

    // sends the photos to the PC
    private void sendPhoto2Pc() {
        // Save stays disabled until a failed send or a lost USB connection enables it again.
        btnSave.setEnabled(false);
        showLoading("\u6b63\u5728\u53d1\u9001\u7167\u7247", false, false);

        ImageAdapter.PhotoInfo files[] = getImageFiles();

        PhotoPacket packet = new PhotoPacket();
        for (ImageAdapter.PhotoInfo file : files) {
            ImageBody imageBody = new PhotoBody();
            // Type 1 maps to imageIDCard, 2 to imageIdCardR and 3 to face; any other value,
            // including -1, leaves setFileType uncalled.
            if (file.type == 1) {
                imageBody.setFileType(DataBody.FileType.imageIDCard);
            } else if (file.type == 2) {
                imageBody.setFileType(DataBody.FileType.imageIdCardR);
            } else if (file.type == 3) {
                imageBody.setFileType(DataBody.FileType.face);
            }
            imageBody.setDataFile(file.path);
            packet.addFile(imageBody);
        }

        // The size is computed only after every body has been added, because the header built from
        // it must cover all files.
        int totalLen = PhotoPacket.getPacketSize(packet);

        packet.setHead(PhotoPacket.genHead(totalLen));
        absIoManager.send("PC_session", packet);
    }

    /**
     * Returns the selected photos, or all photos without the add entry when nothing is selected;
     * for example, a count of 3 with no selection gives the first two items.
     */
    private ImageAdapter.PhotoInfo[] getImageFiles() {
        List<ImageAdapter.PhotoInfo> paths = imageAdapter.getSelectedPath();
        ImageAdapter.PhotoInfo files[];
        if (!paths.isEmpty()) {
            files = new ImageAdapter.PhotoInfo[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                files[i] = paths.get(i);
            }
        } else {
            files = new ImageAdapter.PhotoInfo[imageAdapter.getItemCount() - 1];
            for (int i = 0; i < imageAdapter.getItemCount() - 1; i++) {
                files[i] = imageAdapter.getItem(i);
            }
        }
        return files;
    }

    @Override
    public void onBackPressed() {
        // back is disabled
    }

    @Override
    protected void onDestroy() {
        // absIoManager is assigned only in local mode, so removal is both guarded by isLocal and
        // null-checked.
        if (MyApp.getInstance().isLocal && null != absIoManager) {
            if (MyApp.getInstance().getMode() == Constant.USB_MODE)
                absIoManager.removeEventListener(ioEvent);
            else
                absIoManager.removeEventListener(clientIoEvent);
        }
        super.onDestroy();
    }

    /**
     * Listener for the USB-mode manager; losing the client there hides the loading dialog and
     * enables Save again.
     */
    IoEvent ioEvent = new IoEvent<Packet>() {

        @Override
        public void onAcceptClient() {
        }

        @Override
        public void onClientLostConnect() {
            if (!isFinishing()) {
                dismissLoading();
                showToast("\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u53d1\u5de5\u5355");
                btnSave.setEnabled(true);
            }
        }

        @Override
        public void onSent(Packet data, boolean success) {
            sent(data, success);
        }

        @Override
        public void onReceiveData(Packet data) {
            handlerData(data);
        }
    };


    /**
     * Listener for the client manager used in non-USB local modes; it passes send results and
     * incoming packets to the same handlers as ioEvent.
     */
    ClientIoEvent clientIoEvent = new ClientIoEvent<Packet>() {

        @Override
        public void onConnectSuccess() {

        }

        @Override
        public void onConnectFail(String reason) {

        }

        @Override
        public void onLostConnect() {
            if (!isFinishing()) {
                dismissLoading();
                showToast("\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u53d1\u5de5\u5355");
            }
        }

        @Override
        public void onAcceptClient() {

        }

        @Override
        public void onClientLostConnect() {

        }

        @Override
        public void onSent(Packet data, boolean success) {
            sent(data, success);
        }

        @Override
        public void onReceiveData(Packet data) {
            handlerData(data);
        }
    };

    /**
     * Reacts only to PhotoPacket sends. A failure enables Save again; a success only shows a
     * toast, since final confirmation comes from the PC through handlerData.
     */
    private void sent(Packet data, boolean success) {
        if (!isFinishing()) {
            if (data instanceof PhotoPacket) {
                dismissLoading();
                if (!success) {
                    showToast("\u53d1\u9001\u7167\u7247\u5931\u8d25,\u8bf7\u91cd\u4f20");
                    btnSave.setEnabled(true);
                } else {
                    showToast("\u53d1\u9001\u7167\u7247\u6210\u529f");
                }
            }
        }
    }

    /**
     * Accepts only a command packet whose control type is receive-finish. When the type dialog is
     * off, the result is set and the activity finishes 1000 ms later; otherwise it stays open.
     */
    private void handlerData(Packet data) {
        if (!isFinishing()) {
            // the PC confirms it received the photos
            if (data != null && data.getHead().type == Head.COMMAND_TYPE
                    && data.getControlType() == Packet.COMMAND_CONTROL_RECEIVE_FINISH) {
                showToast("PC\u63a5\u6536\u7167\u7247\u6210\u529f");
                sendPhotoSuccess = true;
                dismissLoading();
                if (!isShowTakeFacePhoto) {
                    Intent intent = getIntent();
                    intent.putExtra("extra_send_photo_success", sendPhotoSuccess);
                    setResult(Constant.EXTRA_SEND_IMAGE_TO_PC, intent);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Delivered by EventBus on the main thread; a message equal to "close", ignoring case,
     * finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onReceiveCloseMsg(MessageModel messageModel) {
        if (!isFinishing()) {
            if ("close".equalsIgnoreCase(messageModel.getMsg())) {
                finish();
            }
        }
    }


    /**
     * RecyclerView
     * items of decoration
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;

            if (parent.getChildPosition(view) == 0) {
                outRect.left = 0;
            }
            if (parent.getChildPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = 0;
            }
        }
    }
}
