package accountserver;

import com.sun.net.httpserver.HttpServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.auth.AccountInfo;
import app.auth.AuthApi;
import app.auth.LoginResult;
import app.auth.StatusResult;

/**
 * Test side of the account stand-in (stubs/accountserver): runs it on a free loopback port with
 * the app's base-address setting pointing at it. Marking an order paid is done here, in test code
 * alone.
 */
public final class LocalAccountServer {
    private final AccountServer server = new AccountServer();
    private HttpServer http;

    public LocalAccountServer start() throws IOException {
        http = server.start(0);
        System.setProperty("ralravex.service.base", server.base);
        return this;
    }

    public void stop() {
        System.clearProperty("ralravex.service.base");
        http.stop(0);
    }

    public String promoCode() {
        return server.promoCodes.keySet().iterator().next();
    }

    public String base() {
        return server.base;
    }

    public boolean registered(String email) {
        return server.users.containsKey(email);
    }

    public String token(String email) {
        return server.users.get(email).token;
    }

    public void rename(String email, String name) {
        server.users.get(email).name = name;
    }

    public long expiresAt(String email) {
        return server.users.get(email).membershipExpiresAt;
    }

    public String orderAmount(String orderNo) {
        return server.orders.get(orderNo).amount;
    }

    public boolean paid(String orderNo) {
        return server.orders.get(orderNo).paid;
    }

    /** The six digits that a send-code reply hands out (in place of the mail). */
    public static String codeIn(String text) {
        Matcher m = Pattern.compile("(\\d{6})").matcher(text);
        if (!m.find()) throw new AssertionError("no code in: " + text);
        return m.group(1);
    }

    /** Registers through the app's own calls, as RegisterRequestTask does, and returns the session. */
    public AccountInfo register(String email, String password) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("email", email);
        StatusResult sent = AuthApi.postStatus("https://service.example/api/script/auth/register/send-code", body);
        body.put("password", password);
        body.put("code", codeIn(sent.message));
        LoginResult result = AuthApi.login("https://service.example/api/app/auth/register", body);
        if (!result.success) throw new AssertionError(result.message);
        return result.user;
    }

    /** Test code only: the order is paid and its user's membership runs for the package's days. */
    public void markPaid(String orderNo) {
        AccountServer.Order order = server.orders.get(orderNo);
        order.paid = true;
        AccountServer.Plan plan = server.plan(new HashMap<>(java.util.Collections.singletonMap("package_id", (Object) order.packageId)));
        for (AccountServer.User user : server.users.values()) {
            if (user.id == order.userId) {
                long now = System.currentTimeMillis() / 1000L;
                user.membershipExpiresAt = Math.max(user.membershipExpiresAt, now) + (plan.membershipDays + plan.bonusDays) * 86400L;
            }
        }
    }

    /**
     * Runs the main looper while background requests answer, up to about 10 s. Time is counted in
     * real sleeps: the sandbox's clocks move with the looper.
     */
    public static void waitUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out");
            step();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about ms of real time. */
    public static void runFor(long ms) {
        for (long i = 0; i < ms / 20; i++) step();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
