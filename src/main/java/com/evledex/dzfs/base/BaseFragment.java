/*
 * Base fragment that reads extras in onCreate, inflates its layout only once and keeps it across
 * view recreation, then runs the view setup hooks in onViewCreated. Toast and loading helpers
 * check that the fragment is still attached to a live activity before they touch the UI.
 */
package com.evledex.dzfs.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evledex.dzfs.ui.view.LoadingDialog;

/**
 * Fragment基类
 *
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    /**
     * Inflated once and reused every time the view is created again, so view state carries over
     * between creations.
     */
    protected View mRootLayout;
    protected LoadingDialog loadingDialog;

    public interface OnBackPressedListener {
        void doBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getExtraParams();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 初始化Fragment视图
        if (null == mRootLayout) {
            // Inflated with attachToRoot false, because the framework adds the returned view to
            // the container itself.
            mRootLayout = LayoutInflater.from(getActivity()).inflate(
                    initContentView(), container, false);
        }
        // The reused root can still be attached to the parent from an earlier view creation.
        // Adding a view that already has a parent throws IllegalStateException, so it is detached
        // first.
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (null != parent) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    public final <T extends View> T findView(int id) {
        // Returns null before onCreateView has inflated the root.
        return (null == mRootLayout ? null : (T) mRootLayout
                .findViewById(id));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These hooks run on every view creation. Because the root is reused, initUIComponent and
        // setListener can run again on views that are already set up.
        super.onViewCreated(view, savedInstanceState);
        // UI组件初始化
        initUIComponent();
        // 核心逻辑处理
        processLogic();
        // 事件监听类
        setListener();

    }

    protected abstract void getExtraParams();

    protected abstract int initContentView();

    protected abstract void initUIComponent();

    protected abstract void processLogic();

    protected abstract void setListener();

    protected void showToast(String text) {
        FragmentActivity activity = getActivity();
        // getActivity() is null once the fragment is detached, so the toast is skipped instead of
        // failing.
        if (activity != null && isAdded()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showLongToast(String text) {
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    protected void showLoading(String message, boolean cancelable) {
        showLoading(message, cancelable, false);
    }

    protected synchronized void showLoading(String message, boolean cancelable,
                                            boolean canceledOnTouchOutside) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                // The dialog goes to the fragment manager this fragment belongs to, not to the
                // child manager.
                FragmentManager fg = getFragmentManager();
                FragmentTransaction ft = fg.beginTransaction();
                // 先关闭，确保不会出现意外情况
                dismissLoading();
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
        // Unlike in the activity base, the dismiss is skipped when the activity is gone or
        // finishing, so the dialog is left as it is then.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismissAllowingStateLoss();
                }
            } catch (Throwable e) {
                Log.e(TAG, "关闭加载对话框失败", e);
            }
        }

    }
}
