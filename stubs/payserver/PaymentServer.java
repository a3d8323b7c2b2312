/*
 * Stand-in for the payment servers the SDK calls (m.paysdk.example, pay.example, m.pay.example), a
 * billing service that cannot be had here. It listens on 127.0.0.1:443 (TLS, with the key store
 * given as javax.net.ssl.trustStore) and 127.0.0.1:80, and dispatches on "ac". Orders stay unpaid
 * unless a test's own call marks them paid. Tests and the example reach it through the hosts file
 * given as jdk.net.hosts.file.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer implements HttpHandler {
    private static final String[] PAY_TYPES = {"0", "72", "73", "74", "75", "76", "77", "79", "80", "86",
            "89", "116", "117", "118", "222", "307", "710"};
    private static final int ORDERS_PER_MINUTE = 3;
    private static PaymentServer instance;

    private final Map<String, ServerOrder> orders = new HashMap<String, ServerOrder>();
    private final Set<String> marks = new HashSet<String>();
    private final Map<String, List<Long>> recentOrders = new HashMap<String, List<Long>>();
    private final Map<String, Long> balances = new HashMap<String, Long>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Random random = new SecureRandom();
    private String lastImageCode;
    private int primarySms = -1;
    private int orderCount;

    private static class ServerOrder {
        String uid;
        boolean paid;
        String smsCode;
        boolean codeUsed;
    }

    /**
     * Starts the servers once per JVM.
     */
    public static synchronized void start() throws Exception {
        if (instance != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        PaymentServer handler = new PaymentServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        instance = handler;
    }

    private static SSLContext tlsContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /* Calls for tests only. */

    public static void markPaid(String order) {
        synchronized (instance) {
            instance.orders.get(order).paid = true;
        }
    }

    public static void credit(String uid, long amount) {
        synchronized (instance) {
            instance.balances.put(uid, instance.balance(uid) + amount);
        }
    }

    public static String smsCode(String order) {
        synchronized (instance) {
            return instance.orders.get(order).smsCode;
        }
    }

    public static String lastImageCode() {
        synchronized (instance) {
            return instance.lastImageCode;
        }
    }

    public static void setPrimarySms(int payType) {
        synchronized (instance) {
            instance.primarySms = payType;
        }
    }

    /* Dispatch */

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = readParams(exchange);
            String ac = params.get("ac");
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".apk")) {
                byte[] module = new byte[8192];
                random.nextBytes(module);
                send(exchange, 200, "application/vnd.android.package-archive", module);
            } else if ("captcha".equals(ac)) {
                sendCaptcha(exchange);
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = answer(ac, params, cookie(exchange));
                }
                if (answer == null || !path.equals("/pay/sdk_pay_notify.php")) {
                    send(exchange, 404, "text/plain", "unknown".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String ac, Map<String, String> params, String cookie) throws JSONException {
        if ("config".equals(ac)) {
            return config(params);
        } else if ("api".equals(ac)) {
            return placeOrder(params);
        } else if ("amount".equals(ac)) {
            JSONObject amount = new JSONObject().put("u_avallable_amount", String.valueOf(balance(params.get("uid"))));
            return success().put("amount", amount);
        } else if ("exchange".equals(ac)) {
            return exchange(params);
        } else if ("display".equals(ac)) {
            ServerOrder order = orders.get(params.get("porder"));
            if (order == null) {
                return error("no such order");
            }
            // A pay page that failed passes its reason on as msg.
            JSONObject state = success().put("order_stat", order.paid ? "1" : "0");
            return params.containsKey("msg") ? state.put("msg", "pay page: " + params.get("msg")) : state;
        } else if ("wocode".equals(ac) || "umcode".equals(ac)) {
            return smsCode(ac, params);
        } else if ("checkcap".equals(ac)) {
            String code = captchas.remove(cookie);
            if (code == null || !code.equalsIgnoreCase(params.get("captcha"))) {
                return new JSONObject().put("stat", "fail");
            }
            recentOrders.remove(params.get("uid"));
            return success();
        }
        return null;
    }

    private JSONObject config(Map<String, String> params) throws JSONException {
        if (isEmpty(params.get("game_union"))) {
            return error("unknown game");
        }
        JSONObject payTypes = new JSONObject();
        for (String id : PAY_TYPES) {
            payTypes.put(id, new JSONObject()
                    .put("sdk_name", "channel " + id)
                    .put("sdk_rank", payTypes.length())
                    .put("sdk_pay_type", Integer.parseInt(id))
                    .put("sdk_hand_money", "1-5000")
                    .put("sdk_allow_money", "1-5000")
                    .put("sdk_telphone", "400-100-" + id)
                    .put("sdk_unknow_err", "channel " + id + " failed, call 400-100-" + id)
                    .put("name", "channel " + id));
        }
        return success()
                .put("primary_sms", primarySms)
                .put("iab_version", 2)
                .put("iab_url", "http://m.pay.example/iab/m4399SecurityIab.apk")
                .put("currency", new JSONObject().put("name", "元宝").put("scale", 10))
                .put("order_lifetime", 72)
                .put("pay_types", payTypes);
    }

    private JSONObject placeOrder(Map<String, String> params) throws JSONException {
        JSONObject refused = checkOrder(params);
        if (refused != null) {
            return refused;
        }
        String uid = params.get("uid");
        List<Long> recent = recentOrders.get(uid);
        long now = System.currentTimeMillis();
        if (recent == null) {
            recent = new ArrayList<Long>();
            recentOrders.put(uid, recent);
        }
        for (int i = recent.size() - 1; i >= 0; i--) {
            if (now - recent.get(i) > 60000) {
                recent.remove(i);
            }
        }
        if (recent.size() >= ORDERS_PER_MINUTE) {
            return new JSONObject().put("stat", "request_unusual").put("msg", "too many orders");
        }
        recent.add(now);

        String payType = params.get("pay_type");
        int type = Integer.parseInt(payType);
        if (type == 86 && isEmpty(params.get("phone"))) {
            return error("phone number required");
        }
        String id = newOrder(params);
        ServerOrder order = orders.get(id);
        JSONObject answer = success().put("order", id);
        if (type == 77) {
            String alipayParams = "out_trade_no=\"" + id + "\"&subject=\"" + params.get("subject")
                    + "\"&total_fee=\"" + params.get("pay_money") + "\"&body=\"" + params.get("body") + "\"";
            answer.put("params", alipayParams)
                    .put("sign", Base64.getEncoder().encodeToString(md5(alipayParams).substring(0, 16).getBytes()));
        } else if (type == 89) {
            answer.put("sign", md5(id + params.get("pay_money")))
                    .put("timestamp", System.currentTimeMillis() / 1000)
                    .put("partnerid", "1900000109")
                    .put("noncestr", Long.toHexString(random.nextLong()))
                    .put("prepayid", "wx" + id)
                    .put("package", "Sign=WXPay")
                    .put("appid", "wxstandin");
        } else if (type == 79 || type == 80 || type == 307) {
            answer.put("phone_num", "1065800" + type).put("order_msg", "PAY" + id);
        } else if (type >= 116 && type <= 118) {
            answer.put("merid", "mer" + type).put("appid", "app" + type)
                    .put("payid", "pay" + params.get("pay_money")).put("codeType", "1");
        } else if (type != 86) {
            String bank = isEmpty(params.get("pay_bank")) ? "" : "&pay_bank=" + encode(params.get("pay_bank"));
            answer.put("url", "https://pay.example/pay/pay_page.php?order=" + id + "&pay_type=" + payType + bank);
        }
        if (type == 80 || type == 86) {
            order.smsCode = String.valueOf(100000 + random.nextInt(900000));
        }
        return answer;
    }

    private JSONObject exchange(Map<String, String> params) throws JSONException {
        JSONObject refused = checkOrder(params);
        if (refused != null) {
            return refused;
        }
        String uid = params.get("uid");
        long money = Long.parseLong(params.get("pay_money"));
        if (balance(uid) < money) {
            return error("balance too low");
        }
        balances.put(uid, balance(uid) - money);
        String id = newOrder(params);
        orders.get(id).paid = true;
        return success().put("ordernum", id).put("order_stat", "1");
    }

    /**
     * Refuses a wrong signature or a mark used before.
     */
    private JSONObject checkOrder(Map<String, String> params) throws JSONException {
        String signed = params.get("game_union") + params.get("pay_type") + params.get("pay_money")
                + params.get("mark") + params.get("uid") + encode(params.get("uname")) + params.get("token");
        String sign = md5(Base64.getUrlEncoder().encodeToString(signed.getBytes())).substring(8, 24);
        if (!sign.equals(params.get("sdk_sign"))) {
            return error("bad sign");
        }
        if (marks.contains(params.get("mark"))) {
            return new JSONObject().put("stat", "mark_repeat").put("msg", "mark used");
        }
        return null;
    }

    private String newOrder(Map<String, String> params) {
        marks.add(params.get("mark"));
        ServerOrder order = new ServerOrder();
        order.uid = params.get("uid");
        String id = String.valueOf(++orderCount + 10000);
        orders.put(id, order);
        return id;
    }

    /**
     * Without a code, the polling state (3 once the order's code is issued); with one, its check.
     */
    private JSONObject smsCode(String ac, Map<String, String> params) throws JSONException {
        ServerOrder order = orders.get(params.get("order"));
        String code = params.get("code");
        if (code == null) {
            return new JSONObject().put("stat", order != null && order.smsCode != null ? 3 : 1);
        }
        boolean wocode = "wocode".equals(ac);
        String failure = null;
        if (order == null || order.smsCode == null) {
            failure = "no such order";
        } else if (order.codeUsed) {
            failure = "code used";
        } else if (order.smsCode.equals(code)) {
            order.codeUsed = true;
            order.paid = true;
            return success();
        } else {
            return wocode ? new JSONObject().put("stat", "fail").put("code", 604).put("error_msg", "wrong code")
                    : new JSONObject().put("stat", "fail").put("code", "86811323").put("msg", "wrong code");
        }
        return wocode ? new JSONObject().put("stat", "fail").put("code", 600).put("error_msg", failure)
                : new JSONObject().put("stat", "fail").put("code", "86811300").put("msg", failure);
    }

    private void sendCaptcha(HttpExchange exchange) throws IOException {
        String code = String.valueOf(1000 + random.nextInt(9000));
        String id = Long.toHexString(random.nextLong());
        synchronized (this) {
            captchas.put(id, code);
            lastImageCode = code;
        }
        // Each digit is drawn as that many bars, plus one, so no font is needed.
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            for (int bar = 0; bar <= code.charAt(i) - '0'; bar++) {
                g.fillRect(i * 30 + 2 + bar * 3, 8, 2, 24);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Set-Cookie", "capid=" + id + "; Path=/");
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /* Helpers */

    private long balance(String uid) {
        Long balance = balances.get(uid);
        return balance == null ? 0 : balance;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("stat", "success");
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("stat", "error").put("msg", msg);
    }

    private static String cookie(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.trim().split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].equals("capid")) {
                        return nameValue[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        parseForm(body.toString("UTF-8"), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue[0].length() > 0) {
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
