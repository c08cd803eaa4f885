/*
 * Keeps one process-wide application object, reachable through getInstance(), that sets up Bugly,
 * the working directory and the L logger's log folder when the process starts. Its public fields
 * are mutable state shared by the whole process: the current work order, the template choice, the
 * remark text and position, and the PDF list. Mode and server address are written through to
 * SPHelper, and each getter reloads them from there, so the fields only cache the stored value.
 * postSysLog builds a business log from the current work order and posts it asynchronously without
 * waiting for a reply.
 */
package com.evledex.dzfs;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.JsonUtil;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.http.AbsDataCallback;
import com.evledex.dzfs.common.http.OKHttpUtils;
import com.evledex.dzfs.common.utils.SPHelper;
import com.evledex.dzfs.communication.io.server.AbsIoManager;
import com.evledex.dzfs.entity.BusinessLog;
import com.evledex.dzfs.entity.BusinessLogResp;
import com.evledex.dzfs.entity.GongDanBean;
import com.evledex.dzfs.entity.TemplateJsonEntity;
import com.socks.library.L;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApp extends MultiDexApplication {
    /**
     * Null until onCreate runs, so getInstance() returns null before the application is created.
     */
    private static MyApp instance;
    private static final String TAG = "dzfs";
    /**
     * Starts as WIFI_MODE, but getMode() replaces it with the stored value on every call.
     */
    private int mode = Constant.WIFI_MODE;
    private AbsIoManager absIoManager;
    private String serverAddress;
    private WorkDirHelper workDirHelper;

    public String pdfTmpName ="";//用于存储pdf模板的ID，模板名称
    public boolean isLocal ;//判断需要用本地模板还是服务器模板
    public GongDanBean gongDanBean;//用于存储公单信息的
    public String remarkContent="";
    /**
     * Always four floats, all zero until a caller fills them in.
     */
    public float[] remarkPosition=new float[4];
    public List<TemplateJsonEntity.Pdf> pdfs=new ArrayList<>();
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup, so getInstance() returns this object from here on.
        instance = this;
        initBugly();
        workDirHelper = WorkDirHelper.init(this);
        // Has to follow WorkDirHelper.init, because the log directory comes from that helper.
        L.logDir = workDirHelper.getLogDir();
    }

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load before any application code uses them.
        MultiDex.install(this);
    }

    private void initBugly() {
        Beta.autoCheckUpgrade = true;
        Beta.showInterruptedStrategy = true;
        Beta.upgradeCheckPeriod = 10;
        Beta.strToastCheckingUpgrade = "检查更新";
        // The last argument turns off Bugly's debug mode. The Beta fields above are set first so
        // this init call picks them up.
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
    }

    public void setMode(int mode) {
        this.mode = mode;
        SPHelper.saveMode(this, mode);
    }

    public int getMode() {
        // Preferences are the source of truth: any value set by setMode in this or an earlier run
        // is read back here.
        this.mode = SPHelper.getMode(this);
        return this.mode;
    }

    public String getServerAddress() {
        serverAddress=SPHelper.getAddress(this);
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        SPHelper.saveAddress(this, serverAddress);
    }
    /**
     * 发送日志
     *
     * @param state   是否成功
     * @param action  执行的操作
     * @param content 操作内容
     * @param remarks 备注
     */
    public void postSysLog(final boolean state, String action, String content, String remarks) {
        // Without a current work order these stay empty strings, and the log is still sent.
        String optCode = "", mobile = "", busiId = "";
        if (gongDanBean != null) {
            optCode = gongDanBean.optCode;
            mobile = gongDanBean.mobile;
            busiId = gongDanBean.bussinessIdArr;
        }
        BusinessLog logBean = new BusinessLog(state,optCode, busiId, mobile, action, content, remarks);
        // A single endpoint takes several actions. "action" selects systemLog, and "data" carries
        // the log as JSON.
        String url = Constant.gongDanWebSite + "gongdanservice";
        Map<String, String> params = new HashMap<>();
        params.put("action", "systemLog");
        params.put("data", JsonUtil.Java2Json(logBean));
        // Fire-and-forget: the result only goes to Logcat, and a failed post is neither retried
        // nor reported to the caller.
        OKHttpUtils.asyncPost(url, params, new AbsDataCallback<BusinessLogResp>() {
            @Override
            public void onSuccess(BusinessLogResp data) {
                Log.d("postLog", "发送日志成功");
            }

            @Override
            public void onFailure(String reason, Throwable throwable) {
                Log.d("postLog", "发送日志失败");
            }
        });
    }
}
