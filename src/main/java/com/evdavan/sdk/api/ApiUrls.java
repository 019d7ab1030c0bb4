/*
 * Holds the endpoint URLs the SDK calls as mutable static strings, each built by joining a host
 * with a fixed path. Class loading reads baseUrl, forumUrl and the passport host from system
 * properties, falling back to defaults, and builds the path fields from them in declaration order;
 * the static block then fills the open-API and activity fields through initOpenApiUrls.
 * switchServer later swaps baseUrl between two fixed hosts and rebuilds each baseUrl-based field,
 * so a caller should read a field at the time of each request rather than copy it once. Fields
 * built from forumUrl or the passport host keep the values set at class load.
 */
package com.evdavan.sdk.api;

public class ApiUrls {
    /**
     * These public fields have no initializer, so they stay null until the static block runs
     * initOpenApiUrls. Because they carry no initializer, nothing later in class initialization
     * overwrites what that call assigns.
     */
    public static String openApiUpdatePwdByEmailUrl;
    public static String activityBindUrl;
    public static String activityQueryUrl;
    public static String activityUnbindUrl;
    public static String delContactInfoUrl;
    public static String openApiValidateUrl;
    public static String secureLoginUrl;
    public static String smsLoginUrl;
    public static String weiboNativeLoginUrl;
    public static String qqNativeLoginUrl;
    public static String weixinNativeLoginUrl;
    public static String fastSmsLoginUrl;
    public static String pwNativeLoginUrl;
    public static String openApiCheckUserIdentificationUrl;
    public static String facialInitUrl;
    public static String facialCheckUrl;
    /**
     * Declared before every field that concatenates it, as Java requires for a simple-name
     * reference in a static initializer, so its value is settled before they run. It is read from
     * the evdavan.baseUrl system property once, at class load. After any switchServer call it
     * holds one of the two hosts hard-coded in that method, and the property value no longer
     * applies.
     */
    protected static String baseUrl = System.getProperty("evdavan.baseUrl", "https://user.sdk-vendor.example");
    /**
     * Read from evdavan.forumUrl once at class load; switchServer never changes it.
     */
    public static String forumUrl = System.getProperty("evdavan.forumUrl", "http://bbs.sdk-vendor.example");
    /**
     * Chooses the host that the next switchServer call moves to: true picks the sapi host and
     * false the user host, and each call then inverts the flag. Starting from true, the first call
     * moves to the sapi host, the second back to the user host, the third to sapi again.
     */
    public static boolean useTestServer = true;
    public static String initConfigUrl = baseUrl + "/m/newApi/initConfig";
    /**
     * Final and built from forumUrl at class load, so neither switchServer nor a later assignment
     * to forumUrl changes it.
     */
    protected static final String sdkApiUrl = forumUrl + "/api/laohusdk/index.php";

    protected static String serviceTermsUrl = baseUrl + "/m/newApi/mobile/serviceTerms";
    // 用户
    protected static String userInfoUrl = baseUrl + "/m/newApi/getUserInfo";
    protected static String sdkValidateUrl = baseUrl + "/m/newApi/sdkValidate";
    protected static String remindUrl = baseUrl + "/m/newApi/remind";

    // 活动，消息
    protected static String newTipMsgUrl = baseUrl + "/m/newApi/getNewTipMsgUpdated";
    protected static String floatConfigUrl = baseUrl + "/m/newApi/getFloatConfig";

    protected static String sendPhoneCaptchaUrl = baseUrl + "/m/newApi/sendPhoneCaptcha";
    protected static String sendPhoneCaptchaForGameUrl = baseUrl + "/m/newApi/sendPhoneCaptchaForGame";
    protected static String checkPhoneCaptchaUrl = baseUrl + "/m/newApi/checkPhoneCaptcha";
    protected static String checkEmailCaptchaUrl = baseUrl + "/m/newApi/checkEmailCaptcha";

    protected static String checkEmailCaptchaAndBindUrl = baseUrl + "/m/newApi/checkEmailCaptchaAndBind";
    protected static String checkPhoneCaptchaAndBindUrl = baseUrl + "/m/newApi/checkPhoneCaptchaAndBind";
    protected static String gameCheckPhoneCaptchaAndBindUrl = baseUrl + "/m/newApi/game/checkPhoneCaptchaAndBind";
    protected static String addContactInfoUrl = baseUrl + "/m/newApi/add/contactInfo";

    protected static String onlineDevicesUrl = baseUrl + "/m/newApi/getOnLineDevices";
    protected static String offLineDeviceUrl = baseUrl + "/m/newApi/offLineOneDevice";
    protected static String checkUserIdentificationUrl = baseUrl + "/m/newApi/checkUserIdentification";
    protected static String getUserIdentificationUrl = baseUrl + "/m/newApi/getUserIdentification";
    protected static String sendEmailCaptchaUrl = baseUrl + "/m/newApi/sendEmailCaptcha";
    protected static String activeGameUrl = baseUrl + "/m/newApi/activeGame";
    protected static String changeNickNameUrl = baseUrl + "/m/newApi/changeNickName";
    protected static String uploadHeadImgUrl = baseUrl + "/m/newApi/uploadHeadImg";

    //更改登陆密码
    protected static String checkPhoneCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/checkPhoneCaptchaWithOutLogin";
    protected static String sendPhoneCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/sendPhoneCaptchaWithOutLogin";
    protected static String updatePwdByPhoneUrl = baseUrl + "/m/newApi/updatePwdByPhone";
    protected static String updatePwdByEmailUrl = baseUrl + "/m/newApi/updatePwdByEmail";
    protected static String sendEmailCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/sendEmailCaptchaWithOutLogin";
    protected static String checkEmailCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/checkEmailCaptchaWithOutLogin";


    //注册
    protected static String checkRegisterUsernameUrl = baseUrl + "/m/newApi/checkRegisterUsername";

    //查询用户是否设置过密码
    protected static String whetherSetPasswordUrl = baseUrl + "/m/newApi/query/whetherSetPassword";
    //获取用户区号列表
    protected static String areaCodeListUrl = baseUrl + "/m/newApi/areaCode/list";

    // 微博账户换T

    protected static String addTForSinaUrl = baseUrl + "/m/newApi/addTForSina";
    protected static String createNewPasswordUrl = baseUrl + "/m/newApi/createNewPassword";
    protected static String getAllMsgUrl = baseUrl + "/m/newApi/getAllMsg";
    protected static String getLatestMsgUrl = baseUrl + "/m/newApi/getLatestMsg";
    protected static String getWebViewUrl = baseUrl + "/m/newThird/getWebViewUrl";


    // 用户资料
    protected static String showUserInfoUrl = baseUrl + "/m/friends/showUserInfo";


    //短信接口
    protected static String getPmListsUrl = baseUrl + "/m/pm/getPmLists";
    protected static String hasNewPmUrl = baseUrl + "/m/pm/hasNewPm";
    protected static String getPmUrl = baseUrl + "/m/pm/getPm";
    protected static String getListMessagesUrl = baseUrl + "/m/pm/getListMessages";
    protected static String startPmUrl = baseUrl + "/m/pm/startPm";
    protected static String sendPmUrl = baseUrl + "/m/pm/sendPm";

    // 多人短信接口

    protected static String getListMembersUrl = baseUrl + "/m/pm/getListMembers";
    protected static String deleteAllMsgUrl = baseUrl + "/m/pm/deleteAllMsg";
    protected static String quitPmListUrl = baseUrl + "/m/pm/quitPmList";
    protected static String modifySubjectUrl = baseUrl + "/m/pm/modifySubject";
    protected static String addMemberUrl = baseUrl + "/m/pm/addMember";
    // 发送图片语音
    protected static String sendMediaPmUrl = baseUrl + "/m/pm/sendMediaPm";
    //建立图片咨询
    protected static String startMediaPmUrl = baseUrl + "/m/pm/startMediaPm";
    protected static String getPmMultiBytesUrl = baseUrl + "/m/pm/getPmMultiBytes1";

    //kefu接口
    protected static String kefuUrl = baseUrl + "/m/toKefu";
    /**
     * closeAccountUrl is reassigned in switchServer along with the other URLs.
     */
    protected static String closeAccountUrl = baseUrl + "/m/newApi/kefu/closeAccount";

    //扫一扫
    protected static String sdkCheckQrUrl = baseUrl + "/qr/sdkCheckQR";
    protected static String sdkBindLoginQrUrl = baseUrl + "/qrLogin/sdkBindLoginQR";
    protected static String generateQrUrl = baseUrl + "/qrLogin/generateQR";
    protected static String getUrlQrcodeUrl = baseUrl + "/qr/getUrlQrcode";

    //查询对应客服
    protected static String keyAccountQueryUrl = baseUrl + "/m/newApi/kefu/keyAccount/query";
    //发送手机验证码
    public static String sendPhoneCaptchaFromGameUrl = baseUrl + "/m/newApi/sendPhoneCaptchaFromGame";
    //验证手机验证码
    public static String validatePhoneCaptchaUrl = baseUrl + "/m/newApi/validatePhoneCaptcha";


    // ================================第三方接口=====================================//
    // 验证登录信息
    public static String tortatixLoginDataUrl = System.getProperty("evdavan.passportUrl", "https://passport.game-portal.example") + "/sso/api/getLoginData";

    /**
     * Reads the evdavan.passportUrl property on its own rather than sharing a field with
     * tortatixLoginDataUrl. switchServer rebuilds neither passport URL, so both keep the host
     * resolved at class load.
     */
    public static String tortatixLoginUrl = System.getProperty("evdavan.passportUrl", "https://passport.game-portal.example") + "/sso/api/login";

    public static String checkChargeQrUrl = baseUrl + "/qrCharge/androidCheckChargeQR";

    static {
        // Runs after every field initializer above it, because static initializers and static
        // blocks execute in text order. initOpenApiUrls therefore sees baseUrl as taken from the
        // system property or its default.
        initOpenApiUrls();
    }

    /**
     * Synchronized on the class, so two concurrent switchServer calls cannot interleave their flip
     * and rebuild, and each call moves the host exactly once. Whichever host is chosen, every
     * baseUrl-based field, including the open-API ones, ends up on the same host.
     */
    public synchronized static void switchServer() {
        // Reads the flag once into a local, so the host choice and the inversion below both use
        // the same value.
        final boolean isTest = useTestServer;
        if (isTest) {
            // Flag true, which is its value after class load: move to the sapi host.
            baseUrl = "https://sapi.sdk-vendor.example";
        } else {
            // Flag false: return to the host that is also the class-load default of baseUrl,
            // whatever evdavan.baseUrl held.
            baseUrl = "https://user.sdk-vendor.example";
        }
        // Inverted only after the host is chosen, so the next call goes the other way.
        useTestServer = !isTest;

        // From here on, each baseUrl-based field declared above is reassigned with the same path
        // as its initializer. A new endpoint field must be added both to its declaration and here,
        // or to initOpenApiUrls; otherwise it keeps the host it had at class load.
        initConfigUrl = baseUrl + "/m/newApi/initConfig";
        serviceTermsUrl = baseUrl + "/m/newApi/mobile/serviceTerms";
        // 用户
        userInfoUrl = baseUrl + "/m/newApi/getUserInfo";
        sdkValidateUrl = baseUrl + "/m/newApi/sdkValidate";
        remindUrl = baseUrl + "/m/newApi/remind";

        // 消息
        newTipMsgUrl = baseUrl + "/m/newApi/getNewTipMsgUpdated";
        floatConfigUrl = baseUrl + "/m/newApi/getFloatConfig";

        sendPhoneCaptchaUrl = baseUrl + "/m/newApi/sendPhoneCaptcha";
        sendPhoneCaptchaForGameUrl = baseUrl + "/m/newApi/sendPhoneCaptchaForGame";
        checkPhoneCaptchaUrl = baseUrl + "/m/newApi/checkPhoneCaptcha";
        checkEmailCaptchaUrl = baseUrl + "/m/newApi/checkEmailCaptcha";

        checkEmailCaptchaAndBindUrl = baseUrl + "/m/newApi/checkEmailCaptchaAndBind";
        checkPhoneCaptchaAndBindUrl = baseUrl + "/m/newApi/checkPhoneCaptchaAndBind";

        onlineDevicesUrl = baseUrl + "/m/newApi/getOnLineDevices";
        offLineDeviceUrl = baseUrl + "/m/newApi/offLineOneDevice";
        checkUserIdentificationUrl = baseUrl + "/m/newApi/checkUserIdentification";
        getUserIdentificationUrl = baseUrl + "/m/newApi/getUserIdentification";
        sendEmailCaptchaUrl = baseUrl + "/m/newApi/sendEmailCaptcha";
        activeGameUrl = baseUrl + "/m/newApi/activeGame";
        changeNickNameUrl = baseUrl + "/m/newApi/changeNickName";
        uploadHeadImgUrl = baseUrl + "/m/newApi/uploadHeadImg";

        //更改登陆密码
        checkPhoneCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/checkPhoneCaptchaWithOutLogin";
        sendPhoneCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/sendPhoneCaptchaWithOutLogin";
        updatePwdByPhoneUrl = baseUrl + "/m/newApi/updatePwdByPhone";
        updatePwdByEmailUrl = baseUrl + "/m/newApi/updatePwdByEmail";
        sendEmailCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/sendEmailCaptchaWithOutLogin";
        checkEmailCaptchaWithOutLoginUrl = baseUrl + "/m/newApi/checkEmailCaptchaWithOutLogin";

        //注册
        checkRegisterUsernameUrl = baseUrl + "/m/newApi/checkRegisterUsername";

        //查询用户是否设置过密码
        whetherSetPasswordUrl = baseUrl + "/m/newApi/query/whetherSetPassword";

        //获取用户区号列表
        areaCodeListUrl = baseUrl + "/m/newApi/areaCode/list";

        //微博账户换T
        addTForSinaUrl = baseUrl + "/m/newApi/addTForSina";
        createNewPasswordUrl = baseUrl + "/m/newApi/createNewPassword";
        getAllMsgUrl = baseUrl + "/m/newApi/getAllMsg";
        getLatestMsgUrl = baseUrl + "/m/newApi/getLatestMsg";
        getWebViewUrl = baseUrl + "/m/newThird/getWebViewUrl";

        //用户资料
        showUserInfoUrl = baseUrl + "/m/friends/showUserInfo";


        //短信文案
        getPmListsUrl = baseUrl + "/m/pm/getPmLists";
        hasNewPmUrl = baseUrl + "/m/pm/hasNewPm";
        getPmUrl = baseUrl + "/m/pm/getPm";
        getListMessagesUrl = baseUrl + "/m/pm/getListMessages";
        startPmUrl = baseUrl + "/m/pm/startPm";
        sendPmUrl = baseUrl + "/m/pm/sendPm";

        //多人短信

        getListMembersUrl = baseUrl + "/m/pm/getListMembers";
        deleteAllMsgUrl = baseUrl + "/m/pm/deleteAllMsg";
        quitPmListUrl = baseUrl + "/m/pm/quitPmList";
        modifySubjectUrl = baseUrl + "/m/pm/modifySubject";
        addMemberUrl = baseUrl + "/m/pm/addMember";

        //发送图片
        sendMediaPmUrl = baseUrl + "/m/pm/sendMediaPm";
        startMediaPmUrl = baseUrl + "/m/pm/startMediaPm";
        getPmMultiBytesUrl = baseUrl + "/m/pm/getPmMultiBytes1";

        //kefu接口
        kefuUrl = baseUrl + "/m/toKefu";
        closeAccountUrl = baseUrl + "/m/newApi/kefu/closeAccount";


        //扫一扫
        sdkCheckQrUrl = baseUrl + "/qr/sdkCheckQR";
        sdkBindLoginQrUrl = baseUrl + "/qrLogin/sdkBindLoginQR";
        generateQrUrl = baseUrl + "/qrLogin/generateQR";
        getUrlQrcodeUrl = baseUrl + "/qr/getUrlQrcode";

        keyAccountQueryUrl = baseUrl + "/m/newApi/kefu/keyAccount/query";
        gameCheckPhoneCaptchaAndBindUrl = baseUrl + "/m/newApi/game/checkPhoneCaptchaAndBind";
        addContactInfoUrl = baseUrl + "/m/newApi/add/contactInfo";


        sendPhoneCaptchaFromGameUrl = baseUrl + "/m/newApi/sendPhoneCaptchaFromGame";
        validatePhoneCaptchaUrl = baseUrl + "/m/newApi/validatePhoneCaptcha";

        checkChargeQrUrl = baseUrl + "/qrCharge/androidCheckChargeQR";
        // Rebuilt last, once baseUrl already holds the new host.
        initOpenApiUrls();
    }

    /**
     * Assigns the sixteen public fields declared without an initializer at the top of the class,
     * each as the current baseUrl followed by its path. For example, smsLoginUrl becomes baseUrl
     * followed by /openApi/sms/login. It is called from the static block at load and again at the
     * end of switchServer, so these fields always follow the current host.
     */
    private static void initOpenApiUrls() {
        openApiValidateUrl = baseUrl + "/openApi/sdkValidate";
        secureLoginUrl = baseUrl + "/openApi/secureLogin";
        smsLoginUrl = baseUrl + "/openApi/sms/login";
        weiboNativeLoginUrl = baseUrl + "/openApi/third/weiboNativeLogin";
        qqNativeLoginUrl = baseUrl + "/openApi/third/qqNativeLogin";
        weixinNativeLoginUrl = baseUrl + "/openApi/third/weixinNativeLogin";
        fastSmsLoginUrl = baseUrl + "/openApi/sms/fast/login";
        pwNativeLoginUrl = baseUrl + "/openApi/third/pwNativeLogin";
        openApiCheckUserIdentificationUrl = baseUrl + "/openApi/checkUserIdentification";
        facialInitUrl = baseUrl + "/openApi/facial/init";
        facialCheckUrl = baseUrl + "/openApi/facial/check";

        openApiUpdatePwdByEmailUrl = baseUrl + "/openApi/updatePwdByEmail";

        activityBindUrl = baseUrl + "/m/newThird/activityWmPassport/bind";
        activityQueryUrl = baseUrl + "/m/newThird/activityWmPassport/query";
        activityUnbindUrl = baseUrl + "/m/newThird/activityWmPassport/unbind";
        delContactInfoUrl = baseUrl + "/m/newApi/del/contactInfo";
    }
}
