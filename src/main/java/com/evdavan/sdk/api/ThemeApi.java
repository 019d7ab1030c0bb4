/*
 * Runs the platform's HTTP traffic along one path: an endpoint method builds a new map,
 * executeRequest adds the common fields and the signature, request sends the map through execute,
 * open and readBody, and parse turns the body into the result type. Uploads take the same open and
 * readBody steps through Uploader with a multipart body. Forum calls go through forum and
 * forumResult into the ApiResponse envelope instead. Failures do not reach callers as exceptions:
 * an IO error is logged and becomes null, and the result methods turn null into a result with code
 * -1. fillCommonParams writes into the map it is given, so each call needs its own map.
 */
package com.evdavan.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AccountCheckResult;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.CategoryResult;
import com.evdavan.sdk.bean.ChargeInfo;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.FloatConfig;
import com.evdavan.sdk.bean.ForumConfig;
import com.evdavan.sdk.bean.ImageInfo;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.OnLineDevices;
import com.evdavan.sdk.bean.QrCheckResult;
import com.evdavan.sdk.bean.QrCodeInfo;
import com.evdavan.sdk.bean.QueryResult;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SubjectPage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.bean.ThemeComments;
import com.evdavan.sdk.bean.ThemeListPage;
import com.evdavan.sdk.bean.WebViewConfig;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StreamUtil;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The platform's HTTP client. Each endpoint method builds its fields, gets the common fields and
 * the signature through fillCommonParams, posts the form through HttpRequest and parses the JSON
 * answer ({"code":..,"message":..,"data":..}) into a NetworkResult of the endpoint's type.
 */
public class ThemeApi {
    private static final String TAG = "ThemeApi";

    /**
     * The application context is kept when one exists, so an instance made from an activity does
     * not hold on to that activity.
     */
    protected Context context;
    /**
     * One Uploader per instance; it reports to this instance's progressListener.
     */
    protected final Uploader uploader = new Uploader();
    private ImageCacheManager.ResultCallback progressListener;

    public ThemeApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setProgressListener(ImageCacheManager.ResultCallback progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Adds the app, channel and device fields every request carries, then the signature over them.
     */
    protected void fillCommonParams(Map<String, String> params) {
        // The app id, channel id and sign key are read from the main handler on every call, not
        // cached here.
        params.put("appId", Integer.toString(CorePlatform.getMainHandler().getDeviceCode(context)));
        params.put("channelId", Integer.toString(CorePlatform.getMainHandler().getDeviceStatus(context)));
        params.put("deviceId", DeviceUtil.getDeviceId(context));
        // The millisecond time changes the signed text, so two identical requests carry different
        // signatures.
        params.put("t", Long.toString(System.currentTimeMillis()));
        params.put("bid", context.getPackageName());
        params.put("sdkVersion", "4.14.8");
        // The signature is added last, over every field put before it. Since signWithKey skips
        // "sign", a map that already holds an old signature is signed the same as one without it.
        params.put("sign", signParams(params, true));
    }

    /**
     * The key the signature is made with: the app key given at init.
     */
    protected String getSignKey() {
        return CorePlatform.getMainHandler().getDeviceName(context);
    }

    /**
     * Signs the fields with getSignKey. With skipEmpty the fields that HttpRequest leaves out of
     * the body (null or empty values) are left out of the signature too.
     */
    protected String signParams(Map<String, String> params, boolean skipEmpty) {
        // Keeps only the fields that will be sent: with skipEmpty, a null or empty value, such as
        // the null areaCodeId that sendAuthCode can pass, is left out of both the signed text and
        // the body.
        Map<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (skipEmpty && TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            signed.put(entry.getKey(), entry.getValue());
        }
        // An encoding failure gives an empty signature instead of an exception.
        try {
            return sign(signed, getSignKey());
        } catch (UnsupportedEncodingException e) {
            Logger.logError(TAG, "sign: " + e.getMessage());
            return "";
        }
    }

    protected String sign(Map<String, String> params, String key) throws UnsupportedEncodingException {
        return signWithKey(params, key, true);
    }

    /**
     * MD5 (lower-case hex) of the fields sorted by name as k=v pairs joined by "&", followed by
     * "&key=" and the key. The field "sign" itself is never signed. With encode the values are
     * URL-encoded (UTF-8) in the signed text.
     */
    protected String signWithKey(Map<String, String> params, String key, boolean encode)
            throws UnsupportedEncodingException {
        StringBuilder text = new StringBuilder();
        // Sorts again by key, so a caller may pass an unsorted map. For example, fields t=5,
        // appId=3 and sign=x with key k give the text "appId=3&t=5&key=k". With encode, a space in
        // a value becomes "+". A null value gives "name=".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey())) {
                continue;
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            text.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value).append('&');
        }
        text.append("key=").append(key == null ? "" : key);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Each of the 16 digest bytes becomes two lower-case hex digits, 32 characters in
                // all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires MD5 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    protected <T> NetworkResult<T> requestResult(String url, Map<String, String> params, TypeToken<NetworkResult<T>> typeToken) {
        return executeRequest(url, params, true, typeToken);
    }

    /**
     * Adds the common fields, sends the request (a form POST, or a GET with the fields in the
     * query) and parses the answer. A failed request or an answer that is not JSON gives code -1.
     */
    protected <T> NetworkResult<T> executeRequest(String url, Map<String, String> params, boolean post,
                                                  TypeToken<NetworkResult<T>> typeToken) {
        // Adds the common fields to the caller's map, so the endpoint methods pass a freshly built
        // map each time.
        fillCommonParams(params);
        // A true post maps to type 1, a form POST; false maps to 0, a GET with the fields in the
        // query.
        String response = request(url, post ? (short) 1 : (short) 0, params);
        return parseResult(response, typeToken);
    }

    protected <T> NetworkResult<T> parseResult(String response, TypeToken<NetworkResult<T>> typeToken) {
        NetworkResult<T> result = parse(response, typeToken);
        // A null from parse covers an empty or failed response and JSON that does not parse. The
        // result then has code -1 and nothing else set.
        if (result == null) {
            result = new NetworkResult<>();
            result.setCode(-1);
        }
        return result;
    }

    /**
     * Sends the fields as they are (type 0 GET, otherwise a form POST) and returns the body, or
     * null when the request fails.
     */
    public String request(String url, short type, Map<String, String> params) {
        // execute either returns the body or throws, so a null return here comes only from an
        // IOException.
        HttpRequest httpRequest = new HttpRequest(context, url, type, params);
        try {
            byte[] body = execute(httpRequest);
            return body == null ? null : new String(body, "UTF-8");
        } catch (IOException e) {
            Logger.logError(TAG, "request " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * GET of raw bytes (images, scripts); null on failure.
     */
    protected byte[] download(String url) {
        try {
            return execute(new HttpRequest(context, url, (short) 0, null));
        } catch (IOException e) {
            Logger.logError(TAG, "download " + url + ": " + e.getMessage());
            return null;
        }
    }

    private HttpURLConnection open(HttpRequest httpRequest, String url) throws IOException {
        URL target = new URL(url);
        // The connection goes through the request's proxy when it has one.
        HttpURLConnection connection = (HttpURLConnection) (httpRequest.getProxy() != null
                ? target.openConnection(httpRequest.getProxy()) : target.openConnection());
        connection.setConnectTimeout(httpRequest.getConnectTimeout());
        connection.setReadTimeout(httpRequest.getReadTimeout());
        connection.setRequestProperty("User-Agent", httpRequest.getUserAgent());
        // Cookie is set only when present. The extra headers are set after it, and
        // setRequestProperty replaces an existing value, so a header named User-Agent or Cookie
        // among them wins over the values above.
        if (!TextUtils.isEmpty(httpRequest.getCookie())) {
            connection.setRequestProperty("Cookie", httpRequest.getCookie());
        }
        if (httpRequest.getHeaders() != null) {
            for (Map.Entry<String, String> header : httpRequest.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Runs the request described by httpRequest and returns the body of a 200 answer.
     */
    protected byte[] execute(HttpRequest httpRequest) throws IOException {
        // The same encoded string is the query of a GET and the body of a POST. For a GET it is
        // appended with "&" when the url already has a query: "p?a=1" with "b=2" becomes
        // "p?a=1&b=2".
        String query = httpRequest.encodeParams();
        boolean post = httpRequest.getRequestType() != 0;
        String url = httpRequest.getUrl();
        if (!post && !TextUtils.isEmpty(query)) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = open(httpRequest, url);
        try {
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // A null query posts an empty body.
                byte[] body = (query == null ? "" : query).getBytes("UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            return readBody(connection);
        } finally {
            // The connection is disconnected only after readBody has copied the whole body, and
            // also when a step above throws.
            connection.disconnect();
        }
    }

    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        // Any status other than 200, including other 2xx codes, throws. request, download and
        // getBytes then log it and return null.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtil.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, String> params() {
        return new HashMap<>();
    }

    /**
     * A null account gives an empty map, so the request goes out without userId and token.
     */
    private Map<String, String> params(Account account) {
        Map<String, String> params = new HashMap<>();
        if (account != null) {
            params.put("userId", String.valueOf(account.getUserId()));
            params.put("token", account.getToken());
        }
        return params;
    }

    private Map<String, String> currentParams() {
        // Reads the logged-in account from the main handler at call time.
        return params(CorePlatform.getMainHandler().getAccount(context));
    }

    private static Map<String, String> with(Map<String, String> params, String... pairs) {
        // Reads the arguments two at a time as name and value; an odd last name is ignored. For
        // example, with(m, "a", "1", "b") adds only a=1. Null values are stored as null and are
        // left out when signing.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Despite its name, every typed request also goes through requestResult, which always posts;
     * this one only fixes the result type to Object.
     */
    private NetworkResult<Object> post(String url, Map<String, String> params) {
        return requestResult(url, params, new TypeToken<NetworkResult<Object>>() {
        });
    }

    public NetworkResult<ServerConfig> getServerConfig() {
        return requestResult(ApiUrls.initConfigUrl, params(), new TypeToken<NetworkResult<ServerConfig>>() {
        });
    }

    public NetworkResult<Object> requestTerms() {
        return post(ApiUrls.serviceTermsUrl, currentParams());
    }

    /**
     * userId and token come from the arguments, not from an Account.
     */
    public NetworkResult<Account> fetchAccount(String userId, String token) {
        return requestResult(ApiUrls.userInfoUrl, with(params(), "userId", userId, "token", token),
                new TypeToken<NetworkResult<Account>>() {
                });
    }

    public NetworkResult<Object> checkToken(Account account) {
        return post(ApiUrls.sdkValidateUrl, params(account));
    }

    /**
     * The data says whether the account has new tips to show.
     */
    public NetworkResult<Boolean> verifyAccount(Account account) {
        return requestResult(ApiUrls.remindUrl, params(account), new TypeToken<NetworkResult<Boolean>>() {
        });
    }

    public NetworkResult<List<SystemSession>> fetchSystemMessages(Account account, long chatMsgId, long sysMsgId,
                                                                  long leaveMsgId) {
        return requestResult(ApiUrls.newTipMsgUrl, with(params(account), "chatMsgId", String.valueOf(chatMsgId),
                "sysMsgId", String.valueOf(sysMsgId), "leaveMsgId", String.valueOf(leaveMsgId)),
                new TypeToken<NetworkResult<List<SystemSession>>>() {
                });
    }

    public NetworkResult<FloatConfig> getFloatConfig() {
        return requestResult(ApiUrls.floatConfigUrl, currentParams(), new TypeToken<NetworkResult<FloatConfig>>() {
        });
    }

    public NetworkResult<QueryResult> queryBigR(int serverId, String roleId) {
        return requestResult(ApiUrls.keyAccountQueryUrl, with(currentParams(), "serverId", String.valueOf(serverId),
                "roleId", roleId), new TypeToken<NetworkResult<QueryResult>>() {
        });
    }

    public NetworkResult<ArrayList<CountryCode>> getCountryCodes() {
        return requestResult(ApiUrls.areaCodeListUrl, params(), new TypeToken<NetworkResult<ArrayList<CountryCode>>>() {
        });
    }

    /**
     * Code 10008 means the name is already registered.
     */
    public NetworkResult<AccountCheckResult> checkAccount(String username) {
        return requestResult(ApiUrls.checkRegisterUsernameUrl, with(params(), "username", username),
                new TypeToken<NetworkResult<AccountCheckResult>>() {
                });
    }

    /**
     * Whether the name is registered (with a password to log in by).
     */
    public NetworkResult<AccountCheckResult> whetherSetPassword(String username) {
        return requestResult(ApiUrls.whetherSetPasswordUrl, with(params(), "username", username),
                new TypeToken<NetworkResult<AccountCheckResult>>() {
                });
    }

    // Codes sent before login: type 10 find password, 16 SMS login, 17 voice, 18 SMS without area.

    public NetworkResult<Object> sendAuthCode(String cellphone, int type) {
        // Passes a null area code, which is left out of the signed and sent fields.
        return sendAuthCode(null, cellphone, type);
    }

    public NetworkResult<Object> sendAuthCode(String areaCodeId, String cellphone, int type) {
        return post(ApiUrls.sendPhoneCaptchaWithOutLoginUrl, with(params(), "areaCodeId", areaCodeId,
                "cellphone", cellphone, "type", String.valueOf(type)));
    }

    public NetworkResult<Object> sendEmailCode(String email) {
        return post(ApiUrls.sendEmailCaptchaWithOutLoginUrl, with(params(), "email", email));
    }

    // Checks of a code sent before login; a checked phone or email may then log in by code.

    public NetworkResult<Object> verifyPhoneCode(String cellphone, String captcha) {
        return post(ApiUrls.checkPhoneCaptchaWithOutLoginUrl, with(params(), "cellphone", cellphone, "captcha", captcha));
    }

    public NetworkResult<Object> verifyEmailCode(String email, String captcha) {
        return post(ApiUrls.checkEmailCaptchaWithOutLoginUrl, with(params(), "email", email, "captcha", captcha));
    }

    // Codes of a logged-in account.

    public NetworkResult<Object> sendAccountAuthCode(Account account) {
        return post(ApiUrls.sendPhoneCaptchaUrl, params(account));
    }

    public NetworkResult<Object> requestAuthCode(Account account, String areaCodeId, String cellphone, int type) {
        return post(ApiUrls.sendPhoneCaptchaUrl, with(params(account), "areaCodeId", areaCodeId, "cellphone", cellphone,
                "type", String.valueOf(type)));
    }

    public NetworkResult<Object> requestEmailCode(Account account, String email) {
        return post(ApiUrls.sendEmailCaptchaUrl, with(params(account), "email", email));
    }

    public NetworkResult<Object> sendPhoneCaptcha(String userId, String token, String areaCodeId, String cellphone,
                                                  int type) {
        // userId and token are explicit arguments here, unlike the Account-based code methods.
        return post(ApiUrls.sendPhoneCaptchaForGameUrl, with(params(), "userId", userId, "token", token,
                "areaCodeId", areaCodeId, "cellphone", cellphone, "type", String.valueOf(type)));
    }

    public NetworkResult<Object> checkPhoneCaptcha(Account account, String cellphone, String captcha) {
        return post(ApiUrls.checkPhoneCaptchaUrl, with(params(account), "cellphone", cellphone, "captcha", captcha));
    }

    public NetworkResult<Object> verifyPhoneCode(Account account, String captcha) {
        return post(ApiUrls.checkPhoneCaptchaUrl, with(params(account), "captcha", captcha));
    }

    public NetworkResult<Object> checkPhoneCaptchaAndBind(String userId, String token, String areaCodeId,
                                                          String cellphone, String userName, String captcha) {
        return post(ApiUrls.gameCheckPhoneCaptchaAndBindUrl, with(params(), "userId", userId, "token", token,
                "areaCodeId", areaCodeId, "cellphone", cellphone, "userName", userName, "captcha", captcha));
    }

    public NetworkResult<Object> checkPhoneCaptchaAndChangeBind(String userId, String token, String areaCodeId,
                                                                String cellphone, String captcha) {
        return post(ApiUrls.checkPhoneCaptchaAndBindUrl, with(params(), "userId", userId, "token", token,
                "areaCodeId", areaCodeId, "cellphone", cellphone, "captcha", captcha));
    }

    public NetworkResult<Object> verifyAuthCode(Account account, String areaCodeId, String cellphone, String captcha) {
        return post(ApiUrls.checkPhoneCaptchaAndBindUrl, with(params(account), "areaCodeId", areaCodeId,
                "cellphone", cellphone, "captcha", captcha));
    }

    public NetworkResult<Object> verifyNewPhoneCode(Account account, String areaCodeId, String cellphone,
                                                    String captcha) {
        return post(ApiUrls.gameCheckPhoneCaptchaAndBindUrl, with(params(account), "areaCodeId", areaCodeId,
                "cellphone", cellphone, "captcha", captcha));
    }

    public NetworkResult<Object> verifyEmailCode(Account account, String email, String captcha) {
        return post(ApiUrls.checkEmailCaptchaAndBindUrl, with(params(account), "email", email, "captcha", captcha));
    }

    public NetworkResult<Object> bindContactInfo(Account account, String areaCodeId, String cellphone, String captcha) {
        return post(ApiUrls.addContactInfoUrl, with(params(account), "areaCodeId", areaCodeId, "cellphone", cellphone,
                "captcha", captcha));
    }

    /**
     * Same url as whetherSetPassword, but it sends the current account's userId and token instead
     * of a username.
     */
    public NetworkResult<AccountCheckResult> queryBindStatus() {
        return requestResult(ApiUrls.whetherSetPasswordUrl, currentParams(), new TypeToken<NetworkResult<AccountCheckResult>>() {
        });
    }

    public NetworkResult<ArrayList<OnLineDevices>> getOnlineDevices(Account account) {
        return requestResult(ApiUrls.onlineDevicesUrl, params(account),
                new TypeToken<NetworkResult<ArrayList<OnLineDevices>>>() {
                });
    }

    public NetworkResult<Object> forceDeviceOffline(Account account, String deviceId) {
        return post(ApiUrls.offLineDeviceUrl, with(params(account), "deviceId", deviceId));
    }

    public NetworkResult<Object> activateAccount(Account account, String activeCode) {
        return post(ApiUrls.activeGameUrl, with(params(account), "activeCode", activeCode));
    }

    /**
     * with() runs after params(account), so the token argument replaces the account's own token in
     * the request.
     */
    public NetworkResult<Object> updateNickname(Account account, String nick, String token) {
        return post(ApiUrls.changeNickNameUrl, with(params(account), "nick", nick, "token", token));
    }

    /**
     * The data is the url of the new avatar.
     */
    public NetworkResult<String> uploadAvatar(Account account, String path) {
        // The upload does not go through executeRequest, so the common fields and signature are
        // added here. An unreadable file gives null bytes, and the request is then sent without a
        // file part. A failed upload returns null, which parseResult turns into code -1.
        Map<String, String> params = params(account);
        fillCommonParams(params);
        return parseResult(uploader.upload(ApiUrls.uploadHeadImgUrl, params, "headImg", readFile(path), new File(path).getName()),
                new TypeToken<NetworkResult<String>>() {
                });
    }

    public NetworkResult<Account> resetPasswordByEmail(String email, String newPwd) {
        return requestResult(ApiUrls.updatePwdByEmailUrl, with(params(), "email", email, "newPwd", newPwd),
                new TypeToken<NetworkResult<Account>>() {
                });
    }

    public NetworkResult<Account> resetPasswordByPhone(String cellphone, String newPwd) {
        return requestResult(ApiUrls.updatePwdByPhoneUrl, with(params(), "cellphone", cellphone, "newPwd", newPwd),
                new TypeToken<NetworkResult<Account>>() {
                });
    }

    public NetworkResult<Object> setPassword(Account account, String password) {
        return post(ApiUrls.createNewPasswordUrl, with(params(account), "password", password));
    }

    public NetworkResult<WebViewConfig> getThirdAddress() {
        return requestResult(ApiUrls.getWebViewUrl, params(), new TypeToken<NetworkResult<WebViewConfig>>() {
        });
    }

    public NetworkResult<ActivityWmPassport> queryPassportInfo() {
        return requestResult(ApiUrls.activityQueryUrl, currentParams(), new TypeToken<NetworkResult<ActivityWmPassport>>() {
        });
    }

    public NetworkResult<ActivityWmPassport> queryPassport(String code, String cellphone) {
        return requestResult(ApiUrls.activityBindUrl, with(currentParams(), "code", code, "cellphone", cellphone),
                new TypeToken<NetworkResult<ActivityWmPassport>>() {
                });
    }

    public NetworkResult<Void> submitPassportAction() {
        return requestResult(ApiUrls.activityUnbindUrl, currentParams(), new TypeToken<NetworkResult<Void>>() {
        });
    }

    // Web pages (the url only, no request).

    public String getCustomerServiceUrl(String userId, String token, String roleId, String roleName, int serverId,
                                        String serverName) {
        return pageUrl(ApiUrls.kefuUrl, with(params(), "userId", userId, "token", token, "roleId", roleId,
                "roleName", roleName, "serverId", String.valueOf(serverId), "serverName", serverName));
    }

    public String getCloseAccountUrl(String userId, String token, String gameId, int serverId, String roleId,
                                     String roleName) {
        return pageUrl(ApiUrls.closeAccountUrl, with(params(), "userId", userId, "token", token, "gameId", gameId,
                "serverId", String.valueOf(serverId), "roleId", roleId, "roleName", roleName));
    }

    private String pageUrl(String url, Map<String, String> params) {
        fillCommonParams(params);
        // Builds the signed query string without sending anything; the same url is both the base
        // and the one given to HttpRequest.
        return url + "?" + new HttpRequest(context, url, (short) 0, params).encodeParams();
    }

    // Chat.

    public NetworkResult<List<Session>> fetchSessions(Account account) {
        return requestResult(ApiUrls.getPmListsUrl, params(account), new TypeToken<NetworkResult<List<Session>>>() {
        });
    }

    public NetworkResult<List<Message>> fetchMessages(Account account, long startId, long sessionId, int count) {
        return requestResult(ApiUrls.getPmUrl, with(params(account), "startId", String.valueOf(startId),
                "sessionId", String.valueOf(sessionId), "count", String.valueOf(count)),
                new TypeToken<NetworkResult<List<Message>>>() {
                });
    }

    public NetworkResult<Session> querySession(Account account, String toUserId) {
        return requestResult(ApiUrls.startPmUrl, with(params(account), "toUserId", toUserId),
                new TypeToken<NetworkResult<Session>>() {
                });
    }

    public NetworkResult<Message> sendTextToSession(Account account, long sessionId, String content) {
        return requestResult(ApiUrls.sendPmUrl, with(params(account), "sessionId", String.valueOf(sessionId),
                "content", content), new TypeToken<NetworkResult<Message>>() {
        });
    }

    /**
     * Sends the first message to a user; the data is the new session.
     */
    public NetworkResult<Session> sendTextToUser(Account account, String toUserId, String content) {
        return requestResult(ApiUrls.sendPmUrl, with(params(account), "toUserId", toUserId, "content", content),
                new TypeToken<NetworkResult<Session>>() {
                });
    }

    public NetworkResult<Session> sendImageToUser(Account account, String toUserId, String path, Message message) {
        // The message supplies only its type; the file content comes from path.
        Map<String, String> params = with(params(account), "toUserId", toUserId, "type", String.valueOf(message.getType()));
        fillCommonParams(params);
        return parseResult(uploader.upload(ApiUrls.sendMediaPmUrl, params, "media", readFile(path), new File(path).getName()),
                new TypeToken<NetworkResult<Session>>() {
                });
    }

    public NetworkResult<Message> sendImageToSession(Account account, long sessionId, String path, int mediaId, int type) {
        Map<String, String> params = with(params(account), "sessionId", String.valueOf(sessionId),
                "mediaId", String.valueOf(mediaId), "type", String.valueOf(type));
        fillCommonParams(params);
        return parseResult(uploader.upload(ApiUrls.sendMediaPmUrl, params, "media", readFile(path), new File(path).getName()),
                new TypeToken<NetworkResult<Message>>() {
                });
    }

    /**
     * The data is the image (its thumbnail when thumb is set).
     */
    public NetworkResult<byte[]> downloadMessageImage(Account account, Message message, boolean thumb) {
        Map<String, String> params = with(params(account), "messageId", String.valueOf(message.getMessageId()),
                "thumb", thumb ? "1" : "0");
        fillCommonParams(params);
        // The signed fields go as a GET query, and the raw body is returned. Code 0 means only
        // that a 200 answer came back; the bytes themselves are not checked.
        return bytesResult(getBytes(ApiUrls.getPmMultiBytesUrl, params));
    }

    // QR codes.

    public NetworkResult<QrCheckResult> checkQrCode(Account account, String qrUrl) {
        return requestResult(ApiUrls.sdkCheckQrUrl, with(params(account), "qrUrl", qrUrl),
                new TypeToken<NetworkResult<QrCheckResult>>() {
                });
    }

    public NetworkResult<Object> confirmPcLogin(Account account, String qrUrl) {
        return post(ApiUrls.sdkBindLoginQrUrl, with(params(account), "qrUrl", qrUrl));
    }

    public NetworkResult<QrCodeInfo> getQrCodeInfo() {
        return requestResult(ApiUrls.generateQrUrl, params(), new TypeToken<NetworkResult<QrCodeInfo>>() {
        });
    }

    /**
     * The data is the PNG of a QR code holding content.
     */
    public NetworkResult<byte[]> getQrCodeImage(String content, int height, int width) {
        Map<String, String> params = with(params(), "content", content, "height", String.valueOf(height),
                "width", String.valueOf(width));
        fillCommonParams(params);
        return bytesResult(getBytes(ApiUrls.getUrlQrcodeUrl, params));
    }

    public NetworkResult<ChargeInfo> getChargeInfo(long chargeId) {
        return requestResult(ApiUrls.checkChargeQrUrl, with(currentParams(), "chargeId", String.valueOf(chargeId)),
                new TypeToken<NetworkResult<ChargeInfo>>() {
                });
    }

    // Raw downloads.

    public String downloadText(String url) {
        byte[] bytes = download(url);
        try {
            // null when the download failed.
            return bytes == null ? null : new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public byte[] downloadImageData(String url) {
        return download(url);
    }

    public NetworkResult<byte[]> fetchImage(String url) {
        return bytesResult(download(url));
    }

    private byte[] getBytes(String url, Map<String, String> params) {
        try {
            return execute(new HttpRequest(context, url, (short) 0, params));
        } catch (IOException e) {
            Logger.logError(TAG, "getBytes " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Code 0 with the bytes when there is a body, and -1 with null data when there is none.
     */
    private static NetworkResult<byte[]> bytesResult(byte[] bytes) {
        NetworkResult<byte[]> result = new NetworkResult<>();
        result.setCode(bytes == null ? -1 : 0);
        result.setData(bytes);
        return result;
    }

    /**
     * The whole file is read into memory; any IO error is logged and gives null.
     */
    private static byte[] readFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamUtil.copy(in, out);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logError(TAG, "readFile " + path + ": " + e.getMessage());
            return null;
        }
    }

    // Forum: the answers come in the ApiResponse envelope, the action is the "method" field.

    private <T> ApiResponse<T> forum(String method, Map<String, String> params, TypeToken<ApiResponse<T>> typeToken) {
        // "method" is put before fillCommonParams, so it is covered by the signature. Every forum
        // call is a POST to the same url.
        params.put("method", method);
        fillCommonParams(params);
        return forumResult(request(ApiUrls.sdkApiUrl, (short) 1, params), typeToken);
    }

    private static <T> ApiResponse<T> forumResult(String response, TypeToken<ApiResponse<T>> typeToken) {
        ApiResponse<T> result = parse(response, typeToken);
        // A failed or unparsable response becomes an envelope parsed from {"code":-1}, so forum
        // callers, like the others, get an object with code -1 instead of null.
        return result != null ? result : JsonParser.fromJson("{\"code\":-1}", typeToken);
    }

    /**
     * The answer parsed, or null when it is empty or not JSON of that type.
     */
    private static <R> R parse(String response, TypeToken<R> typeToken) {
        // An empty response, or a Gson failure that is logged, gives null, which each caller
        // replaces with its code -1 result.
        if (!TextUtils.isEmpty(response)) {
            try {
                return JsonParser.fromJson(response, typeToken);
            } catch (Exception e) {
                Logger.logError(TAG, "parse: " + e.getMessage());
            }
        }
        return null;
    }

    public ApiResponse<ForumConfig> fetchForumConfig() {
        return forum("config", currentParams(), new TypeToken<ApiResponse<ForumConfig>>() {
        });
    }

    public ApiResponse<SubjectPage> getThemes(int lastId, int pageType) {
        return forum("threads", with(currentParams(), "lastId", String.valueOf(lastId), "type", String.valueOf(pageType)),
                new TypeToken<ApiResponse<SubjectPage>>() {
                });
    }

    public ApiResponse<SubjectPage> searchThemes(String keyword, int page, int type) {
        return forum("search", with(currentParams(), "keyword", keyword, "page", String.valueOf(page),
                "type", String.valueOf(type)), new TypeToken<ApiResponse<SubjectPage>>() {
        });
    }

    public ApiResponse<ThemeListPage> getCollections(int page, int type) {
        return forum("collections", with(currentParams(), "page", String.valueOf(page), "type", String.valueOf(type)),
                new TypeToken<ApiResponse<ThemeListPage>>() {
                });
    }

    public ApiResponse<Object> deleteCollection(int themeId) {
        return forum("uncollect", with(currentParams(), "themeId", String.valueOf(themeId)),
                new TypeToken<ApiResponse<Object>>() {
                });
    }

    public ApiResponse<Object> collectTheme(int themeId) {
        return forum("collect", with(currentParams(), "themeId", String.valueOf(themeId)),
                new TypeToken<ApiResponse<Object>>() {
                });
    }

    /**
     * The data is the text to show.
     */
    public ApiResponse<String> praise(String themeId, String commentId) {
        return forum("praise", with(currentParams(), "themeId", themeId, "commentId", commentId),
                new TypeToken<ApiResponse<String>>() {
                });
    }

    /**
     * A page of the thread; with lastReply, the page after that reply.
     */
    public ApiResponse<ThemeComments> getThemeDetail(int themeId, int page, boolean descOrder, boolean onlyAuthor,
                                                     String authorId, Comment lastReply) {
        // Without lastReply, lastId is null and left out; a null authorId is left out the same
        // way.
        return forum("detail", with(currentParams(), "themeId", String.valueOf(themeId), "page", String.valueOf(page),
                "desc", descOrder ? "1" : "0", "onlyAuthor", onlyAuthor ? "1" : "0", "authorId", authorId,
                "lastId", lastReply == null ? null : String.valueOf(lastReply.getId())),
                new TypeToken<ApiResponse<ThemeComments>>() {
                });
    }

    public ApiResponse<Comment> replyTheme(int themeId, String content, int replyTo, ArrayList<Integer> imageIds) {
        return forum("reply", with(currentParams(), "themeId", String.valueOf(themeId), "content", content,
                "replyTo", String.valueOf(replyTo), "images", join(imageIds)), new TypeToken<ApiResponse<Comment>>() {
        });
    }

    public ApiResponse<Object> publishTheme(int sectionId, String title, String content, ArrayList<Integer> imageIds) {
        // Publishes with category 0.
        return publishTheme(sectionId, 0, title, content, imageIds);
    }

    public ApiResponse<Object> publishTheme(int sectionId, int categoryId, String title, String content,
                                            ArrayList<Integer> imageIds) {
        return forum("publish", with(currentParams(), "sectionId", String.valueOf(sectionId),
                "categoryId", String.valueOf(categoryId), "title", title, "content", content, "images", join(imageIds)),
                new TypeToken<ApiResponse<Object>>() {
                });
    }

    public ApiResponse<CategoryResult> getCategories(int sectionId) {
        return forum("categories", with(currentParams(), "sectionId", String.valueOf(sectionId)),
                new TypeToken<ApiResponse<CategoryResult>>() {
                });
    }

    public ApiResponse<ImageInfo> uploadImage(String path) {
        // Sets "method" itself rather than calling forum, because the body is multipart; the
        // answer still goes through forumResult.
        Map<String, String> params = with(currentParams(), "method", "upload");
        fillCommonParams(params);
        return forumResult(uploader.upload(ApiUrls.sdkApiUrl, params, "image", readFile(path), new File(path).getName()),
                new TypeToken<ApiResponse<ImageInfo>>() {
                });
    }

    private static String join(List<Integer> ids) {
        // Null or empty gives null, so the "images" field is left out. For example, [3, 7] gives
        // "3,7".
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Integer id : ids) {
            builder.append(builder.length() > 0 ? "," : "").append(id);
        }
        return builder.toString();
    }

    /**
     * Multipart POST of the fields and one file; reports the progress of the file part to the
     * progress listener.
     */
    protected class Uploader {
        public String upload(String url, Map<String, String> params, String fileField, byte[] bytes, String fileName) {
            // The boundary depends on the current time in milliseconds.
            String boundary = "----EvdavanBoundary" + System.currentTimeMillis();
            // The HttpRequest is used only by open, for its proxy, timeouts and headers. The
            // fields are written below by hand instead of through encodeParams.
            HttpRequest httpRequest = new HttpRequest(context, url, (short) 1, params);
            try {
                HttpURLConnection connection = open(httpRequest, url);
                try {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = connection.getOutputStream();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Empty and null values are skipped, the same as signParams with
                        // skipEmpty, so the fields sent are the fields signed.
                        if (TextUtils.isEmpty(entry.getValue())) {
                            continue;
                        }
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                                + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                    if (bytes != null) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                                .getBytes("UTF-8"));
                        // The file is written in tenths, with at least 1 byte per write. For
                        // example, 25 bytes give a step of 2 and 13 writes, reporting 8, 16, and
                        // so on up to 100; 5 bytes give a step of 1 and report 20 to 100. The 100L
                        // keeps offset × 100 from overflowing int on large files.
                        int step = Math.max(bytes.length / 10, 1);
                        for (int offset = 0; offset < bytes.length; offset += step) {
                            int length = Math.min(step, bytes.length - offset);
                            out.write(bytes, offset, length);
                            if (progressListener != null) {
                                // Progress runs on the uploading thread. Without a fixed-length or
                                // chunked streaming mode, HttpURLConnection buffers the body, so
                                // these percentages follow writes into that buffer rather than
                                // bytes on the network.
                                progressListener.onResult((int) ((offset + length) * 100L / bytes.length));
                            }
                        }
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    // The closing boundary is written even when no file part was sent.
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.close();
                    // A non-200 status throws inside readBody, and the catch below turns it into
                    // null.
                    return new String(readBody(connection), "UTF-8");
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Logger.logError(TAG, "upload " + url + ": " + e.getMessage());
                return null;
            }
        }
    }
}
