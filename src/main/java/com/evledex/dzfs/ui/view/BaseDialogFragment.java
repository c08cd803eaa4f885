/*
 * Base for dialog fragments that reads arguments in getExtraParams during onCreate, then passes
 * the root view to initComponents and wires listeners in setListener once the activity exists.
 * Subclasses must assign mContentView before onActivityCreated, usually in onCreateView.
 */
package com.evledex.dzfs.ui.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.MyDialogFragment;
import android.view.View;

public abstract class BaseDialogFragment extends MyDialogFragment {

    protected View mContentView;

    protected abstract void getExtraParams();

    protected abstract void initComponents(View root);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getExtraParams();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If mContentView was never assigned, initComponents receives null.
        initComponents(getContentView());

        setListener();
    }

    protected final View getContentView() {
        return mContentView;
    }

    protected void setListener(){

    }

    protected void processLogic(){

    }

}
