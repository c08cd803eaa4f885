/*
 * A plain stand-in for the MuPDF renderer's document core, written from its callers in this
 * project, not from the renderer's source. It renders nothing: iText reads the page count and
 * page sizes, and the lines and rectangles drawn on the page views are kept here until they are
 * written into the file.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.util.Log;

import com.evledex.dzfs.common.Constant;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
    private final String path;
    /** Per page {left, bottom, right, top} of the media box. */
    private final float[][] boxes;
    /** Per page the shapes not yet written: {type ordinal, x0, y0, x1, y1} in page units. */
    private final List<List<float[]>> shapes = new ArrayList<>();

    public MuPDFCore(Context context, String path) throws Exception {
        this.path = path;
        PdfReader reader = new PdfReader(path);
        try {
            boxes = new float[reader.getNumberOfPages()][];
            for (int i = 0; i < boxes.length; i++) {
                Rectangle r = reader.getPageSize(i + 1);
                boxes[i] = new float[]{r.getLeft(), r.getBottom(), r.getRight(), r.getTop()};
                shapes.add(new ArrayList<float[]>());
            }
        } finally {
            reader.close();
        }
    }

    public int countPages() {
        return boxes.length;
    }

    float[] pageBox(int page) {
        return boxes[page];
    }

    synchronized List<float[]> shapes(int page) {
        return new ArrayList<>(shapes.get(page));
    }

    synchronized void addShape(int page, float[] shape) {
        shapes.get(page).add(shape);
    }

    synchronized void undoShape(int page) {
        List<float[]> list = shapes.get(page);
        if (!list.isEmpty())
            list.remove(list.size() - 1);
    }

    synchronized void clearShapes(int page) {
        shapes.get(page).clear();
    }

    public synchronized boolean hasChanges() {
        for (List<float[]> list : shapes) {
            if (!list.isEmpty())
                return true;
        }
        return false;
    }

    public void save() {
        try {
            write(-1);
        } catch (Exception e) {
            Log.e("MuPDFCore", "save failed", e);
        }
    }

    public void onDestroy() {
    }

    /**
     * Strokes the pending shapes of one page (or of all pages for -1) over the page content in
     * red, then clears them. The file is opened with the owner password the app encrypts it with.
     */
    synchronized void write(int only) throws Exception {
        if (!hasChanges())
            return;
        InputStream in = new FileInputStream(path);
        PdfReader reader;
        try {
            reader = new PdfReader(in, Constant.PDF_PWD.getBytes());
        } finally {
            in.close();
        }
        File tmp = new File(path + ".draw");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            PdfStamper stamper = new PdfStamper(reader, out);
            for (int page = 0; page < shapes.size(); page++) {
                if ((only >= 0 && page != only) || shapes.get(page).isEmpty())
                    continue;
                PdfContentByte cb = stamper.getOverContent(page + 1);
                cb.saveState();
                cb.setColorStroke(BaseColor.RED);
                cb.setLineWidth(2);
                for (float[] s : shapes.get(page)) {
                    if (s[0] == PageView.DrawType.LINE.ordinal()) {
                        cb.moveTo(s[1], s[2]);
                        cb.lineTo(s[3], s[4]);
                    } else {
                        cb.rectangle(Math.min(s[1], s[3]), Math.min(s[2], s[4]),
                                Math.abs(s[3] - s[1]), Math.abs(s[4] - s[2]));
                    }
                }
                cb.stroke();
                cb.restoreState();
            }
            stamper.close();
        } finally {
            out.close();
            reader.close();
        }
        if (!tmp.renameTo(new File(path)))
            throw new IOException("cannot replace " + path);
        for (int page = 0; page < shapes.size(); page++) {
            if (only < 0 || page == only)
                shapes.get(page).clear();
        }
    }
}
