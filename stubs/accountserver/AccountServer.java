/*
 * Stand-in for the app's account server (https://service.example/api/...), which can't be had: a
 * small in-memory sign-in and billing server for this machine. It serves register with an e-mail
 * code (the code is handed out in the reply and on the console instead of by mail), login, me,
 * password reset, the package list, the promo check, orders and scan orders. Billing answers
 * unpaid: an app order is refused, a scan order stays unpaid, and nothing here ever raises a
 * membership expiry.
 *
 * Start: java stubs/accountserver/AccountServer.java [port]   (default port 8790), then run the
 * app with -Dralravex.service.base=http://127.0.0.1:8790 (see app.auth.ServiceBase).
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountServer {
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final long CODE_RESEND_MS = 60 * 1000L;

    /** One account. The fields are plain so that test code can look at them. */
    static final class User {
        long id;
        String email;
        String name = "";
        String salt;
        String passwordHash;
        long membershipExpiresAt;
        String activationCode = "";
        String token;
    }

    static final class Code {
        String code;
        long sentAt;
    }

    static final class Plan {
        final long id;
        final String name;
        final String slogan;
        final String type;
        final int membershipDays;
        final int bonusDays;
        final String price;

        Plan(long id, String name, String slogan, String type, int membershipDays, int bonusDays, String price) {
            this.id = id;
            this.name = name;
            this.slogan = slogan;
            this.type = type;
            this.membershipDays = membershipDays;
            this.bonusDays = bonusDays;
            this.price = price;
        }
    }

    static final class Order {
        String orderNo;
        long userId;
        long packageId;
        String amount;
        String activationCode;
        boolean paid;
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Promo code to discount rate in tenths ("8" = 80 % of the price). */
    final Map<String, Integer> promoCodes = new ConcurrentHashMap<>();
    final List<Plan> plans = new ArrayList<>();
    final AtomicLong nextUserId = new AtomicLong(1000);
    final AtomicLong nextOrder = new AtomicLong(1);
    final SecureRandom random = new SecureRandom();
    String base;

    AccountServer() {
        plans.add(new Plan(1, "月度会员", "30 天专业版功能", "month", 30, 0, "19.90"));
        plans.add(new Plan(2, "年度会员", "送 30 天", "year", 335, 30, "99.00"));
        plans.add(new Plan(3, "永久会员", "一次购买，长期使用", "lifetime", 99999, 0, "199.00"));
        String promo = "PRO" + digits(8);
        promoCodes.put(promo, 8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        AccountServer server = new AccountServer();
        server.start(port);
        System.out.println("account stand-in on " + server.base + "  (promo codes: " + server.promoCodes.keySet() + ")");
    }

    HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
        return http;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (path.startsWith("/pay/") && "GET".equals(method)) {
                payPage(ex, path.substring("/pay/".length()));
                return;
            }
            Map<String, Object> body = "POST".equals(method) ? Json.parseObject(readBody(ex)) : new LinkedHashMap<>();
            switch (method + " " + path) {
                case "POST /api/script/auth/register/send-code":
                    sendCode(ex, body, "register");
                    break;
                case "POST /api/app/auth/register":
                    register(ex, body);
                    break;
                case "POST /api/script/auth/login":
                    login(ex, body);
                    break;
                case "GET /api/script/auth/me":
                    me(ex);
                    break;
                case "POST /api/script/auth/password/send-code":
                    sendCode(ex, body, "reset");
                    break;
                case "POST /api/script/auth/password/reset":
                    resetPassword(ex, body);
                    break;
                case "GET /api/script/packages":
                    packages(ex);
                    break;
                case "POST /api/script/promo/check":
                    promoCheck(ex, body);
                    break;
                case "POST /api/script/orders":
                    order(ex, body, false);
                    break;
                case "POST /api/script/orders/scan":
                    order(ex, body, true);
                    break;
                default:
                    reply(ex, 404, fail("接口不存在"));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, fail("请求格式错误"));
        }
    }

    // ---- sign-in ----

    void sendCode(HttpExchange ex, Map<String, Object> body, String purpose) throws IOException {
        String email = str(body, "email").toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            reply(ex, 200, fail("请输入有效邮箱"));
            return;
        }
        boolean registered = users.containsKey(email);
        if ("register".equals(purpose) && registered) {
            reply(ex, 200, fail("该邮箱已注册"));
            return;
        }
        if ("reset".equals(purpose) && !registered) {
            reply(ex, 200, fail("该邮箱未注册"));
            return;
        }
        String key = purpose + ":" + email;
        long now = System.currentTimeMillis();
        Code last = codes.get(key);
        if (last != null && now - last.sentAt < CODE_RESEND_MS) {
            reply(ex, 200, fail("发送过于频繁，请稍后再试"));
            return;
        }
        Code code = new Code();
        code.code = digits(6);
        code.sentAt = now;
        codes.put(key, code);
        // No mail goes out from this machine: the code is handed out here instead.
        System.out.println(purpose + " code for " + email + ": " + code.code);
        reply(ex, 200, ok("本机测试服务未发邮件，验证码：" + code.code, null));
    }

    /** Takes the code if it matches and is still valid; a code is good for one use. */
    boolean takeCode(String purpose, String email, String given) {
        String key = purpose + ":" + email;
        Code code = codes.get(key);
        if (code == null || System.currentTimeMillis() - code.sentAt > CODE_TTL_MS || !code.code.equals(given.trim())) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    void register(HttpExchange ex, Map<String, Object> body) throws IOException {
        String email = str(body, "email").toLowerCase();
        String password = str(body, "password");
        if (users.containsKey(email)) {
            reply(ex, 200, fail("该邮箱已注册"));
            return;
        }
        if (!takeCode("register", email, str(body, "code"))) {
            reply(ex, 200, fail("验证码错误或已过期"));
            return;
        }
        String passwordError = passwordError(password);
        if (passwordError != null) {
            reply(ex, 200, fail(passwordError));
            return;
        }
        User user = new User();
        user.id = nextUserId.getAndIncrement();
        user.email = email;
        setPassword(user, password);
        user.token = newToken();
        users.put(email, user);
        reply(ex, 200, ok("注册成功", session(user)));
    }

    void login(HttpExchange ex, Map<String, Object> body) throws IOException {
        User user = users.get(str(body, "email").toLowerCase());
        if (user == null || !hash(user.salt, str(body, "password")).equals(user.passwordHash)) {
            reply(ex, 200, fail("邮箱或密码错误"));
            return;
        }
        // One device at a time: a new login ends the session that another device holds.
        user.token = newToken();
        reply(ex, 200, ok("登录成功", session(user)));
    }

    void me(HttpExchange ex) throws IOException {
        User user = authorized(ex);
        if (user == null) {
            return;
        }
        reply(ex, 200, ok("成功", userJson(user)));
    }

    void resetPassword(HttpExchange ex, Map<String, Object> body) throws IOException {
        String email = str(body, "email").toLowerCase();
        User user = users.get(email);
        if (user == null) {
            reply(ex, 200, fail("该邮箱未注册"));
            return;
        }
        if (!takeCode("reset", email, str(body, "code"))) {
            reply(ex, 200, fail("验证码错误或已过期"));
            return;
        }
        String passwordError = passwordError(str(body, "password"));
        if (passwordError != null) {
            reply(ex, 200, fail(passwordError));
            return;
        }
        setPassword(user, str(body, "password"));
        user.token = null;
        reply(ex, 200, ok("密码已重置，请重新登录", null));
    }

    /** The user of the Bearer token, or null after a 401 reply. */
    User authorized(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        for (User user : users.values()) {
            if (user.token != null && user.token.equals(token)) {
                return user;
            }
        }
        reply(ex, 401, fail("未登录或登录已失效"));
        return null;
    }

    // ---- billing ----

    void packages(HttpExchange ex) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Plan plan : plans) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", plan.id);
            item.put("name", plan.name);
            item.put("slogan", plan.slogan);
            item.put("type", plan.type);
            item.put("membership_days", plan.membershipDays);
            item.put("bonus_days", plan.bonusDays);
            item.put("price", plan.price);
            list.add(item);
        }
        reply(ex, 200, ok("成功", list));
    }

    void promoCheck(HttpExchange ex, Map<String, Object> body) throws IOException {
        if (authorized(ex) == null) {
            return;
        }
        Plan plan = plan(body);
        if (plan == null) {
            reply(ex, 200, fail("套餐不存在"));
            return;
        }
        Integer rate = promoCodes.get(str(body, "activation_code").trim().toUpperCase());
        if (rate == null) {
            reply(ex, 200, fail("优惠码无效"));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        String amount = discounted(plan.price, rate);
        data.put("price_display", amount);
        data.put("final_amount", amount);
        data.put("original_amount", plan.price);
        data.put("discount_rate", String.valueOf(rate));
        reply(ex, 200, ok("优惠码可用", data));
    }

    void order(HttpExchange ex, Map<String, Object> body, boolean scan) throws IOException {
        User user = authorized(ex);
        if (user == null) {
            return;
        }
        Plan plan = plan(body);
        if (plan == null) {
            reply(ex, 200, fail("套餐不存在"));
            return;
        }
        String code = str(body, "activation_code").trim().toUpperCase();
        Integer rate = code.isEmpty() ? Integer.valueOf(10) : promoCodes.get(code);
        if (rate == null) {
            reply(ex, 200, fail("优惠码无效"));
            return;
        }
        if (!scan) {
            // No payment provider is connected here, so no app order string can be issued.
            reply(ex, 200, fail("本机测试服务未接入支付宝 App 支付，订单未创建"));
            return;
        }
        Order order = new Order();
        order.orderNo = "T" + System.currentTimeMillis() + nextOrder.getAndIncrement();
        order.userId = user.id;
        order.packageId = plan.id;
        order.amount = discounted(plan.price, rate);
        order.activationCode = code;
        orders.put(order.orderNo, order);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_no", order.orderNo);
        data.put("qr_code", base + "/pay/" + order.orderNo);
        reply(ex, 200, ok("订单已创建", data));
    }

    /** The page the QR code opens: the order and its state, which stays unpaid. */
    void payPage(HttpExchange ex, String orderNo) throws IOException {
        Order order = orders.get(orderNo);
        String text = order == null ? "订单不存在"
                : "订单 " + order.orderNo + "，金额 ¥" + order.amount + "：" + (order.paid ? "已支付" : "未支付（本机测试服务不收款）");
        byte[] bytes = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(order == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    Plan plan(Map<String, Object> body) {
        Object id = body.get("package_id");
        if (!(id instanceof Number)) {
            return null;
        }
        for (Plan plan : plans) {
            if (plan.id == ((Number) id).longValue()) {
                return plan;
            }
        }
        return null;
    }

    static String discounted(String price, int rate) {
        return new BigDecimal(price).multiply(BigDecimal.valueOf(rate)).divide(BigDecimal.TEN, 2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- helpers ----

    static String passwordError(String password) {
        if (password.length() < 8) {
            return "密码至少 8 位";
        }
        return password.length() > 64 ? "密码最多 64 位" : null;
    }

    void setPassword(User user, String password) {
        user.salt = digits(16);
        user.passwordHash = hash(user.salt, password);
    }

    static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static Map<String, Object> session(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", user.token);
        data.put("user", userJson(user));
        return data;
    }

    static Map<String, Object> userJson(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", user.id);
        data.put("email", user.email);
        data.put("name", user.name);
        data.put("membership_expires_at", user.membershipExpiresAt);
        data.put("activation_code", user.activationCode);
        return data;
    }

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("msg", msg);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    static Map<String, Object> fail(String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("msg", msg);
        return reply;
    }

    static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static void reply(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON for these bodies: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String text) {
            if (text.trim().isEmpty()) {
                return new LinkedHashMap<>();
            }
            Json p = new Json(text);
            Object value = p.value();
            p.skip();
            if (!(value instanceof Map) || p.i != p.s.length()) {
                throw new IllegalArgumentException("not a JSON object");
            }
            return (Map<String, Object>) value;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char next() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (next() == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (next() == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    if (next() == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return list;
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("unexpected " + c + " at " + i);
            }
            BigDecimal number = new BigDecimal(s.substring(start, i));
            return number.scale() <= 0 ? (Number) number.longValueExact() : (Number) number.doubleValue();
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(item, sb);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                String text = value.toString();
                sb.append('"');
                for (int k = 0; k < text.length(); k++) {
                    char c = text.charAt(k);
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}
