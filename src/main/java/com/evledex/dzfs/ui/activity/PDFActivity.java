/*
 * Shows a manual in one of two fragments chosen by the from_splash extra: LocalPdfFragment when it
 * is true, PdfFragment otherwise. Back presses go to whichever fragment is shown, if it implements
 * BaseFragment.OnBackPressedListener.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.base.BaseFragment;
import com.evledex.dzfs.ui.fragment.LocalPdfFragment;
import com.evledex.dzfs.ui.fragment.PdfFragment;

/**
 * PDF界面
 * 1.分为USB本地手册界面
 * 2.分为wifi在线手册界面
 */
public class PDFActivity extends BaseActivity {

    private PdfFragment netPdfFragment;
    private LocalPdfFragment localPdfFragment;
    /**
     * Defaults to false, so an intent without extras gets the online fragment.
     */
    private boolean isFromSplash = false;

    @Override
    protected int initContentView() {
        return R.layout.pdf_activity;
    }

    @Override
    protected void initUIComponent() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void processLogic() {
        // Depends on isFromSplash having already been read by getExtraParams.
        FragmentManager fg = getSupportFragmentManager();
        if (isFromSplash) {
            localPdfFragment = (LocalPdfFragment) fg.findFragmentByTag(LocalPdfFragment.class.getName());
            // The fragment is added only when none is found by tag, so a recreated activity keeps
            // its restored fragment instead of stacking a new one.
            if (localPdfFragment == null) {
                localPdfFragment = new LocalPdfFragment();
                fg
                        .beginTransaction()
                        .replace(R.id.fragment_container, localPdfFragment, LocalPdfFragment.class.getName())
                        .commit();
            }
        } else {
            netPdfFragment = (PdfFragment) fg
                    .findFragmentByTag(PdfFragment.class.getName());
            if (netPdfFragment == null) {
                netPdfFragment = new PdfFragment();
                fg
                        .beginTransaction()
                        .replace(R.id.fragment_container, netPdfFragment, PdfFragment.class.getName())
                        .commit();
            }
        }


    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void getExtraParams() {
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            // ModeActivity sets this to true for USB mode.
            isFromSplash = mBundle.getBoolean("from_splash", false);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does only what the fragment's doBack does;
        // if the fragment is missing or is not a listener, the press has no effect.
        FragmentManager fg = getSupportFragmentManager();
        Fragment frg = null;
        if (isFromSplash) {
            frg = fg.findFragmentByTag(LocalPdfFragment.class.getName());
        } else {
            frg = fg.findFragmentByTag(PdfFragment.class.getName());
        }

        if (frg != null && frg instanceof BaseFragment.OnBackPressedListener) {
            ((BaseFragment.OnBackPressedListener) frg).doBack();
        }
    }


}
