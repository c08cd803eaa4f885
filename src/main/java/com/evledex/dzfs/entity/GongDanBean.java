/*
 * Holds the parameters of one electronic work order and turns them into a query-style string. The
 * Intent constructor reads most fields from extras. It replaces a missing PDF path, a non-HTTP
 * site address and malformed position pairs with defaults. It also writes a valid site address to
 * the shared Constant.gongDanWebSite. Last, it builds the upload folder and the PDF and ZIP names
 * from today's date, the area code, the mobile number and one random ID. toString then joins the
 * fields as key=value pairs separated by "&", and uses getEmail and isNeedPost for the two mail
 * fields.
 */
package com.evledex.dzfs.entity;

import android.content.Intent;
import android.text.TextUtils;

import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * 工单信息模型
 */
public class GongDanBean
{
    /**
     * toString writes the literal "saveGongDan" and does not read this field.
     */
    public String methodName = "saveGongDan";
    public String isRepeatOrder = "false";
    public String issign = "1";
    /**
     * A placeholder that the Intent constructor replaces with "/<today>/<areaCode>/". Only the
     * no-argument constructor keeps it.
     */
    public String workorderurl = "/mobile/workorder/" + "2014-2-18" + "/" + "200" + "/";
    /**
     * A placeholder that the Intent constructor replaces with a name built from the mobile number
     * and a random ID.
     */
    public String gongdanname = "1382233939920140918115040" + "192168211500.pdf";
    public String postfilepath = "";
    public String postfilename = "";
    public String orderfilesize = "";
    /**
     * toString does not send this field; it sends isNeedPost(), which looks only at postto.
     */
    public String isneedpost = "N";
    /**
     * Empty by default. When it is set, getEmail and isNeedPost switch to the mail-sending values.
     */
    public String postto = "";
    public String insertdate = "2014-2-18";
    public String zdbh = "11";
    public String isscan = "0";
    public String isReadCard = "0";
    public String email = "";
    public boolean isSign = false;
    public boolean isStamp = false;
    public boolean isDigitalSign = false;
    public boolean isPic = false;
    /**
     * Set only by the Intent constructor, with the same random ID as gongdanname, so the PDF and
     * the ZIP can be matched.
     */
    public String outZipName = "";
    public boolean isReadonly = false;

    /**
     * Filled from Intent extras. Some extra keys differ from the field names, for example
     * "businessContext" feeds bussinessContextArr. A missing extra leaves the field null.
     */
    public String bussinessDate;
    public String bussinessContextArr;
    public String authTypeArr;
    public String bussinessIdArr;
    public String bussinessTypeArr;
    public String businessMemo;
    public String systemCode;
    public String addProductId;
    public String addProductName;
    public String delProductId;
    public String delProductName;
    public String addItemsId;
    public String addItemsName;
    public String deltemsId;
    public String delItemsName;
    public String recordMemo;
    public String optCode;
    public String optName;
    public String mobile;
    public String customerName;
    public String idCard;
    public String areaCode;
    public String unionPrint;
    public String ext1;
    public String ext2;
    public String ext3;

    public String imageSystemIdArr;
    public String brand;
    public String bussinessTypes;
    public String pdfPath;
    public String gongdanHttp;

    //测试数据
    private void initTest(){
        this.bussinessDate = "2016-09-05 16:16:00";
        this.bussinessContextArr = "经办人：宋**§证件号码：******************§业务类型：产品变更§优惠费用：0.00                     实收费用：200.00§支付方式信息：  现金(200.00)§鉴权方式：用户凭证件§订购产品：  4G主资费套餐  158元4G上网套餐§4G上网套餐升级优惠，送12个月国内4G流量1598M  全品牌158元4G上网套餐§1402106 2014年自带机入网4G客户获赠优惠积分营销活动-送200元优惠积分（分2个月赠送）§(1402285448671)世界杯升级4G充存送清凉积分-预存100元送加多宝饮料积分1份§(1402285448671)世界杯升级4G充存送清凉积分-预存100元送加多宝饮料积分1份§158元4G上网套餐12个月合约优惠（2014版）  4G服务功能  4G省内流量0元15G优惠§退订产品：  128元4G商旅套餐  全球通128元4G商旅套餐§4G商旅套餐升级优惠，送12个月400M省内4G单模、100M省内通用流量";
        this.authTypeArr = "AuthCheckB";
        this.bussinessIdArr = "750140210149698340";
        this.bussinessTypeArr = "ChangeProduct";
        this.businessMemo = "111";
        this.recordMemo = "2222";
        this.optCode = "ZF";
        this.optName = "张飞";
        this.systemCode = "008";
        this.mobile = "338680141091";
        this.customerName = "测试人员";
        this.idCard = "442112112052314";
        this.imageSystemIdArr = "112312412";
        this.areaCode = "757";
        this.unionPrint = "0";
        this.ext1 = "BrandGotone";
        this.ext2 = "广州大道营业厅";
        this.brand = "BrandTD";
        this.bussinessTypes = "ChangeProduct";
    }

    /**
     * Each array holds a pair of ints. The Intent constructor restores these same defaults when an
     * extra is missing or its length is not exactly two.
     */
    public int[] customerSign = {120, 160};
    public int[] dgStamp = {380, 150};
    public int[] groupStamp = {400, 50};
    /**
     * Read from the "isDigital" extra, and false when that extra is absent.
     */
    public boolean isNeedDigital;
    public String gongdanId;
    /**
     * Sent by toString under the key SECURITY_CODE, not under its own name.
     */
    public String broadBandCode;

    /**
     * Keeps every field initializer, including the placeholder path and file name.
     */
    public GongDanBean(){
    }

    //从intent读取工单参数
    public GongDanBean(Intent intent){
        this.bussinessDate = intent.getStringExtra("bussinessDate");
        this.bussinessContextArr = intent.getStringExtra("businessContext");
        this.authTypeArr = intent.getStringExtra("authType");
        this.bussinessIdArr = intent.getStringExtra("businessId");
        this.bussinessTypeArr = intent.getStringExtra("businessType");
        this.businessMemo = intent.getStringExtra("businessMemo");
        this.systemCode = intent.getStringExtra("systemCode");
        this.addProductId = intent.getStringExtra("addProductId");
        this.addProductName = intent.getStringExtra("addProductName");
        this.delProductId = intent.getStringExtra("delProductId");
        this.delProductName = intent.getStringExtra("delProductName");
        this.addItemsId = intent.getStringExtra("addItemsId");
        this.addItemsName = intent.getStringExtra("addItemsName");
        this.deltemsId = intent.getStringExtra("deltemsId");
        this.delItemsName = intent.getStringExtra("delItemsName");
        this.recordMemo = intent.getStringExtra("recordMemo");
        this.optCode = intent.getStringExtra("optCode");
        this.optName = intent.getStringExtra("optName");
        this.mobile = intent.getStringExtra("mobile");
        this.customerName = intent.getStringExtra("customerName");
        this.idCard = intent.getStringExtra("idCard");
        this.areaCode = intent.getStringExtra("areaCode");
        this.unionPrint = intent.getStringExtra("unionPrint");
        this.ext1 = intent.getStringExtra("ext1");
        this.ext2 = intent.getStringExtra("ext2");
        this.ext3 = intent.getStringExtra("ext3");
        this.imageSystemIdArr = intent.getStringExtra("imageSystemId");
        this.brand = intent.getStringExtra("brand");
        this.bussinessTypes = intent.getStringExtra("bussinessTypes");
        this.pdfPath = intent.getStringExtra("pdfPath");
        this.gongdanHttp = intent.getStringExtra("gongdanHttp");
        this.broadBandCode = intent.getStringExtra("broadBandCode");

        // Falls back to template_group.pdf in the templates folder when the path is null, blank or
        // names no existing file. A given path is never checked to be a PDF.
        if (pdfPath == null || "".equals(pdfPath.trim()) || !new File(pdfPath).exists()){
            this.pdfPath = new File(WorkDirHelper.getInstance().getTemplatesDir(), "template_group.pdf").getAbsolutePath();
        }

        if (gongdanHttp == null || !gongdanHttp.toLowerCase().startsWith("http")){
            this.gongdanHttp = null;
        }
        // Writes to a static value that other code reads. It is overwritten only by a valid
        // address; otherwise the earlier value stays.
        if (this.gongdanHttp != null){
            Constant.gongDanWebSite = this.gongdanHttp;
        }

        // These overwrite the field initializers, so the checks below must run before any use, or
        // toString could fail on a null or short array.
        this.customerSign = intent.getIntArrayExtra("customerSign");
        this.dgStamp = intent.getIntArrayExtra("dgStamp");
        this.groupStamp = intent.getIntArrayExtra("groupStamp");

        if (this.customerSign == null || this.customerSign.length != 2)
            this.customerSign = new int[]{120, 160};

        if (this.dgStamp == null || this.dgStamp.length != 2)
            this.dgStamp = new int[]{380, 150};

        if (this.groupStamp == null || this.groupStamp.length != 2)
            this.groupStamp = new int[]{400, 50};

        // getBooleanExtra returns the default false when the key is absent.
        this.isNeedDigital = intent.getBooleanExtra("isDigital", false);

        // Today's date in "yyyy-MM-dd" form becomes the first folder level of workorderurl.
        String today = StringUtils.dateToString(new Date(), "yyyy-MM-dd");
        // A UUID without its dashes is 32 hex characters. Using one ID for both names ties the PDF
        // to its ZIP.
        String rndId = UUID.randomUUID().toString().replaceAll("-", "");
        // With area code "A1" this gives "/<today>/A1/". A null area code is concatenated as the
        // text "null".
        this.workorderurl = "/" + today + "/" + this.areaCode + "/";
        // The mobile number is the prefix before "@", so a null mobile gives a name starting with
        // "null@". For example, mobile M gives "M@<rndId>_dzdg.pdf".
        this.gongdanname = this.mobile + "@" + rndId + "_dzdg.pdf";      //电子工单名称前缀为手机号码
        this.outZipName = this.mobile + "@" + rndId + "_dzdg.zip";
    }

    /**
     * 如果不需要发送到139邮箱，则返回空字符串
     */
    public String getEmail(){
        // The emptiness test looks at the untrimmed value, so a postto of only spaces is not empty
        // and yields just the fixed mail domain.
        return (TextUtils.isEmpty(this.postto)) ? "" : StringUtils.trimToEmpty(this.postto) + "@139.com";
    }

    private String isNeedPost(){
        // Uses the same emptiness test as getEmail, so "Y" always goes with a non-empty email
        // value.
        return (TextUtils.isEmpty(this.postto)) ? "N" : "Y";
    }

    @Override
    public String toString(){
        // Keys come out in this fixed order, each as "&key=value". Every value except the position
        // pairs passes through StringUtils.trimToEmpty.
        StringBuilder sb = new StringBuilder();
        // The only pair without a leading "&", so it must stay first.
        sb.append("methodName").append("=").append("saveGongDan");
        sb.append("&isRepeatOrder").append("=").append(StringUtils.trimToEmpty(this.isRepeatOrder));
        sb.append("&businessMemo").append("=").append(StringUtils.trimToEmpty(this.businessMemo));
        sb.append("&bussinessDate").append("=").append(StringUtils.trimToEmpty(this.bussinessDate));
        sb.append("&systemCode").append("=").append(StringUtils.trimToEmpty(this.systemCode));
        sb.append("&addProductId").append("=").append(StringUtils.trimToEmpty(this.addProductId));
        sb.append("&addProductName").append("=").append(StringUtils.trimToEmpty(this.addProductName));
        sb.append("&delProductId").append("=").append(StringUtils.trimToEmpty(this.delProductId));
        sb.append("&delProductName").append("=").append(StringUtils.trimToEmpty(this.delProductName));
        sb.append("&addItemsId").append("=").append(StringUtils.trimToEmpty(this.addItemsId));
        sb.append("&addItemsName").append("=").append(StringUtils.trimToEmpty(this.addItemsName));
        sb.append("&deltemsId").append("=").append(StringUtils.trimToEmpty(this.deltemsId));
        sb.append("&delItemsName").append("=").append(StringUtils.trimToEmpty(this.delItemsName));
        sb.append("&recordMemo").append("=").append(StringUtils.trimToEmpty(this.recordMemo));
        sb.append("&optCode").append("=").append(StringUtils.trimToEmpty(this.optCode));
        sb.append("&optName").append("=").append(StringUtils.trimToEmpty(this.optName));
        sb.append("&mobile").append("=").append(StringUtils.trimToEmpty(this.mobile));
        sb.append("&customerName").append("=").append(StringUtils.trimToEmpty(this.customerName));
        sb.append("&idCard").append("=").append(StringUtils.trimToEmpty(this.idCard));
        sb.append("&areaCode").append("=").append(StringUtils.trimToEmpty(this.areaCode)); //客户区号
        sb.append("&unionPrint").append("=").append(StringUtils.trimToEmpty(this.unionPrint));
        sb.append("&ext1").append("=").append(StringUtils.trimToEmpty(this.ext1));
        sb.append("&ext2").append("=").append(StringUtils.trimToEmpty(this.ext2));
        sb.append("&ext3").append("=").append(StringUtils.trimToEmpty(this.ext3));
        sb.append("&issign").append("=").append(StringUtils.trimToEmpty(this.issign));   //是否需要手签 0：不需要 1：需要 默认为1
        sb.append("&workorderurl").append("=").append(StringUtils.trimToEmpty(this.workorderurl));  //工单路径
        sb.append("&gongdanname").append("=").append(StringUtils.trimToEmpty(this.gongdanname));   //工单名称
        sb.append("&postfilepath").append("=").append(StringUtils.trimToEmpty(this.postfilepath));  //作废文件存储路径
        sb.append("&postfilename").append("=").append(StringUtils.trimToEmpty(this.postfilename));  //作废文件存储名称
        sb.append("&orderfilesize").append("=").append(StringUtils.trimToEmpty(this.orderfilesize));  //订单工单文件大小（K）
        sb.append("&isneedpost").append("=").append(isNeedPost());    //是否需要发送到139邮箱
        sb.append("&postto").append("=").append(StringUtils.trimToEmpty(this.postto));      //邮箱的地址
        sb.append("&insertdate").append("=").append(StringUtils.trimToEmpty(this.insertdate));   //下单日期
        sb.append("&zdbh").append("=").append(StringUtils.trimToEmpty(this.zdbh));
        sb.append("&isscan").append("=").append(StringUtils.trimToEmpty(this.isscan));     //是否走扫描件传送方式
        sb.append("&bussinessContextArr").append("=").append(StringUtils.trimToEmpty(this.bussinessContextArr));//业务内容
        sb.append("&authTypeArr").append("=").append(StringUtils.trimToEmpty(this.authTypeArr));
        sb.append("&bussinessIdArr").append("=").append(StringUtils.trimToEmpty(this.bussinessIdArr));
        sb.append("&bussinessTypeArr").append("=").append(StringUtils.trimToEmpty(this.bussinessTypeArr));
        sb.append("&imageSystemIdArr").append("=").append(StringUtils.trimToEmpty(this.imageSystemIdArr));
        sb.append("&isReadCard").append("=").append(StringUtils.trimToEmpty(this.isReadCard));
        // The broadband code goes out under this key name.
        sb.append("&SECURITY_CODE").append("=").append(StringUtils.trimToEmpty(this.broadBandCode));
        // This line and the next need two-element arrays. groupStamp is never written out.
        sb.append("&customerSign").append("=").append(this.customerSign[0]).append(":").append(this.customerSign[1]);
        sb.append("&dgStamp").append("=").append(this.dgStamp[0]).append(":").append(this.dgStamp[1]);
        // Comes last. It holds "" when postto is empty, so the pair reads "&email=".
        sb.append("&email").append("=").append(getEmail());

        return sb.toString();
    }
}
