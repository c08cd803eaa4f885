/*
 * A plain stand-in for the MuPDF renderer's page view interface, written from its callers in this
 * project, not from the renderer's source.
 */
package com.artifex.mupdfdemo;

public interface MuPDFView {
    void deselectAnnotation();

    void releaseBitmaps();

    /** Drops the shapes drawn on this page and not yet saved. */
    void deleteAllAnnotation();

    /** Drops the last shape drawn on this page and not yet saved. */
    void undoDraw();

    /** Writes this page's shapes into the PDF file off the main thread, then runs done on it. */
    void saveDraw(Runnable done);
}
