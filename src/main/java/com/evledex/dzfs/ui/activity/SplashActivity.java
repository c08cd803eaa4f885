/*
 * Shows a splash screen, then after 2000 ms opens the next screen based on the configured mode.
 * Without a mode it opens ModeActivity. In WiFi mode with no server address it opens
 * WifiConfigActivity. Otherwise it opens PDFActivity with from_splash set true.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.common.Constant;

public class SplashActivity extends BaseActivity {

    @Override
    protected int initContentView() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initUIComponent() {

    }

    @Override
    protected void processLogic() {
        // When another activity is below it in the task, it finishes at once; the delayed runnable
        // is still scheduled, but its isFinishing check stops any navigation.
        if (!this.isTaskRoot()) {
            finish();
        }
        showPdfActivity();
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void getExtraParams() {

    }

    private void showPdfActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    int mode = MyApp.getInstance().getMode();
                    if (mode == Constant.UNCONFIG_MODE) {
                        Intent intent = new Intent(SplashActivity.this, ModeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Only WiFi mode needs a server address; every other configured mode goes
                        // straight to PDFActivity.
                        if (mode == Constant.WIFI_MODE) {
                            String address = MyApp.getInstance().getServerAddress();
                            if (TextUtils.isEmpty(address)) {
                                Intent intent = new Intent(SplashActivity.this, WifiConfigActivity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        }

                        Intent intent = new Intent(SplashActivity.this, PDFActivity.class);
                        Bundle extras = new Bundle();
                        extras.putBoolean("from_splash", true);
                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }, 2000L);
    }

}
