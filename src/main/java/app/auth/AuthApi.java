/*
 * Sends JSON requests to an auth service over one shared OkHttp client and turns the replies into
 * result objects. postJson posts a body and wraps either the parsed JSON object or an error text
 * in a Result. login and postStatus build on postJson, reading the success flag and message
 * through getMessage; login also builds an AccountInfo from data.token and data.user. fetchAccount
 * sends its own GET carrying the stored JWT and keeps the HTTP status so that a 401 can be told
 * apart; on success it writes the user fields into the account prefs. addDeviceInfo fills a
 * request map with device fields before the map is posted.
 */
package app.auth;

import app.util3.AppUtils2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.Result;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import Messages.ErrorFormatter;

import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.func.ScriptUtils;

public abstract class AuthApi {
    public static final MediaType JSON_MEDIA_TYPE;
    public static final Gson GSON;
    /**
     * Every request in this class goes through this one client, so each call passes through the
     * ServiceBase interceptor.
     */
    public static final OkHttpClient HTTP_CLIENT;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
        GSON = new Gson();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Connecting may take up to 20 seconds, while reads and writes may each take up to 45
        // seconds.
        builder.connectTimeout(20L, unit);
        builder.readTimeout(45L, unit);
        builder.writeTimeout(45L, unit);
        builder.addInterceptor(new ServiceBase());
        HTTP_CLIENT = builder.build();
    }

    /**
     * The path is used as the full request URL. Every Result built here has code 0, so callers
     * cannot see the HTTP status. A body that is empty or is not a JSON object gives the
     * invalid-response error, even on a 2xx reply; for example a 502 with an HTML page yields the
     * message ending in HTTP 502.
     */
    public static Result postJson(String path, String json) {
        try {
            RequestBody body = RequestBody.create(json, JSON_MEDIA_TYPE);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(path);
            requestBuilder.post(body);
            Request request = requestBuilder.build();
            // Try-with-resources closes the response and its body on every path, including when
            // parsing fails.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                // A missing body is turned into an empty string, which parseObject maps to null.
                JsonObject parsed = parseObject(responseBody != null ? new String(responseBody.bytes(), StandardCharsets.UTF_8) : "");
                if (parsed != null) {
                    return new Result(parsed, null, 0);
                }
                int statusCode = response.code();
                return new Result(null, "服务器响应无效（HTTP " + statusCode + "）", 0);
            }
        } catch (IOException e) {
            // IOException is caught first so that network failures get the network prefix. Any
            // other exception, such as an invalid URL rejected by Request.Builder, gets the
            // request-failed prefix.
            return new Result(null, ErrorFormatter.appendMessage(e, new StringBuilder("网络异常：")), 0);
        } catch (Exception e2) {
            return new Result(null, ErrorFormatter.appendMessage(e2, new StringBuilder("请求失败：")), 0);
        }
    }

    /**
     * The key msg takes priority over message. message is used only when it is a primitive, so an
     * object or array there gives an empty string. obj must not be null.
     */
    public static String getMessage(JsonObject obj) {
        if (obj.has("msg") && !obj.get("msg").isJsonNull()) {
            return obj.get("msg").getAsString();
        }
        if (obj.has("message") && !obj.get("message").isJsonNull()) {
            JsonElement messageEl = obj.get("message");
            return messageEl.isJsonPrimitive() ? messageEl.getAsString() : "";
        }
        return "";
    }

    /**
     * A login succeeds only when success is true, data is an object, and data contains both token
     * and user. Every other case returns ok=false with no user.
     */
    public static LoginResult login(String url, HashMap body) {
        Result result = postJson(url, GSON.toJson(body));
        JsonObject obj = (JsonObject) result.value;
        if (obj == null) {
            String msg = (String) result.error;
            // A transport or parse failure without an error text falls back to the generic
            // request-failed message.
            return new LoginResult(false, msg == null ? "请求失败" : msg, null);
        }
        // A missing or JSON-null success flag counts as false.
        boolean success = obj.has("success") && !obj.get("success").isJsonNull() && obj.get("success").getAsBoolean();
        String msg2 = getMessage(obj);
        if (!success) {
            return new LoginResult(false, msg2, null);
        }
        JsonElement dataEl = obj.get("data");
        if (dataEl == null || !dataEl.isJsonObject()) {
            // The server message is kept if it has one; otherwise the fixed bad-session-data text
            // is used.
            return new LoginResult(false, TextUtils.isEmpty(msg2) ? "登录态数据异常" : msg2, null);
        }
        JsonObject data = dataEl.getAsJsonObject();
        if (!data.has("token") || !data.has("user")) {
            return new LoginResult(false, TextUtils.isEmpty(msg2) ? "登录态数据异常" : msg2, null);
        }
        String token = data.get("token").getAsString();
        JsonObject userObj = data.get("user").getAsJsonObject();
        // When a key is absent, id and membership_expires_at default to 0 and the string fields
        // default to an empty string. email, name and activation_code also treat JSON null as
        // empty.
        long userId = userObj.has("id") ? userObj.get("id").getAsLong() : 0L;
        String email = (!userObj.has("email") || userObj.get("email").isJsonNull()) ? "" : userObj.get("email").getAsString();
        String name = (!userObj.has("name") || userObj.get("name").isJsonNull()) ? "" : userObj.get("name").getAsString();
        long membershipExpiresAt = userObj.has("membership_expires_at") ? userObj.get("membership_expires_at").getAsLong() : 0L;
        String activationCode = (!userObj.has("activation_code") || userObj.get("activation_code").isJsonNull()) ? "" : userObj.get("activation_code").getAsString();
        AccountInfo info = new AccountInfo(token, email, userId, name, membershipExpiresAt, activationCode);
        return new LoginResult(true, msg2, info);
    }

    /**
     * Only the success flag and the message are kept; any data in the reply is ignored.
     */
    public static StatusResult postStatus(String url, HashMap body) {
        Result result = postJson(url, GSON.toJson(body));
        JsonObject obj = (JsonObject) result.value;
        if (obj == null) {
            String msg = (String) result.error;
            return new StatusResult(msg == null ? "请求失败" : msg, false);
        }
        boolean success = obj.has("success") && !obj.get("success").isJsonNull() && obj.get("success").getAsBoolean();
        String msg2 = getMessage(obj);
        return new StatusResult(msg2, success);
    }

    /**
     * Adds four keys to the map. Each key falls back to an empty string, so none of the four is
     * ever stored as null, and no failure here reaches the caller.
     */
    public static void addDeviceInfo(Context ctx, HashMap map) {
        String deviceId;
        try {
            deviceId = ScriptUtils.getDeviceId(ctx);
            if (deviceId == null) {
                deviceId = "";
            }
        } catch (Exception e) {
            deviceId = "";
        }
        map.put("device_id", deviceId);

        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        map.put("device_brand", brand);

        String screenResolution = "";
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                // Real metrics give the full display size including system bars, so the value
                // reads like 1080x2400 rather than the usable area.
                wm.getDefaultDisplay().getRealMetrics(metrics);
                Locale locale = Locale.US;
                screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
            }
        } catch (Exception e2) {
        }
        map.put("screen_resolution", screenResolution);

        String androidVersion = Build.VERSION.RELEASE;
        if (androidVersion == null) {
            androidVersion = "";
        }
        map.put("android_version", androidVersion);
    }

    public static StatusResult fetchAccount(Context ctx) {
        Result result;
        String jwt = AppUtils2.getJwt(ctx);
        // Without a stored JWT the method returns at once and makes no network call.
        if (TextUtils.isEmpty(jwt)) {
            return new StatusResult("未登录", false);
        }
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://service.example/api/script/auth/me");
            Request.Builder reqBuilder = requestBuilder.get();
            reqBuilder.header("Authorization", "Bearer " + jwt);
            Request request = reqBuilder.build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                JsonObject parsed = parseObject(responseBody != null ? new String(responseBody.bytes(), StandardCharsets.UTF_8) : "");
                // The status is read before the parse check so that a 401 stays visible even when
                // the body is not JSON.
                int code = response.code();
                if (parsed != null) {
                    result = new Result(parsed, null, code);
                } else {
                    result = new Result(null, "服务器响应无效（HTTP " + code + "）", code);
                }
            }
        } catch (IOException e) {
            result = new Result(null, ErrorFormatter.appendMessage(e, new StringBuilder("网络异常：")), 0);
        } catch (Exception e2) {
            result = new Result(null, ErrorFormatter.appendMessage(e2, new StringBuilder("请求失败：")), 0);
        }

        int statusCode = result.code;
        JsonObject object = (JsonObject) result.value;
        if (object == null) {
            String msg = (String) result.error;
            // A 401 is checked before the success flag on both paths, so an expired session always
            // reports login-expired or the server's own message.
            if (statusCode == 401) {
                return new StatusResult(!TextUtils.isEmpty(msg) ? msg : "登录已失效", false);
            }
            return new StatusResult(msg == null ? "同步失败" : msg, false);
        }
        if (statusCode == 401) {
            String authMsg = getMessage(object);
            return new StatusResult(!TextUtils.isEmpty(authMsg) ? authMsg : "登录已失效", false);
        }
        boolean success = object.has("success") && !object.get("success").isJsonNull() && object.get("success").getAsBoolean();
        String msg2 = getMessage(object);
        if (!success) {
            // A failure without a server message is reported as an expired login.
            return new StatusResult(!TextUtils.isEmpty(msg2) ? msg2 : "登录已失效", false);
        }
        JsonElement dataEl = object.get("data");
        if (dataEl == null || !dataEl.isJsonObject()) {
            return new StatusResult("用户数据异常", false);
        }
        JsonObject data = dataEl.getAsJsonObject();
        long userId = data.has("id") ? data.get("id").getAsLong() : 0L;
        String email = (!data.has("email") || data.get("email").isJsonNull()) ? "" : data.get("email").getAsString();
        String name = (!data.has("name") || data.get("name").isJsonNull()) ? "" : data.get("name").getAsString();
        long membershipExpiresAt = data.has("membership_expires_at") ? data.get("membership_expires_at").getAsLong() : 0L;
        String activationCode = (!data.has("activation_code") || data.get("activation_code").isJsonNull()) ? "" : data.get("activation_code").getAsString();
        // The application context is used so the prefs are not tied to the calling activity.
        Context appContext = ctx.getApplicationContext();
        ScriptDb prefs = AppUtils2.getAccountPrefs(appContext);
        prefs.putLong("acc_user_id", userId);
        prefs.putString("acc_email", email);
        prefs.putString("acc_name", name != null ? name : "");
        prefs.putLong("acc_membership_expires_at", membershipExpiresAt);
        // acc_membership is reset to none on every successful sync, whatever the reply contains.
        prefs.putString("acc_membership", "none");
        AppUtils2.saveActivationCode(appContext, activationCode);
        return new StatusResult(!TextUtils.isEmpty(msg2) ? msg2 : "成功", true);
    }

    /**
     * Returns null for an empty string, a non-object such as an array or number, or malformed
     * JSON. json itself must not be null.
     */
    public static JsonObject parseObject(String json) {
        if (json.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
