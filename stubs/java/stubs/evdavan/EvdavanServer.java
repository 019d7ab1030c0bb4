package stubs.evdavan;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.carrier.CarrierGateway;
import stubs.qq.QqOpenApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the evdavan platform's servers (user API, passport; the real ones can't be had here), on 127.0.0.1 at
 * a free port. {@link #useAsHosts()} points the SDK at it through the system properties {@code evdavan.baseUrl},
 * {@code evdavan.forumUrl}, {@code evdavan.passportUrl} and {@code evdavan.pay.host}, which must be set before the
 * SDK's ApiUrls and PayUrlConfig classes load.
 * <p>
 * Requests are forms (POST body, query string or multipart). Each must carry the {@code sign} the client makes: MD5
 * (lower-case hex) of the non-empty fields but {@code sign}, sorted by name, as {@code k=v} joined by {@code &},
 * then {@code &key=} and the app key of {@code appId} ({@link #registerApp}); values are URL-encoded (UTF-8) except
 * on /openApi paths, and passport paths use {@link #passportSignKey}. Answers are JSON {@code {code, message, data}},
 * code 0 for success, 10004 for a token this server did not issue, 10008 for a name that is taken.
 * <p>
 * State: accounts ({@link #addUser}), the tokens it issued, the codes it sent ({@link #lastCode}), the targets whose
 * code was checked, activation codes, system messages, third-party identities (one account per platform and
 * credential), and the tickets of logins held back for a real-name
 * (12102) or face (12104) check. One-click tokens are exchanged for the phone number at the operator's gateway
 * ({@link CarrierGateway}). Other parts add their own paths with {@link #register}.
 */
public class EvdavanServer {
    /** Answers one path. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** One request: its path, its fields, the uploaded file (if any) and the user its token belongs to. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final byte[] file;
        public final long userId;

        Request(String path, Map<String, String> params, byte[] file, long userId) {
            this.path = path;
            this.params = params;
            this.file = file;
            this.userId = userId;
        }

        public String get(String name) {
            return params.get(name);
        }
    }

    /** An answer: a JSON envelope, or raw bytes. */
    public static class Reply {
        final Map<String, Object> json;
        final byte[] bytes;

        private Reply(Map<String, Object> json, byte[] bytes) {
            this.json = json;
            this.bytes = bytes;
        }

        public static Reply ok(Object data) {
            return fail(0, "", data);
        }

        public static Reply fail(int code, String message) {
            return fail(code, message, null);
        }

        public static Reply fail(int code, String message, Object data) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("code", code);
            json.put("message", message);
            json.put("data", data);
            return new Reply(json, null);
        }

        public static Reply bytes(byte[] bytes) {
            return new Reply(null, bytes);
        }
    }

    /** A platform account. */
    public static class User {
        public final long userId;
        public String userName;
        public String password;
        public String phone;
        public String email;
        public String nick;
        public boolean activeState = true;
        /** 0 the platform's own account, 1 QQ, 2 Weibo, 13 WeChat, 93 a third-party id. */
        public int platform;
        /** Logins answer 12102 until the real name is checked. */
        public boolean realNameRequired;
        /** Logins answer 12104 until a face check passes. */
        public boolean faceRequired;
        /** The passport asks for the slider captcha before the password. */
        public boolean captchaRequired;
        public String realName;
        public String idNumber;
        public String avatar;
        public String passport;
        /** A phone of another account, bound as this one's contact. */
        public String contactInfo;
        public final List<String> devices = new ArrayList<>();

        User(long userId) {
            this.userId = userId;
        }
    }

    public String passportSignKey = "YOUR_SIGN_KEY";
    /** The third-party app ids initConfig gives the SDK: QQ, WeChat, Weibo, and China Mobile's one-click id and key. */
    public String qqAppId = "1100000001";
    public String weixinAppId = "wx00000000000001";
    public String sinaAppKey = "2000000001";
    public String oneClickAppId = "300000000001";
    public String oneClickAppKey = "ONE_CLICK_APP_KEY";

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final java.util.Set<String> unsigned = new java.util.HashSet<>();
    private final Map<Integer, String> appKeys = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> tokenDevices = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Map<String, String> passwordKeys = new HashMap<>();
    private final Map<String, String> loginCaptchas = new HashMap<>();
    private final Map<String, String> captchaPasses = new HashMap<>();
    private final List<String> activationCodes = new ArrayList<>();
    private final Map<String, Long> thirdUsers = new HashMap<>();
    private final Map<String, Long> tickets = new HashMap<>();
    private final Map<String, String> facialTokens = new HashMap<>();
    private final List<String> bigRRoles = new ArrayList<>();
    private final Map<Long, List<Map<String, Object>>> systemMessages = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private long nextUserId = 10001;

    public EvdavanServer() throws IOException {
        server = bind();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        registerUserApi();
        server.start();
    }

    /**
     * The SDK reads its hosts once per process, so a later server takes the port of the earlier one
     * (stopped by then) when it can, and the hosts the SDK read stay valid.
     */
    private static int lastPort;

    private static HttpServer bind() throws IOException {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 0);
        } catch (java.net.BindException e) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        lastPort = http.getAddress().getPort();
        return http;
    }

    /** A token for the user, as a login would issue it. */
    public synchronized String issueToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void useAsHosts() {
        System.setProperty("evdavan.baseUrl", url());
        System.setProperty("evdavan.forumUrl", url());
        System.setProperty("evdavan.passportUrl", url());
        System.setProperty("evdavan.pay.host", url());
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void register(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** A path whose client signs nothing (the pay host). */
    public synchronized void registerUnsigned(String path, Handler handler) {
        handlers.put(path, handler);
        unsigned.add(path);
    }

    public synchronized void registerApp(int appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    public synchronized User addUser(String name, String password) {
        User user = new User(nextUserId++);
        user.userName = name;
        user.password = password;
        if (name.contains("@")) {
            user.email = name;
        } else {
            user.phone = name;
        }
        user.nick = "user" + user.userId;
        users.put(user.userId, user);
        return user;
    }

    public synchronized User user(long userId) {
        return users.get(userId);
    }

    /** The code last sent to a phone or email, or null. */
    public synchronized String lastCode(String target) {
        return codes.get(target);
    }

    /** A role (of a server) that has the big-R service. */
    public synchronized void addBigRRole(String serverId, String roleId) {
        bigRRoles.add(serverId + "/" + roleId);
    }

    public synchronized void addActivationCode(String code) {
        activationCodes.add(code);
    }

    /** A system message (type 1 system, 2 chat notice, 3 left message) for a user. */
    public synchronized void addSystemMessage(long userId, int type, String content) {
        List<Map<String, Object>> list = systemMessages.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            systemMessages.put(userId, list);
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("messageId", list.size() + 1);
        message.put("type", type);
        message.put("content", content);
        message.put("time", System.currentTimeMillis());
        list.add(message);
    }

    /** The tokens this server issued that are still valid for the user. */
    public synchronized List<String> tokensOf(long userId) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Long> entry : tokens.entrySet()) {
            if (entry.getValue() == userId) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /** The fields of every request received on a path, in order. */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = received.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    // ------------------------------------------------------------------ user API

    private void registerUserApi() {
        handlers.put("/m/newApi/initConfig", new Handler() {
            @Override
            public Reply handle(Request request) {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("requestPhoneState", 0);
                config.put("communityFlag", handlers.containsKey("/api/laohusdk/index.php") ? 1 : 0);
                config.put("debugFlag", 0);
                config.put("loginTypes", new int[]{0, 1, 2, 13, 93, 15});
                config.put("configValue", qqAppId);
                config.put("initValue", weixinAppId);
                config.put("extraConfig", sinaAppKey);
                Map<String, Object> oneClick = new LinkedHashMap<>();
                oneClick.put("probabilityA", oneClickAppId);
                oneClick.put("probabilityB", oneClickAppKey);
                oneClick.put("probabilityStr", "100-100-100");
                config.put("oneKeySmsLogin", oneClick);
                return Reply.ok(config);
            }
        });
        handlers.put("/m/newApi/mobile/serviceTerms", new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.ok(null);
            }
        });
        Handler validate = new Handler() {
            @Override
            public Reply handle(Request request) {
                return loggedIn(request) ? Reply.ok(null) : invalidToken();
            }
        };
        handlers.put("/openApi/sdkValidate", validate);
        handlers.put("/m/newApi/sdkValidate", validate);
        handlers.put("/m/newApi/getUserInfo", new Handler() {
            @Override
            public Reply handle(Request request) {
                return loggedIn(request) ? Reply.ok(account(users.get(request.userId), request.get("token"), false))
                        : invalidToken();
            }
        });
        handlers.put("/m/newApi/remind", new Handler() {
            @Override
            public Reply handle(Request request) {
                return loggedIn(request) ? Reply.ok(systemMessages.containsKey(request.userId)) : invalidToken();
            }
        });
        handlers.put("/m/newApi/getNewTipMsgUpdated", new Handler() {
            @Override
            public Reply handle(Request request) {
                return loggedIn(request) ? Reply.ok(systemSessions(request)) : invalidToken();
            }
        });
        handlers.put("/m/newApi/getFloatConfig", new Handler() {
            @Override
            public Reply handle(Request request) {
                // the float ball tips each message held for the user (its type and messageId), 5 s each
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("showDuration", 5);
                config.put("hideDuration", 60);
                config.put("messageTypes", systemMessages.get(request.userId));
                return loggedIn(request) ? Reply.ok(config) : invalidToken();
            }
        });
        handlers.put("/m/newApi/areaCode/list", new Handler() {
            @Override
            public Reply handle(Request request) {
                List<Map<String, String>> list = new ArrayList<>();
                list.add(country("1", "+86", "China"));
                list.add(country("2", "+852", "Hong Kong"));
                list.add(country("3", "+1", "United States"));
                return Reply.ok(list);
            }
        });
        handlers.put("/m/newApi/checkRegisterUsername", new Handler() {
            @Override
            public Reply handle(Request request) {
                return byName(request.get("username")) != null ? Reply.fail(10008, "account exists")
                        : Reply.ok(registered(false));
            }
        });
        handlers.put("/m/newApi/query/whetherSetPassword", new Handler() {
            @Override
            public Reply handle(Request request) {
                User user = request.userId > 0 ? users.get(request.userId) : byName(request.get("username"));
                return Reply.ok(registered(user != null && user.password != null));
            }
        });
        Handler sendPhone = new Handler() {
            @Override
            public Reply handle(Request request) {
                String phone = request.get("cellphone");
                if (phone == null && loggedIn(request)) {
                    phone = users.get(request.userId).phone;
                }
                return sendCode(phone);
            }
        };
        handlers.put("/m/newApi/sendPhoneCaptchaWithOutLogin", sendPhone);
        handlers.put("/m/newApi/sendPhoneCaptcha", sendPhone);
        handlers.put("/m/newApi/sendPhoneCaptchaForGame", sendPhone);
        handlers.put("/m/newApi/sendPhoneCaptchaFromGame", sendPhone);
        Handler sendEmail = new Handler() {
            @Override
            public Reply handle(Request request) {
                return sendCode(request.get("email"));
            }
        };
        handlers.put("/m/newApi/sendEmailCaptchaWithOutLogin", sendEmail);
        handlers.put("/m/newApi/sendEmailCaptcha", sendEmail);
        handlers.put("/m/newApi/checkPhoneCaptchaWithOutLogin", new Handler() {
            @Override
            public Reply handle(Request request) {
                return checkCode(request.get("cellphone"), request.get("captcha"));
            }
        });
        handlers.put("/m/newApi/checkEmailCaptchaWithOutLogin", new Handler() {
            @Override
            public Reply handle(Request request) {
                return checkCode(request.get("email"), request.get("captcha"));
            }
        });
        handlers.put("/m/newApi/checkPhoneCaptcha", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                String phone = request.get("cellphone");
                return checkCode(phone != null ? phone : users.get(request.userId).phone, request.get("captcha"));
            }
        });
        Handler bindPhone = new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                String phone = request.get("cellphone");
                User owner = byName(phone);
                if (owner != null && owner.userId != request.userId) {
                    return Reply.fail(12101, "phone bound to another account");
                }
                Reply reply = checkCode(phone, request.get("captcha"));
                if (reply.json.get("code").equals(0)) {
                    users.get(request.userId).phone = phone;
                }
                return reply;
            }
        };
        handlers.put("/m/newApi/checkPhoneCaptchaAndBind", bindPhone);
        handlers.put("/m/newApi/game/checkPhoneCaptchaAndBind", bindPhone);
        handlers.put("/m/newApi/add/contactInfo", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                Reply reply = checkCode(request.get("cellphone"), request.get("captcha"));
                if (reply.json.get("code").equals(0)) {
                    users.get(request.userId).contactInfo = request.get("cellphone");
                }
                return reply;
            }
        });
        handlers.put("/m/newApi/checkEmailCaptchaAndBind", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                String email = request.get("email");
                Reply reply = checkCode(email, request.get("captcha"));
                if (reply.json.get("code").equals(0)) {
                    users.get(request.userId).email = email;
                }
                return reply;
            }
        });
        handlers.put("/openApi/secureLogin", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String appKey = appKeys.get(Integer.parseInt(request.get("appId")));
                String aesKey = appKey.substring(appKey.length() - 16);
                User user = byName(decrypt(request.get("username"), aesKey));
                if (user == null || user.password == null
                        || !user.password.equals(decrypt(request.get("password"), aesKey))) {
                    return Reply.fail(10002, "wrong account or password");
                }
                return login(user, request, false);
            }
        });
        handlers.put("/openApi/sms/login", new Handler() {
            @Override
            public Reply handle(Request request) {
                String phone = request.get("cellphone");
                if (!verified.containsKey(phone)) {
                    return Reply.fail(1, "code not checked");
                }
                verified.remove(phone);
                User user = byName(phone);
                boolean created = user == null;
                if (created) {
                    user = addUser(phone, null);
                }
                return login(user, request, created);
            }
        });
        Handler resetByPhone = new Handler() {
            @Override
            public Reply handle(Request request) {
                return resetPassword(request, request.get("cellphone"));
            }
        };
        handlers.put("/m/newApi/updatePwdByPhone", resetByPhone);
        Handler resetByEmail = new Handler() {
            @Override
            public Reply handle(Request request) {
                return resetPassword(request, request.get("email"));
            }
        };
        handlers.put("/m/newApi/updatePwdByEmail", resetByEmail);
        handlers.put("/openApi/updatePwdByEmail", resetByEmail);
        handlers.put("/m/newApi/createNewPassword", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                users.get(request.userId).password = request.get("password");
                return Reply.ok(null);
            }
        });
        handlers.put("/m/newApi/changeNickName", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                users.get(request.userId).nick = request.get("nick");
                return Reply.ok(null);
            }
        });
        handlers.put("/m/newApi/activeGame", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                if (!activationCodes.remove(request.get("activeCode"))) {
                    return Reply.fail(1, "wrong activation code");
                }
                users.get(request.userId).activeState = true;
                return Reply.ok(null);
            }
        });
        handlers.put("/m/newApi/getOnLineDevices", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                List<Map<String, Object>> list = new ArrayList<>();
                for (String device : users.get(request.userId).devices) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("type", 2);
                    item.put("name", device);
                    item.put("deviceId", device);
                    list.add(item);
                }
                return Reply.ok(list);
            }
        });
        handlers.put("/m/newApi/offLineOneDevice", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                String device = request.get("deviceId");
                users.get(request.userId).devices.remove(device);
                for (String token : new ArrayList<>(tokens.keySet())) {
                    if (tokens.get(token) == request.userId && device.equals(tokenDevices.get(token))) {
                        tokens.remove(token);
                    }
                }
                return Reply.ok(null);
            }
        });
        handlers.put("/sso/api/getLoginData", new Handler() {
            @Override
            public Reply handle(Request request) {
                String key = randomDigits(16);
                passwordKeys.put(request.get("username"), key);
                Map<String, Object> data = new LinkedHashMap<>();
                User user = byName(request.get("username"));
                data.put("captchaRequired", user != null && user.captchaRequired);
                data.put("passwordKey", key);
                if (user != null && user.captchaRequired) {
                    String captchaId = randomDigits(8);
                    loginCaptchas.put(request.get("username"), captchaId);
                    data.put("captchaId", captchaId);
                    data.put("captchaType", "slider");
                    data.put("captchaUrl", url() + "/captcha/slider.html");
                    data.put("extra", "1");
                }
                return Reply.ok(data);
            }
        });
        handlers.put("/sso/api/login", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String name = request.get("username");
                String key = passwordKeys.remove(name);
                User user = byName(name);
                String pass = captchaPasses.remove(String.valueOf(loginCaptchas.remove(name)));
                if (user != null && user.captchaRequired && (pass == null || !pass.equals(request.get("randimg")))) {
                    return Reply.fail(1, "captcha not passed");
                }
                if (key == null || user == null || user.password == null
                        || !user.password.equals(decrypt(request.get("password"), key))) {
                    return Reply.fail(1, "wrong account or password");
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("uid", user.userId);
                data.put("token", issueToken(user, request));
                data.put("account", user.userName);
                data.put("password", user.password);
                return Reply.ok(data);
            }
        });
        // The slider captcha service: its page (run in the SDK's web view, it talks to the app through the
        // sliderCaptcha bridge) and the check of a finished slide, which gives the pass the passport login takes.
        registerUnsigned("/facial/contract.html", new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.bytes(("<html><body><h3>Face check</h3><p>To finish this login, a picture of your face is"
                        + " taken and compared with the holder of the account's real name.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        registerUnsigned("/captcha/slider.html", new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.bytes(SLIDER_PAGE.getBytes(StandardCharsets.UTF_8));
            }
        });
        registerUnsigned("/captcha/verify", new Handler() {
            @Override
            public Reply handle(Request request) {
                String captchaId = request.get("captchaId");
                if (!loginCaptchas.containsValue(captchaId) || captchaPasses.containsKey(captchaId)) {
                    return Reply.fail(1, "captcha invalid");
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("ticket", "t" + randomDigits(12));
                data.put("randStr", randomDigits(6));
                captchaPasses.put(captchaId, data.get("ticket") + ";" + data.get("randStr"));
                return Reply.ok(data);
            }
        });
        handlers.put("/openApi/third/qqNativeLogin", thirdLogin(1, "accessToken"));
        handlers.put("/openApi/third/weiboNativeLogin", thirdLogin(2, "accessToken"));
        handlers.put("/openApi/third/weixinNativeLogin", thirdLogin(13, "weixinCode"));
        handlers.put("/openApi/third/pwNativeLogin", thirdLogin(93, "code"));
        handlers.put("/openApi/sms/fast/login", new Handler() {
            @Override
            public Reply handle(Request request) {
                String phone = CarrierGateway.takePhone(request.get("accessToken"));
                if (phone == null) {
                    return Reply.fail(1, "one-click token invalid");
                }
                User user = byName(phone);
                boolean created = user == null;
                if (created) {
                    user = addUser(phone, null);
                }
                return login(user, request, created);
            }
        });
        handlers.put("/openApi/checkUserIdentification", new Handler() {
            @Override
            public Reply handle(Request request) {
                User user = byTicket(request);
                if (user == null) {
                    return Reply.fail(1, "ticket invalid");
                }
                String idNumber = request.get("idNumber");
                if (request.get("realName") == null || idNumber == null || !idNumber.matches("\\d{17}[\\dXx]")) {
                    return Reply.fail(1, "real name or id number invalid");
                }
                user.realName = request.get("realName");
                user.idNumber = idNumber;
                user.realNameRequired = false;
                tickets.remove(request.get("ticket"));
                return login(user, request, false);
            }
        });
        handlers.put("/openApi/facial/init", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (byTicket(request) == null) {
                    return Reply.fail(1, "ticket invalid");
                }
                String token = randomDigits(16);
                facialTokens.put(request.get("ticket"), token);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("token", token);
                return Reply.ok(data);
            }
        });
        handlers.put("/openApi/facial/check", new Handler() {
            @Override
            public Reply handle(Request request) {
                User user = byTicket(request);
                String ticket = request.get("ticket");
                // The face engine answers a face ticket with "<face ticket>-<request id>"; the face ticket is the
                // hold-back ticket (12104) or the token facial/init gave for it.
                String token = request.get("facialToken");
                String faceTicket = token == null || token.lastIndexOf('-') < 0 ? null
                        : token.substring(0, token.lastIndexOf('-'));
                if (user == null || faceTicket == null || !(faceTicket.equals(ticket) || faceTicket.equals(facialTokens.get(ticket)))
                        || request.file == null || request.file.length == 0) {
                    return Reply.fail(1, "face check failed");
                }
                facialTokens.remove(ticket);
                tickets.remove(ticket);
                user.faceRequired = false;
                return login(user, request, false);
            }
        });
        handlers.put("/m/newApi/uploadHeadImg", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                if (request.file == null || request.file.length == 0) {
                    return Reply.fail(1, "no image");
                }
                User user = users.get(request.userId);
                user.avatar = url() + "/avatar/" + user.userId + "-" + randomDigits(6) + ".png";
                return Reply.ok(user.avatar);
            }
        });
        handlers.put("/m/newThird/activityWmPassport/query", new Handler() {
            @Override
            public Reply handle(Request request) {
                return loggedIn(request) ? Reply.ok(passport(users.get(request.userId))) : invalidToken();
            }
        });
        handlers.put("/m/newThird/activityWmPassport/bind", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                // The passport's login token ("code") and uid ("cellphone") prove the passport.
                User owner = users.get(tokens.get(request.get("code")));
                if (owner == null || !String.valueOf(owner.userId).equals(request.get("cellphone"))) {
                    return Reply.fail(1, "passport not verified");
                }
                users.get(request.userId).passport = owner.userName;
                return Reply.ok(passport(users.get(request.userId)));
            }
        });
        handlers.put("/m/newApi/kefu/keyAccount/query", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                String role = request.get("serverId") + "/" + request.get("roleId");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("status", bigRRoles.contains(role) ? 1 : 0);
                data.put("url", bigRRoles.contains(role) ? url() + "/kefu/bigR/" + role : null);
                return Reply.ok(data);
            }
        });
        handlers.put("/m/newThird/getWebViewUrl", new Handler() {
            @Override
            public Reply handle(Request request) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("url", url() + "/web/" + request.get("appId"));
                return Reply.ok(data);
            }
        });
        handlers.put("/m/newThird/activityWmPassport/unbind", new Handler() {
            @Override
            public Reply handle(Request request) {
                if (!loggedIn(request)) {
                    return invalidToken();
                }
                users.get(request.userId).passport = null;
                return Reply.ok(null);
            }
        });
    }

    private static final String SLIDER_PAGE = "<html><body><div id=\"slider\">&gt;&gt; slide</div><script>"
            + "function call(type, params, cb) { var id = 'cb' + Date.now(); window[id] = cb;"
            + " sliderCaptcha.postMessage(JSON.stringify({type: type, callbackId: id, params: params})); }"
            + "call('getInitData', null, function (init) {"
            + " document.getElementById('slider').onclick = function () { var x = new XMLHttpRequest();"
            + " x.open('POST', '/captcha/verify'); x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
            + " x.onload = function () { var r = JSON.parse(x.responseText);"
            + " call(r.code == 0 ? 'verifyFinish' : 'ticketInvalid', r.data); };"
            + " x.send('captchaId=' + init.data.captchaId); }; });"
            + "</script></body></html>";

    private Handler thirdLogin(final int platform, final String credentialField) {
        return new Handler() {
            @Override
            public Reply handle(Request request) {
                String credential = request.get(credentialField);
                if (platform == 1) {
                    // QQ's open API tells whose access token it is
                    credential = QqOpenApi.openIdOf(credential);
                }
                if (credential == null || credential.isEmpty()) {
                    return Reply.fail(1, "no " + credentialField);
                }
                String key = platform + ":" + credential;
                Long userId = thirdUsers.get(key);
                boolean created = userId == null;
                User user;
                if (created) {
                    user = addUser(platform + "_" + nextUserId, null);
                    user.phone = null;
                    user.platform = platform;
                    thirdUsers.put(key, user.userId);
                } else {
                    user = users.get(userId);
                }
                return login(user, request, created);
            }
        };
    }

    /** The user of the hold-back ticket a login answered with 12102 or 12104, or of a logged-in user's token. */
    private User byTicket(Request request) {
        String ticket = request.get("ticket");
        Long userId = tickets.containsKey(ticket) ? tickets.get(ticket) : tokens.get(ticket);
        return userId != null && String.valueOf(userId).equals(request.get("userId")) ? users.get(userId) : null;
    }

    private static Map<String, Object> passport(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("wmAccount", user.passport);
        data.put("wmUid", user.passport == null ? null : "wm" + user.userId);
        return data;
    }

    private Reply resetPassword(Request request, String target) {
        User user = byName(target);
        if (user == null) {
            return Reply.fail(1, "no such account");
        }
        if (!verified.containsKey(target)) {
            return Reply.fail(1, "code not checked");
        }
        verified.remove(target);
        user.password = request.get("newPwd");
        return login(user, request, false);
    }

    private Reply login(User user, Request request, boolean created) {
        if (user.realNameRequired || user.faceRequired) {
            String ticket = randomDigits(16);
            tickets.put(ticket, user.userId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userId", user.userId);
            data.put("ticket", ticket);
            data.put("facialTicket", user.faceRequired ? ticket : null);
            data.put("oversea", false);
            // a face check's message is the address of the face contract the user agrees to first
            return Reply.fail(user.realNameRequired ? 12102 : 12104,
                    user.realNameRequired ? "real name required" : url() + "/facial/contract.html", data);
        }
        Map<String, Object> data = account(user, issueToken(user, request), created);
        return Reply.ok(data);
    }

    private String issueToken(User user, Request request) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.userId);
        String device = request.get("deviceId");
        if (device != null) {
            tokenDevices.put(token, device);
            if (!user.devices.contains(device)) {
                user.devices.add(device);
            }
        }
        return token;
    }

    private Map<String, Object> account(User user, String token, boolean created) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", user.userId);
        data.put("token", token);
        data.put("platform", user.platform);
        data.put("avatar", user.avatar);
        data.put("userName", user.userName);
        data.put("nick", user.nick);
        data.put("phone", user.phone);
        data.put("email", user.email);
        data.put("showCellphone", user.phone == null ? null
                : user.phone.length() > 7 ? user.phone.substring(0, 3) + "****" + user.phone.substring(7) : user.phone);
        data.put("showContactInfo", user.contactInfo);
        data.put("hasPwd", user.password != null);
        data.put("setPwd", created);
        data.put("newLogin", created);
        data.put("activeState", user.activeState);
        data.put("hasBindEmailOrPhone", user.phone != null || user.email != null);
        // account security: a password and each bound phone or email add to it
        data.put("secureScore", String.valueOf((user.password != null ? 40 : 0) + (user.phone != null ? 30 : 0)
                + (user.email != null ? 30 : 0)));
        data.put("lastLoginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        if (user.realName != null) {
            Map<String, Object> identification = new LinkedHashMap<>();
            identification.put("status", 1);
            identification.put("realName", user.realName);
            identification.put("idNumber", user.idNumber);
            identification.put("button", 0);
            data.put("identification", identification);
        }
        return data;
    }

    private List<Map<String, Object>> systemSessions(Request request) {
        List<Map<String, Object>> sessions = new ArrayList<>();
        List<Map<String, Object>> messages = systemMessages.get(request.userId);
        if (messages == null) {
            return sessions;
        }
        String[] idFields = {null, "sysMsgId", "chatMsgId", "leaveMsgId"};
        for (int type = 1; type <= 3; type++) {
            long after = parseLong(request.get(idFields[type]));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> message : messages) {
                if (message.get("type").equals(type) && ((Integer) message.get("messageId")) > after) {
                    list.add(message);
                }
            }
            if (!list.isEmpty()) {
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("sessionId", type);
                session.put("sessionType", type);
                session.put("hasNewMessage", true);
                session.put("sysMessageList", list);
                session.put("lastMessage", list.get(list.size() - 1));
                sessions.add(session);
            }
        }
        return sessions;
    }

    private Reply sendCode(String target) {
        if (target == null || target.isEmpty()) {
            return Reply.fail(1, "no phone or email");
        }
        codes.put(target, randomDigits(6));
        return Reply.ok(null);
    }

    private Reply checkCode(String target, String code) {
        if (target == null || code == null || !code.equals(codes.get(target))) {
            return Reply.fail(1, "wrong code");
        }
        codes.remove(target);
        verified.put(target, System.currentTimeMillis());
        return Reply.ok(null);
    }

    private boolean loggedIn(Request request) {
        return request.userId > 0;
    }

    private static Reply invalidToken() {
        return Reply.fail(10004, "token invalid");
    }

    private User byName(String name) {
        if (name == null) {
            return null;
        }
        for (User user : users.values()) {
            if (name.equals(user.userName) || name.equals(user.phone) || name.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> country(String id, String code, String name) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("countryId", id);
        map.put("code", code);
        map.put("country", name);
        return map;
    }

    private static Map<String, Object> registered(boolean registered) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("registered", registered);
        return map;
    }

    private String randomDigits(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ transport

    private String expectedSign(String path, Map<String, String> params) throws UnsupportedEncodingException {
        String key;
        if (path.startsWith("/sso/")) {
            key = passportSignKey;
        } else {
            key = appKeys.get(Integer.parseInt(params.get("appId")));
            if (key == null) {
                return null;
            }
        }
        boolean encode = !path.startsWith("/openApi/");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey()) || entry.getValue().isEmpty()) {
                continue;
            }
            text.append(entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue()).append('&');
        }
        text.append("key=").append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                parseForm(query, params);
            }
            byte[] body = readAll(exchange.getRequestBody());
            byte[] file = null;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                List<Map<String, String>> list = received.get(path);
                if (list == null) {
                    list = new ArrayList<>();
                    received.put(path, list);
                }
                list.add(params);
                Handler handler = handlers.get(path);
                if (handler == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                String sign = params.get("sign");
                if (!unsigned.contains(path) && (sign == null || !sign.equals(expectedSign(path, params)))) {
                    reply = Reply.fail(1, "sign error");
                } else {
                    Long userId = tokens.get(params.get("token"));
                    String uid = params.get("userId");
                    long owner = userId != null && (uid == null || uid.equals(String.valueOf(userId))) ? userId : -1;
                    reply = handler.handle(new Request(path, params, file, owner));
                }
            }
        } catch (Exception e) {
            reply = Reply.fail(1, "bad request: " + e);
        }
        byte[] out = reply.bytes != null ? reply.bytes : gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.bytes == null ? "application/json;charset=UTF-8"
                : path.endsWith(".html") ? "text/html;charset=UTF-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Puts the text parts into params and returns the file part's bytes. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) {
                continue;
            }
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            if (headers.contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
