/*
 * Lets the user enter the server IP address for Wi-Fi mode and shows the device's own Wi-Fi
 * address. On save, the address is checked with CommonUtil.ipVerify. A valid address is stored
 * with the mode on the app object, then PDFActivity opens and this screen finishes.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.utils.CommonUtil;

public class WifiConfigActivity extends BaseActivity {

    private TextView tvIPAddress;
    private EditText edtAddress;
    private Button btnSave;

    @Override
    protected int initContentView() {
        return R.layout.activity_config_wifi;
    }

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected void initUIComponent() {
        edtAddress = findView(R.id.edtAddress);
        btnSave = findView(R.id.btnSave);
        tvIPAddress = findView(R.id.tvLocalIP);
    }

    @Override
    protected void processLogic() {
        // Prefills the field with the address currently saved on the app object.
        edtAddress.setText(MyApp.getInstance().getServerAddress());
        String ip = CommonUtil.getWifiIpAddress(WifiConfigActivity.this);
        // An empty or null result means the local address could not be read, so a fixed message is
        // shown instead.
        if (TextUtils.isEmpty(ip)) {
            tvIPAddress.setText("本机IP：未能获取");
        } else {
            tvIPAddress.setText("本机IP: " + CommonUtil.getWifiIpAddress(WifiConfigActivity.this));
        }
    }

    @Override
    protected void setListener() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so stray spaces do not fail the empty or format checks.
                String address = edtAddress.getText().toString().trim();
                if (TextUtils.isEmpty(address)) {
                    showToast("请填写IP地址");
                } else {
                    boolean verify = CommonUtil.ipVerify(address);
                    if (!verify) {
                        showToast("请填写正确的IP地址");
                    } else {
                        // Mode and address are stored before PDFActivity starts, so it can read
                        // the new values.
                        MyApp.getInstance().setMode(Constant.WIFI_MODE);
                        MyApp.getInstance().setServerAddress(address);
                        Intent intent = new Intent(WifiConfigActivity.this, PDFActivity.class);
                        // If PDFActivity is already in the task, the activities above it are
                        // cleared and it comes to the front.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        // Passes from_splash as true in the extras for PDFActivity to read.
                        bundle.putBoolean("from_splash", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }
}
