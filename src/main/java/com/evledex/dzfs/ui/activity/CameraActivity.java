/*
 * Hosts CameraFragment in the fragment container and returns the captured file path to the caller
 * as an activity result.
 */
package com.evledex.dzfs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.ui.fragment.CameraFragment;

public class CameraActivity extends BaseActivity {

    @Override
    public int initContentView() {
        return R.layout.activity_camera;
    }

    @Override
    protected void initUIComponent() {

    }

    @Override
    protected void processLogic() {
        FragmentManager mManager = getSupportFragmentManager();
        // Reuses a fragment found under its class-name tag, such as one restored after recreation,
        // and creates a new one only when none exists.
        CameraFragment mFragment = (CameraFragment) mManager.findFragmentByTag(CameraFragment.class.getName());
        if (mFragment == null) {
            mFragment = new CameraFragment();
        }
        mManager.beginTransaction()
                .replace(R.id.fragment_container, mFragment, CameraFragment.class.getName())
                .commit();

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void getExtraParams() {

    }

    /**
     * 相机操作后以结果的形式返回
     */
    public void backTo(String path) {
        // The path goes into the intent that started this activity under the key "path" and is
        // returned with RESULT_OK, after which the activity finishes.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("path",path);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
}
