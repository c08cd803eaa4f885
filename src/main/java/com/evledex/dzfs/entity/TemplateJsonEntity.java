/*
 * Binds the template list answer: each Pdf pairs an id with a name, and the list keeps the order
 * in which the answer gave them.
 */
package com.evledex.dzfs.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the templateQuery action: {"pdf":[{"pdfId":..,"pdfName":..},..]}, in page order.
 */
public class TemplateJsonEntity {
    private List<Pdf> pdf;

    /**
     * Never null: a missing list is an empty one.
     */
    public List<Pdf> getPdf() {
        // The fallback list is created fresh on every call and never stored, so adding to it
        // changes nothing; only setPdf keeps a list.
        return pdf == null ? new ArrayList<Pdf>() : pdf;
    }

    public void setPdf(List<Pdf> pdf) {
        this.pdf = pdf;
    }

    public static class Pdf {
        private String pdfId;
        private String pdfName;

        public String getPdfId() {
            return pdfId;
        }

        public void setPdfId(String pdfId) {
            this.pdfId = pdfId;
        }

        public String getPdfName() {
            return pdfName;
        }

        public void setPdfName(String pdfName) {
            this.pdfName = pdfName;
        }
    }
}
