/*
 * A plain stand-in for the MuPDF renderer's document view, written from its callers in this
 * project, not from the renderer's source. In Drawing mode the touches draw a line or a rectangle
 * on the displayed page view; in Viewing mode they page and tap as in ReaderView.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.MotionEvent;

public class MuPDFReaderView extends ReaderView {
    public enum Mode {
        Viewing, Drawing
    }

    private Mode mode = Mode.Viewing;
    private PageView.DrawType dType = PageView.DrawType.LINE;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    protected void onHit(Hit item) {
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDType(PageView.DrawType dType) {
        this.dType = dType;
    }

    /** A plain page always fits the view whole, so the orientation changes nothing here. */
    public void setIsLandscape(boolean isLandscape) {
    }

    @Override
    void onTap() {
        onHit(Hit.Nothing);
        super.onTap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mode == Mode.Drawing && getDisplayedView() instanceof PageView) {
            ((PageView) getDisplayedView()).draw(dType, e);
            return true;
        }
        return super.onTouchEvent(e);
    }
}
