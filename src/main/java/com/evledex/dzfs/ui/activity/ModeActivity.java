/*
 * Lets the user choose USB or Wi-Fi mode, stores the choice on the application object and then
 * replaces itself with the next screen: the PDF viewer for USB, or the Wi-Fi setup screen for
 * Wi-Fi.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.common.Constant;

/**
 * 模式选择
 * 分为两种模式：wifi模式和usb模式
 */
public class ModeActivity extends BaseActivity {

    private FrameLayout usb, wifi;

    @Override
    protected int initContentView() {
        return R.layout.activity_mode;
    }

    @Override
    protected void initUIComponent() {
        // Both views must be found in activity_mode, since setListener attaches click handlers to
        // them directly.
        usb = findView(R.id.usbMode);
        wifi = findView(R.id.wifiMode);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {
        usb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is stored before the next screen opens, so that screen can read it.
                MyApp.getInstance().setMode(Constant.USB_MODE);
                showPdfActivity();
            }
        });
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.getInstance().setMode(Constant.WIFI_MODE);
                showConfigWifiActivity();
            }
        });

    }

    @Override
    protected void getExtraParams() {

    }


    private void showPdfActivity() {
        Intent intent = new Intent(this, PDFActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle mBundle = new Bundle();
        // With from_splash set to true, PDFActivity shows the local manual fragment instead of the
        // online one.
        mBundle.putBoolean("from_splash", true);
        intent.putExtras(mBundle);
        startActivity(intent);
        // Finishing takes the mode screen off the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    private void showConfigWifiActivity() {
        Intent intent = new Intent(this, WifiConfigActivity.class);
        startActivity(intent);
        finish();
    }
}
