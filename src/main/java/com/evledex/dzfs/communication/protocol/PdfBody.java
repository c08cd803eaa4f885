/*
 * PDF body whose extension data is set from outside and returned as is, possibly null.
 */
package com.evledex.dzfs.communication.protocol;

public class PdfBody extends DataBody {

    private ExtData extData;

    @Override
    public ExtData getExtData() {
        return this.extData;
    }

    @Override
    public void setExtData(ExtData extData) {
        this.extData = extData;
    }
}
