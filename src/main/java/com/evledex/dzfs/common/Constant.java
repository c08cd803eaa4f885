/*
 * Holds values shared across the app: connection modes, the work-order server base address, field
 * keys for business data, request and result codes, working directory and file names, the
 * FileProvider authority, socket settings and upload result codes. AppInitializer lists some of
 * the same asset names, StampHelper reads outFileName and PDF_PWD, and FileUploadHelper sets
 * UPLOAD_ZIP_SUCCESS. Most values are final; gongDanWebSite is not.
 */
package com.evledex.dzfs.common;

public class Constant {
    /**
     * -1 is kept apart from USB_MODE (1) and WIFI_MODE (2), so a stored mode can be told apart
     * from "never chosen".
     */
    public static final int UNCONFIG_MODE = -1;//未设置

    public final static int USB_MODE = 1;
    public final static int WIFI_MODE = 2;

    /**
     * Not final, so the address can be replaced at runtime; the trailing slash lets request paths
     * be appended directly.
     */
    public static String gongDanWebSite = "http://203.0.113.10:9080/service/";

    public static final String BUGLY_APPID = "YOUR_BUGLY_APPID";
    public static final String testTxtName = "data.txt";


    /**
     * The key strings are matched exactly, spelling and case included (ImageUrl and PdfUrl start
     * in upper case), so changing a value breaks any producer still using the old key.
     */
    public static final String Brand = "brand";
    public static final String Mobile = "mobile";
    public static final String AreaCode = "areaCode";
    public static final String BussinessDate = "bussinessDate";
    public static final String SystemCode = "systemCode";
    public static final String AuthType = "authType";
    public static final String OptCode = "optCode";
    public static final String OptName = "optName";
    public static final String BusinessId = "businessId";
    public static final String BusinessType = "businessType";
    public static final String CustomerName = "customerName";
    public static final String BusinessContext = "businessContext";
    public static final String Ext2 = "ext2";
    public static final String Ext3 = "ext3";
    public static final String ImageUrl = "ImageUrl";
    public static final String PdfUrl = "PdfUrl";
    public static final String isSucceed = "isSucceed";


    /**
     * Success is 0 and failure -1, unlike SUCCESS below, which is 200.
     */
    public static final int DOWNLOAD_PDF_SUCCESS = 0;
    public static final int DOWNLOAD_PDF_FAIL = -1;
    public static final String FROM_SPLASH = "from_splash";
    public static final String EXTRA_PDF_OUTPUT_PATH = "extra_pdf_output_path";
    public static final String EXTRA_SEND_PHOTO_SUCCESS = "extra_send_photo_success";

    public static final int SUCCESS = 200;

    /**
     * 将图片加到pdf中
     */
    public final static int EXTRA_ADD_IMAGE_TO_PDF = 200;
    public final static int EXTRA_SEND_IMAGE_TO_PC = 201;
    /**
     * 开始上传
     */
    public final static int EXTRA_START_UPLOAD_UI = 300;

    /**
     * StampHelper passes this as bytes to PdfReader to open the protected work-order PDF.
     */
    public static final String PDF_PWD = "PDF_PASSWORD_PLACEHOLDER";

    /**
     * 摄像头拍照请求码
     */
    public static final int CAMERA_RESULT = 110;
    /**
     * 选取图片
     */
    public static final int PICK_IMAGE_RESULT = 120;
    /**
     * 添加图片请求码
     */
    public final static int EXTRA_ADD_IMAGE_TO_PDF_REQUEST = 500;

    public static final String workDir = "dzqm";
    public static final String DBNAME = "dzfs";
    public static final String pdfTemplatesDir = "templates";
    public static final String frontsDir = "fronts";
    public static final String logDir = "log";
    /**
     * 日志文件名前缀
     */
    public static final String LOG_FILE_NAME = "log_dzfs_";
    public static final String tmpDir = "tmp";
    public static final String recDir = "rec";
    public static final String uploadDir = "upload";
    /**
     * StampHelper writes its final stamped PDF under this name in the tmp directory.
     */
    public static final String outFileName = "dzgd.pdf";
    public static final String outTxtName = "dzgd.txt";
    /**
     * Same name as one of the PDF assets AppInitializer copies into the templates directory.
     */
    public static final String WAIT_PDF = "wait.pdf";
    /**
     * 共享文件 FileProvider 的 authority
     */
    public static final String AUTHORITY = "dzfs.provider";

    //重连最大的设置
    public static final int RECONNECT_MAX = 5;
    //服务器端口
    public static final int SERVER_PORT = 22201;
    public static final String UPLOAD_SUCCESS_MESSAGE = "上传成功";
    /**
     * FileUploadHelper sets only UPLOAD_ZIP_SUCCESS (1).
     */
    public static final int UPLOAD_ZIP_FAIL = 0;
    public static final int UPLOAD_ZIP_SUCCESS = 1;
    public static final int UPLOAD_ZIP_CHANGE_TO_OFFLINE = 2;
    //离线数据推送成功
    public static final String UPLOAD_ZIP_TO_OFFLINE_MESSAGE = "已成功提交离线处理";




}
