/*
 * A plain stand-in for the MuPDF renderer's page view, written from its callers in this project,
 * not from the renderer's source. No PDF content is rendered: the page is a white sheet of the
 * page's proportions with its page number. In drawing mode the reader view hands it the touches,
 * which draw a line or a rectangle.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class PageView extends View implements MuPDFView {
    public enum DrawType {
        LINE, RECTANGLE
    }

    private final MuPDFCore core;
    private final int page;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The shape being drawn, in page units as the core keeps them. */
    private float[] current;

    public PageView(Context context, MuPDFCore core, int page) {
        super(context);
        this.core = core;
        this.page = page;
    }

    /** The page's place in this view: its proportions, as large as fits, centred. */
    private RectF pageRect() {
        float[] box = core.pageBox(page);
        float scale = Math.min(getWidth() / (box[2] - box[0]), getHeight() / (box[3] - box[1]));
        float w = (box[2] - box[0]) * scale, h = (box[3] - box[1]) * scale;
        float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    /** View point to page point: scaled to the media box, y up. */
    private float[] toPage(float x, float y) {
        RectF r = pageRect();
        float[] box = core.pageBox(page);
        float scale = r.width() / (box[2] - box[0]);
        x = Math.max(r.left, Math.min(r.right, x));
        y = Math.max(r.top, Math.min(r.bottom, y));
        return new float[]{box[0] + (x - r.left) / scale, box[3] - (y - r.top) / scale};
    }

    void draw(DrawType type, MotionEvent e) {
        float[] p = toPage(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new float[]{type.ordinal(), p[0], p[1], p[0], p[1]};
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (current == null)
                    break;
                current[3] = p[0];
                current[4] = p[1];
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (current[1] != current[3] || current[2] != current[4])
                        core.addShape(page, current);
                    current = null;
                }
                break;
            default:
                current = null;
                break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        RectF r = pageRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(r, paint);
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r.width() / 4);
        canvas.drawText(String.valueOf(page + 1), r.centerX(), r.centerY(), paint);

        float[] box = core.pageBox(page);
        float scale = r.width() / (box[2] - box[0]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2 * scale);
        List<float[]> shapes = core.shapes(page);
        if (current != null)
            shapes.add(current);
        for (float[] s : shapes) {
            float x0 = r.left + (s[1] - box[0]) * scale, y0 = r.top + (box[3] - s[2]) * scale;
            float x1 = r.left + (s[3] - box[0]) * scale, y1 = r.top + (box[3] - s[4]) * scale;
            if (s[0] == DrawType.LINE.ordinal())
                canvas.drawLine(x0, y0, x1, y1, paint);
            else
                canvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), paint);
        }
    }

    @Override
    public void deselectAnnotation() {
    }

    @Override
    public void releaseBitmaps() {
    }

    @Override
    public void deleteAllAnnotation() {
        core.clearShapes(page);
        invalidate();
    }

    @Override
    public void undoDraw() {
        core.undoShape(page);
        invalidate();
    }

    @Override
    public void saveDraw(final Runnable done) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    core.write(page);
                } catch (Exception e) {
                    Log.e("PageView", "saveDraw failed", e);
                }
                main.post(done);
            }
        }.start();
    }
}
