/*
 * Base activity that runs a fixed series of abstract hooks from onCreate and gives subclasses
 * toast helpers and one replaceable loading dialog. Subclasses supply extras parsing, the layout
 * ID, view setup, logic and listeners.
 */
package com.evledex.dzfs.base;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evledex.dzfs.ui.view.LoadingDialog;

/**
 * 主页面基类
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    protected LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    protected void handleSavedInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Order matters: extras are read before saved state and layout, the content view is set before
     * initUIComponent so that findView can find views, and listeners are attached last, once logic
     * has run.
     */
    private void init(Bundle savedInstanceState) {
        // 获取参数信息
        getExtraParams();
        // 处理状态保存
        handleSavedInstanceState(savedInstanceState);
        // 初始化ContentView
        if (initContentView() != 0) {
            // initContentView() is called twice. A return of 0 skips setContentView, leaving the
            // content to the subclass.
            setContentView(initContentView());
        }
        // UI组件初始化
        initUIComponent();
        // 核心逻辑处理
        processLogic();
        // 事件监听类
        setListener();
    }

    /**
     * Unchecked cast. If T is wrong, the ClassCastException is thrown where the caller assigns the
     * result, not here.
     */
    public final <T extends View> T findView(int id) {
        return (T) super.findViewById(id);
    }

    protected abstract void getExtraParams();

    protected abstract int initContentView();

    protected abstract void initUIComponent();

    protected abstract void processLogic();

    protected abstract void setListener();

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showLoading(String message, boolean cancelable) {
        showLoading(message, cancelable, false);
    }

    protected synchronized void showLoading(String message, boolean cancelable,
                                            boolean canceledOnTouchOutside) {
        // Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            try {
                FragmentManager fg = getSupportFragmentManager();
                FragmentTransaction ft = fg.beginTransaction();
                // 先关闭，确保不会出现意外情况
                dismissLoading();
                // Each call makes a new dialog. The field keeps only the latest one, and that is
                // the one dismissLoading closes.
                loadingDialog = new LoadingDialog();
                loadingDialog.setCancelable(cancelable);
                loadingDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                loadingDialog.setMessage(message);
                loadingDialog.show(ft, "通用加载");
            } catch (Exception ex) {
                Log.e(TAG, "显示加载对话框失败", ex);
            }
        }

    }

    protected void dismissLoading() {
        try {
            if (loadingDialog != null) {
                // Dismissing with state loss allowed means a call after onSaveInstanceState does
                // not throw. The field is never cleared, so a second call targets the same dialog.
                loadingDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            Log.e(TAG, "关闭加载对话框失败", e);
        }
    }

}
