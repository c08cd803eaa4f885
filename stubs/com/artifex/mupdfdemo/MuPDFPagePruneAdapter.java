/*
 * A plain stand-in for the MuPDF renderer's page adapter, written from its callers in this
 * project, not from the renderer's source: one plain page view a page. The page view fits itself
 * to the reader view, so the screen size is not needed.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MuPDFPagePruneAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;

    public MuPDFPagePruneAdapter(Context context, MuPDFCore core, int screenW, int screenH) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return new PageView(context, core, position);
    }
}
