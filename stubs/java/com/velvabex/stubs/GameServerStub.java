/*
 * Stand-in for the game server and WeChat's web API: not the real ones. One small HTTP server on
 * a free loopback port, holding its users, codes, real-name records and orders in memory. Point
 * the SDK at it with the system property gametools.server = url().
 */
package com.velvabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServerStub {

    /**
     * The merchant that WeChat Pay orders are signed for.
     */
    private static final String MERCHANT_ID = "1900000109";

    private static final class User {
        long id;
        boolean registered;
        /**
         * The outside identity it was made for: a WeChat openid, "phone:..." or "code:...".
         */
        String identity;
        String openid;
        String ticket = UUID.randomUUID().toString();
        JSONObject realName;
    }

    private static final class WeChatUser {
        String openid = "o" + UUID.randomUUID().toString().replace("-", "");
        String unionid = "u" + UUID.randomUUID().toString().replace("-", "");
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        String nickname;
    }

    /**
     * The server's clock: age, play days and the time it reports come from it.
     */
    public volatile Clock clock = Clock.systemDefaultZone();

    private final HttpServer server;
    private final KeyPair keys;
    private final String weChatAppId;
    private final String merchantKey;
    private final SecureRandom random = new SecureRandom();
    /**
     * Ids run past the int range, as a long-lived server's do.
     */
    private final AtomicLong ids = new AtomicLong(1L << 32);
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, WeChatUser> weChatUsers = new HashMap<>();
    private final Map<String, JSONObject> products = new TreeMap<>();

    private GameServerStub() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        weChatAppId = "wx" + randomHex(8);
        merchantKey = randomHex(16);
        product("gem_60", "60钻石", "一小袋钻石", 600);
        product("gem_300", "300钻石", "一箱钻石", 3000);
        product("month_card", "月卡", "30天每日领取钻石", 3000);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static GameServerStub start() throws Exception {
        GameServerStub stub = new GameServerStub();
        stub.server.start();
        System.out.println("[game server] listening at " + stub.url());
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The last SMS code sent to a phone, as the phone's owner would read it.
     */
    public String smsCode(String phoneNumber) {
        return smsCodes.get(phoneNumber);
    }

    private void product(String id, String name, String desc, long price) {
        JSONObject product = new JSONObject();
        try {
            product.put("productId", id).put("productName", name).put("productDesc", desc).put("price", price);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        products.put(id, product);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), request(exchange));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            answer = new JSONObject();
            try {
                answer.put("code", 500).put("msg", e.toString());
            } catch (JSONException ignored) {
                // never invalid
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The query's parameters, and the JSON body's fields for a POST.
     */
    private static JSONObject request(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                request.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.put(key, json.get(key));
            }
        }
        return request;
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        if (path.startsWith("/sns/")) {
            return weChatApi(path, request);
        }
        if (request.optString("appid").isEmpty()) {
            return fail(401, "appid required");
        }
        switch (path) {
            case "/default/extra/getNewConfigs":
                return ok(config());
            case "/default/product/getProductList":
                return ok(new JSONArray(products.values()));
            case "/default/product/createOrder":
                return createOrder(request);
            case "/default/dypns/SendSmsVerifyCode":
                return sendSmsCode(request.getString("phoneNumber"));
            case "/default/dypns/CheckSmsVerifyCode":
                return checkSmsCode(request.getString("phoneNumber"), request.getString("verifyCode"));
            case "/default/userV3/register":
                return registerV3(new JSONObject(decrypt(request.getString("data"))));
            case "/default/user/register":
                return register(request.getString("openid"));
            case "/default/user/getUserAuth":
                return userAuth(user(request.getString("userId")));
            case "/default/user/auth":
                return auth(user(request.getString("userId")), request.optString("name"), request.optString("idcard"));
            case "/default/login/authorize":
                return authorize(request.optString("code"));
            case "/default/wx/getQRSignature":
                return ok(null).put("signature", digest("SHA-1", "noncestr=" + request.getString("noncestr")
                        + "&timestamp=" + request.getString("timestamp")));
            default:
                return null;
        }
    }

    private JSONObject config() throws JSONException {
        JSONObject config = new JSONObject();
        for (String field : new String[]{"ShushuAppId", "ShushuServerUrl", "GravityEngineAccessToken", "AuditModeUUID",
                "RewardedVideoAdId", "AdPlatformAppId", "ByteDanceClientKey", "OceanEngineAppid", "OAIDCert",
                "ProductCode", "ProductKey"}) {
            config.put(field, "");
        }
        config.put("WeChatOpenAppId", weChatAppId);
        config.put("VelvabexRSAPublicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        config.put("EnableGEDryRunPayEvent", 1);
        config.put("ServerRegion", "cn-east");
        return config;
    }

    private JSONObject createOrder(JSONObject request) throws Exception {
        JSONObject product = products.get(request.optString("productId"));
        if (product == null) {
            return fail(2, "no such product");
        }
        String orderId = "GT" + ids.incrementAndGet();
        long total = product.getLong("price") * Math.max(1, request.optInt("productNum", 1));
        TreeMap<String, String> pay = new TreeMap<>();
        pay.put("appid", weChatAppId);
        pay.put("partnerid", MERCHANT_ID);
        pay.put("prepayid", "wx" + randomHex(14));
        pay.put("package", "Sign=WXPay");
        pay.put("noncestr", randomHex(16));
        pay.put("timestamp", String.valueOf(clock.millis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : pay.entrySet()) {
            signed.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        pay.put("sign", digest("MD5", signed + "key=" + merchantKey).toUpperCase());
        System.out.println("[game server] order " + orderId + " for " + product.getString("productId") + ", " + total + " cents");
        return ok(new JSONObject().put("orderId", orderId).put("params", new JSONObject(pay).toString()));
    }

    private JSONObject sendSmsCode(String phoneNumber) throws JSONException {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phoneNumber, code);
        System.out.println("[game server] SMS to " + phoneNumber + ": your code is " + code);
        return ok(null);
    }

    private JSONObject checkSmsCode(String phoneNumber, String code) throws JSONException {
        if (!code.equals(smsCodes.get(phoneNumber))) {
            return fail(3, "验证码错误");
        }
        smsCodes.remove(phoneNumber);
        return ok(null).put("ticket", userBy("phone:" + phoneNumber).ticket);
    }

    /**
     * Finds or makes the user of an outside identity (a WeChat openid, a phone, a login code).
     */
    private User userBy(String identity) {
        for (User user : users) {
            if (user.identity.equals(identity)) {
                return user;
            }
        }
        User user = new User();
        user.id = ids.incrementAndGet();
        user.identity = identity;
        user.openid = identity.contains(":") ? "g" + randomHex(12) : identity;
        users.add(user);
        return user;
    }

    private User user(String userId) {
        for (User user : users) {
            if (String.valueOf(user.id).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject registerV3(JSONObject data) throws JSONException {
        User user = null;
        if (data.has("ticket")) {
            for (User known : users) {
                if (known.ticket.equals(data.getString("ticket"))) {
                    user = known;
                }
            }
        } else if (data.has("openid")) {
            user = userBy(data.getString("openid"));
        } else if (data.has("code")) {
            user = userBy("code:" + data.getString("code"));
        }
        if (user == null) {
            return fail(4, "登录凭证无效");
        }
        boolean newUser = !user.registered;
        user.registered = true;
        return ok(new JSONObject().put("newUser", newUser).put("userId", user.id).put("openid", user.openid)
                .put("token", UUID.randomUUID().toString()).put("ticket", user.ticket).put("taUserId", "ta" + user.id));
    }

    private JSONObject register(String openid) throws JSONException {
        User user = userBy(openid);
        boolean newUser = !user.registered;
        user.registered = true;
        return ok(new JSONObject().put("newUser", newUser).put("userId", user.id));
    }

    private JSONObject userAuth(User user) throws JSONException {
        if (user == null || user.realName == null) {
            return fail(2, "未实名认证");
        }
        LocalDate birth = LocalDate.parse(user.realName.getString("birth"));
        ZonedDateTime now = ZonedDateTime.now(clock);
        DayOfWeek day = now.getDayOfWeek();
        return ok(new JSONObject().put("age", Period.between(birth, now.toLocalDate()).getYears())
                .put("timestamp", clock.millis())
                .put("canPlay", day == DayOfWeek.FRIDAY || day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY));
    }

    private JSONObject auth(User user, String name, String idcard) throws JSONException {
        LocalDate birth;
        try {
            if (!idcard.matches("\\d{17}[\\dXx]")) {
                throw new IllegalArgumentException(idcard);
            }
            birth = LocalDate.parse(idcard.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (RuntimeException e) {
            return fail(1, "身份证号无效");
        }
        if (user == null || name.isEmpty() || birth.isAfter(LocalDate.now(clock))) {
            return fail(1, "实名信息无效");
        }
        user.realName = new JSONObject().put("name", name).put("birth", birth.toString());
        return userAuth(user);
    }

    private JSONObject authorize(String code) throws JSONException {
        if (code.isEmpty()) {
            return new JSONObject().put("errcode", 41008).put("errmsg", "missing code");
        }
        // Unlike WeChat's own code exchange, a code here can be used any number of times and
        // always gives the same WeChat user. The answer also lacks WeChat's expires_in and scope
        // fields.
        WeChatUser weChatUser = weChatUsers.get(code);
        if (weChatUser == null) {
            weChatUser = new WeChatUser();
            weChatUser.nickname = "微信用户" + (weChatUsers.size() + 1);
            weChatUsers.put(code, weChatUser);
        }
        JSONObject answer = new JSONObject().put("openid", weChatUser.openid).put("unionid", weChatUser.unionid)
                .put("access_token", weChatUser.accessToken).put("refresh_token", weChatUser.refreshToken);
        for (User user : users) {
            if (user.openid.equals(weChatUser.openid)) {
                answer.put("ticket", user.ticket);
            }
        }
        return answer;
    }

    private JSONObject weChatApi(String path, JSONObject request) throws JSONException {
        // This refresh ignores grant_type, which WeChat requires to be refresh_token. Its answer
        // also leaves out WeChat's expires_in and scope.
        if (path.equals("/sns/oauth2/refresh_token")) {
            for (WeChatUser user : weChatUsers.values()) {
                if (user.refreshToken.equals(request.optString("refresh_token")) && weChatAppId.equals(request.optString("appid"))) {
                    user.accessToken = UUID.randomUUID().toString();
                    return new JSONObject().put("openid", user.openid).put("access_token", user.accessToken)
                            .put("refresh_token", user.refreshToken);
                }
            }
            return new JSONObject().put("errcode", 40030).put("errmsg", "invalid refresh_token");
        }
        // Every other /sns/ path, including WeChat's /sns/oauth2/access_token and /sns/auth, gets
        // an empty 404 here.
        if (!path.equals("/sns/userinfo")) {
            return null;
        }
        // Access tokens here never expire with time; a new one is issued only by a refresh. The
        // user info leaves out WeChat's sex, province, city, country and privilege fields.
        for (WeChatUser user : weChatUsers.values()) {
            if (user.accessToken.equals(request.optString("access_token")) && user.openid.equals(request.optString("openid"))) {
                return new JSONObject().put("openid", user.openid).put("unionid", user.unionid)
                        .put("nickname", user.nickname).put("headimgurl", "https://wx.example/avatar/" + user.openid);
            }
        }
        return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
    }

    private String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] encrypted = Base64.getDecoder().decode(data);
        int block = 256;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int offset = 0; offset < encrypted.length; offset += block) {
            plain.write(cipher.doFinal(encrypted, offset, Math.min(block, encrypted.length - offset)));
        }
        return new String(plain.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject answer = new JSONObject().put("code", 0);
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
