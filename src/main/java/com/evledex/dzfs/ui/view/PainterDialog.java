/*
 * Collects a handwritten signature by touch and, once the strokes pass a shape check, hands the
 * drawn bitmap to a callback. The setters store the transparency flag, orientation and callback in
 * the arguments bundle, and getExtraParams reads them back into fields. onActivityCreated sizes
 * the window first and only then builds the PaintView, because the drawing bitmap takes its size
 * from those window params. The OK button rejects an empty or invalid signature and clears the
 * pad; otherwise it dismisses the dialog and passes the cached bitmap to onFinish. CallbackAdapter
 * gives empty defaults for the callback interface and is Parcelable so it can be stored in the
 * bundle.
 */
package com.evledex.dzfs.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.gesture.GesturePoint;
import android.gesture.GestureUtils;
import android.gesture.OrientedBoundingBox;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evledex.dzfs.R;
import com.evledex.dzfs.common.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 签名对话框
 */
public class PainterDialog extends BaseDialogFragment {
    /**
     * Keys into the arguments bundle; the setters write them and getExtraParams reads them back.
     */
    private static final String IS_TRANSPARENT = "isTransparent";   //  背景色是否透明
    private static final String IS_LANDSCAPE = "isLandscape";   // 是否是横屏
    private static final String CALLBACK = "callback";

    /**
     * Comes from the arguments or from saved state; while it is null, finishing, rotating and
     * dismissing notify no one.
     */
    IPainter iPainter;

    boolean isLandscape = false;    // 默认为竖屏

    /**
     * 0 is a fully transparent ARGB color; getExtraParams switches it to white only when
     * transparency is turned off. onDraw and the bitmap fill both read it, so it must be final
     * before the PaintView is built.
     */
    private int BACKGROUND_COLOR = 0;   // 默认背景色为透明
    private int BRUSH_COLOR = 0xff000000;   // 默认画笔色为黑色

    /**
     * Assigned in onActivityCreated; PaintView.init reads its width and height, so mView can only
     * be created after this is set.
     */
    WindowManager.LayoutParams lp;

    PaintView mView;

    int mColorIndex;

    private boolean isSign = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the callback from saved state, if it was saved there.
            iPainter = savedInstanceState.getParcelable(CALLBACK);
        }

        setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.painter, container, false);
        return mContentView;
    }

    @Override
    protected void getExtraParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key counts as transparent, so the background turns white only when false
            // was passed explicitly; with no arguments at all, both defaults stay transparent and
            // portrait.
            boolean isTransparent = bundle.getBoolean(IS_TRANSPARENT, true);   // 背景色默认为透明色
            isLandscape = bundle.getBoolean(IS_LANDSCAPE, false);

            // 透明处理
            if (!isTransparent) {
                BACKGROUND_COLOR = Color.WHITE;
            }

            try {
                Parcelable para = bundle.getParcelable(CALLBACK);
                // Only a CallbackAdapter is taken; any other Parcelable under this key leaves
                // iPainter unchanged.
                if (para != null && para instanceof CallbackAdapter) {
                    iPainter = (CallbackAdapter) para;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the existing arguments so that each setter adds its own key without dropping the keys
     * written by earlier setters; a new bundle is made only when none is set yet.
     */
    private Bundle buildBundle() {
        Bundle bundle = getArguments();
        if (bundle == null) bundle = new Bundle();
        return bundle;
    }

    /**
     * 设置回调接口
     */
    public void setCallback(CallbackAdapter iPainter) {
        // These values take effect only when getExtraParams reads the arguments back.
        Bundle bundle = buildBundle();
        bundle.putParcelable(CALLBACK, iPainter);
        setArguments(bundle);
    }

    /**
     * 设置显示是横屏还是竖屏
     */
    public void setIsLandscape(boolean isLandscape) {
        Bundle bundle = buildBundle();
        bundle.putBoolean(IS_LANDSCAPE, isLandscape);
        setArguments(bundle);
    }

    /**
     * 设置背景是否透明
     */
    public void setBackgroundColorTransparent(boolean isTransparent) {
        Bundle bundle = buildBundle();
        bundle.putBoolean(IS_TRANSPARENT, isTransparent);
        setArguments(bundle);
    }

    @Override
    protected void initComponents(View view) {
        // 清除画布
        Button clear = view.findViewById(R.id.tablet_clear);
        // 清除按钮事件
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSign = false;
                mView.clear();
            }
        });

        // 完成签名
        Button ok = view.findViewById(R.id.tablet_ok);
        // 点确定按钮
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存签名图片
                if (!mView.isSign()) {
                    // 提示请签名
                    Toast.makeText(v.getContext(), "请在空白位上签名.", Toast.LENGTH_SHORT).show();
                    // Clearing also empties the stroke lists, so the next attempt is judged from
                    // scratch.
                    mView.clear();
                    return;
                }

                // Needs at least two strokes at or above the squareness threshold. A signature
                // made only of straight lines fails here even though isSign passed.
                if (!mView.isSignValid()) {
                    // 提示无效
                    Toast.makeText(v.getContext(), "签名无效，请重签", Toast.LENGTH_SHORT).show();
                    mView.clear();
                    return;
                }

                // 签名有效
                PainterDialog.this.dismiss();
                // Exceptions thrown by onFinish are caught and printed, so a failing callback does
                // not escape the click handler.
                if (iPainter != null) {
                    try {
                        iPainter.onFinish(mView.getCacheBitmap());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // 点退出按钮
        Button close = view.findViewById(R.id.tablet_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSign = false;
                PainterDialog.this.dismiss();
            }
        });

        // 竖屏转横屏按钮
        ImageButton ivbP2L = view.findViewById(R.id.ivbP2L);
        ivbP2L.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only delegates to the callback; the dialog does not rotate itself.
                if (iPainter != null) iPainter.change2Landscape();
            }
        });

        // 若为横屏，则隐藏竖屏转横屏按钮
        if (isLandscape) ivbP2L.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        Window window = getDialog().getWindow();
        lp = window.getAttributes();
        // Landscape takes 95% of each screen side, centered with a dim behind it. Portrait takes
        // 60% of the height and the full width less 4dp, at the bottom, without dimming. For
        // example, on a 1080×1920 portrait screen the height is 1152.
        if (isLandscape) {
            lp.height = (int) (dm.heightPixels * 0.95f);
            lp.width = (int) (dm.widthPixels * 0.95f);
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.5f;    // 横屏时显示模糊背景
        } else {
            lp.height = (int) (dm.heightPixels * 0.6);
            lp.width = (int) (dm.widthPixels - CommonUtil.dip2px(getContext(), 4));
            lp.gravity = Gravity.BOTTOM;
            lp.dimAmount = 0;
        }
        window.setAttributes(lp);

        // Color 0 makes the window background transparent, so only the inflated layout shows.
        window.setBackgroundDrawable(new ColorDrawable(0));

        // Built only after lp has been set: init makes the bitmap lp.width wide and 80% of
        // lp.height tall (1152 gives 921).
        mView = new PaintView(getContext());
        FrameLayout container = (FrameLayout) getContentView().findViewById(R.id.tablet_view);
        container.addView(mView);
        mView.requestFocus();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss callback is sent only in landscape.
        if (iPainter != null && isLandscape) {
            iPainter.onDismiss();
        }
    }


    /**
     * Finished strokes are baked into cacheBitmap, while path holds only the stroke in progress.
     * The points of each stroke are also kept to judge whether the signature is valid.
     */
    class PaintView extends View {
        private Paint paint;    // 画笔
        private Bitmap cacheBitmap;    // 定义一个内存中的图片，该图片作为缓冲区
        private Canvas cacheCanvas; // 定义缓冲区的画布
        private Path path;      // 画笔的路径
        private float cur_x, cur_y;
        /**
         * Pixel distance in either axis that a move must reach before it extends the stroke.
         */
        private final int TOUCH_TOLERANCE = 3;

        /**
         * One point list per stroke, the last being the stroke in progress; 100 is only the
         * initial capacity.
         */
        private final ArrayList<ArrayList<GesturePoint>> mStrokeBuffers = new ArrayList<ArrayList<GesturePoint>>(100);
        /**
         * Strokes whose oriented bounding box has squareness below this are treated as too
         * line-like to count.
         */
        private final float GestureStrokeSquarenessTreshold = 0.0135f;
        /**
         * One entry per finished stroke that moved past its down point.
         */
        private List<Float> mGestureStrokeSquareness = new ArrayList<Float>();


        @Override
        protected void onDraw(Canvas canvas) {
            // Drawn in order: background, then the baked strokes, then the stroke in progress on
            // top.
            canvas.drawColor(BACKGROUND_COLOR);
            canvas.drawBitmap(cacheBitmap, 0f, 0f, null);
            canvas.drawPath(path, paint);
        }

        public PaintView(Context context) {
            super(context);
            init();
        }

        public Bitmap getCacheBitmap() {
            return cacheBitmap;
        }

        private void init() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(6f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(BRUSH_COLOR);
            path = new Path();
            // 初始化定义缓冲区
            cacheBitmap = Bitmap.createBitmap(lp.width, (int) (lp.height * 0.8), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);

            cacheCanvas.drawColor(BACKGROUND_COLOR);
        }


        /**
         * 清除画笔
         */
        public void clear() {
            if (cacheCanvas != null) {
                // CLEAR mode sets every pixel of the cache to transparent. The paint is then
                // reset, because it would otherwise keep erasing, and rebuilt with the same
                // settings as init.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                cacheCanvas.drawPaint(paint);

                // 改回画笔
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(6f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(BRUSH_COLOR);

                // Refills the background so that a white pad stays white after clearing.
                cacheCanvas.drawColor(BACKGROUND_COLOR);

                // 刷新
                invalidate();
            }

            // Emptying the stroke data makes isSign false again.
            mStrokeBuffers.clear();
            mGestureStrokeSquareness.clear();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // 当前的View的宽度、高度
            // 获取已有的图片的宽度、高度
            int curW = cacheBitmap != null ? cacheBitmap.getWidth() : 0;
            int curH = cacheBitmap != null ? cacheBitmap.getHeight() : 0;
            // 如果已有图片的宽度、高度小于新View的宽度和高度，
            // 创建一个更大的图片
            if (curW < w || curH < h) {
                if (curW < w) {
                    curW = w;
                }
                if (curH < h) {
                    curH = h;
                }
                // 创建一个指定大小的新图片
                Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas();
                newCanvas.setBitmap(newBitmap);
                if (cacheBitmap != null) {
                    newCanvas.drawBitmap(cacheBitmap, 0, 0, null);
                }
                cacheBitmap = newBitmap;
                cacheCanvas = newCanvas;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                // Starts a new stroke: a fresh point buffer holding the down point, and a new
                // subpath start.
                case MotionEvent.ACTION_DOWN: // 触笔按下， 开始画线
                    cur_x = x;
                    cur_y = y;
                    ArrayList<GesturePoint> temp = new ArrayList<>();
                    temp.add(new GesturePoint(cur_x, cur_y, event.getEventTime()));
                    mStrokeBuffers.add(temp);
                    path.moveTo(cur_x, cur_y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(event);
                    break;
                case MotionEvent.ACTION_UP: // 触笔抬起， 画线停止
                    // 将历史事件的坐标及当前坐标生成路径，添加到cacheCanvas上
                    int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        path.lineTo(historicalX, historicalY);
                    }
                    path.lineTo(x, y);
                    cacheCanvas.drawPath(path, paint);
                    path.reset();
                    // Runs after the path reset; it uses only the event's coordinates and the
                    // point buffer.
                    touchUp(event);
                    break;
            }
            // 刷新view，通知view重画，view重画时会调用onDraw()方法
            invalidate();
            return true;
        }

        private void touchMove(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // The last accepted point, not the last raw touch, so small moves add up until they
            // reach the tolerance.
            float previousX = cur_x;
            float previousY = cur_y;

            final float dx = Math.abs(x - previousX);
            final float dy = Math.abs(y - previousY);

            // 两点之间的距离大于等于3时，生成贝塞尔绘制曲线
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // 二次贝塞尔，实现平滑曲线；cur_x, cur_y为操作点，x, y为终点
                path.quadTo(cur_x, cur_y, x, y);
                cur_x = x;
                cur_y = y;

                // Adds the accepted point to the stroke that ACTION_DOWN opened.
                List<GesturePoint> temp = mStrokeBuffers.get(mStrokeBuffers.size() - 1);
                temp.add(new GesturePoint(x, y, event.getEventTime()));
            }
        }

        private void touchUp(MotionEvent event) {
            // Relies on ACTION_DOWN having added this stroke's buffer.
            ArrayList<GesturePoint> temp = mStrokeBuffers.get(mStrokeBuffers.size() - 1);
            // A stroke holding only its down point gets no squareness entry. That covers a tap, or
            // moves all under the tolerance, so such a stroke counts toward neither isSign nor
            // isSignValid.
            if (temp.size() != 1) {
                // The up point is added before the box is computed, so it is part of the shape.
                temp.add(new GesturePoint(event.getX(), event.getY(), event.getEventTime()));
                OrientedBoundingBox box = GestureUtils.computeOrientedBoundingBox(temp);
                mGestureStrokeSquareness.add(box.squareness);
            }
        }

        public boolean isSign() {
            // True once at least one stroke has a squareness value.
            return !mGestureStrokeSquareness.isEmpty();
        }

        // 至少两个签字
        public boolean isSignValid() {
            boolean valid = false;
            // 判断签名是否有效：规则是至少有两笔的方正度不小于有效值
            if (!mGestureStrokeSquareness.isEmpty() && mGestureStrokeSquareness.size() >= 2) {
                float sum = 0;
                for (Float aFloat : mGestureStrokeSquareness) {
                    if (aFloat >= GestureStrokeSquarenessTreshold) {
                        sum += 1f;
                    }
                }

                // 有效
                valid = sum >= 2;
            }

            return valid;
        }

    }


    /**
     * Empty implementations let a caller override only the hooks it needs. Nothing is written to
     * the parcel, so createFromParcel always builds a plain CallbackAdapter.
     */
    public static class CallbackAdapter implements IPainter, Parcelable {

        @Override
        public void change2Landscape() {

        }

        @Override
        public void onFinish(Bitmap signaturePic) {

        }

        /**
         * 关闭屏幕时的回调接口
         */
        @Override
        public void onDismiss() {

        }

        public CallbackAdapter() {

        }

        protected CallbackAdapter(Parcel in) {
        }

        @Override
        public int describeContents() {
            // 0 means no file descriptors are in the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public static final Parcelable.Creator<CallbackAdapter> CREATOR = new Parcelable.Creator<CallbackAdapter>() {
            @Override
            public CallbackAdapter createFromParcel(Parcel source) {
                return new CallbackAdapter(source);
            }

            @Override
            public CallbackAdapter[] newArray(int size) {
                return new CallbackAdapter[size];
            }
        };
    }

    /**
     * Callbacks from the signature dialog to its host.
     */
    public interface IPainter {

        /**
         * 切换为横屏
         */
        void change2Landscape();

        /**
         * 签名完成
         */
        void onFinish(Bitmap signaturePic);

        /**
         * 关闭屏幕时的回调接口
         */
        void onDismiss();
    }


}
