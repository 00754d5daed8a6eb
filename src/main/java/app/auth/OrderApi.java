/*
 * Posts JSON bodies with a bearer token and turns the replies into ApiResponse results for order
 * creation. postJson serializes the map with Gson and runs the call on the shared client. It
 * parses the body with parseJsonObject and hands the result, with the HTTP code, to
 * createOrderResult, which decides success and calls parseOrderResult to read the data object.
 * Network IOExceptions and unparseable bodies come back as failed ApiResponse values rather than
 * exceptions.
 */
package app.auth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.text.TextUtils;

import app.util3.AppUtils2;

import auth.ApiResponse;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class OrderApi {
    public static final MediaType JSON_MEDIA_TYPE;
    /**
     * Built once in the static block, so every request shares its timeouts and the ServiceBase
     * interceptor.
     */
    public static final OkHttpClient httpClient;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // 20 seconds to connect, 45 each for reading and writing.
        builder.connectTimeout(20L, unit);
        builder.readTimeout(45L, unit);
        builder.writeTimeout(45L, unit);
        builder.addInterceptor(new ServiceBase());
        httpClient = builder.build();
    }

    /**
     * Called only after the envelope signals success, yet it still reports failure when data is
     * absent or not an object.
     */
    public static ApiResponse parseOrderResult(JsonObject root, String message) {
        JsonElement dataEl = root.get("data");
        if (dataEl == null || !dataEl.isJsonObject()) {
            return new ApiResponse(false, "\u8ba2\u5355\u6570\u636e\u5f02\u5e38", null, null);
        } else {
            JsonObject data = dataEl.getAsJsonObject();
            JsonElement orderNoEl = data.get("order_no");
            String orderNo = (orderNoEl != null && !orderNoEl.isJsonNull()) ? orderNoEl.getAsString() : null;
            JsonElement paramsEl = data.get("params");
            String params = (paramsEl != null && !paramsEl.isJsonNull()) ? paramsEl.getAsString() : null;
            JsonElement qrCodeEl = data.get("qr_code");
            // qr_code is preferred; when it is empty, null or not a primitive, a primitive url is
            // used instead, e.g. qr_code null with url "x" gives "x".
            String qrUrl = (qrCodeEl != null && !qrCodeEl.isJsonNull() && qrCodeEl.isJsonPrimitive())
                    ? qrCodeEl.getAsString() : null;
            if (TextUtils.isEmpty(qrUrl)) {
                JsonElement urlEl = data.get("url");
                if (urlEl != null && !urlEl.isJsonNull()) {
                    qrUrl = urlEl.isJsonPrimitive() ? urlEl.getAsString() : null;
                }
            }
            // An empty message is replaced with a fixed success text, so successful results carry
            // a message.
            if (TextUtils.isEmpty(message)) {
                message = "\u6210\u529f";
            }
            return new ApiResponse(true, message, params, qrUrl);
        }
    }

    /**
     * Returns an empty string when msg is absent or JSON null.
     */
    public static String getMessage(JsonObject root) {
        JsonElement msgEl = root.get("msg");
        return (msgEl != null && !msgEl.isJsonNull()) ? msgEl.getAsString() : "";
    }

    /**
     * A null root means the body was empty or not a JSON object, and the failure message then
     * includes the status code, e.g. 502.
     */
    public static ApiResponse createOrderResult(JsonObject root, Context context, int statusCode) {
        if (root == null) {
            return new ApiResponse(false, "创建订单失败（HTTP " + statusCode + "）", null, null);
        } else {
            String message = getMessage(root);
            // msg takes priority; message is read only when msg is empty.
            if (TextUtils.isEmpty(message)) {
                JsonElement messageEl = root.get("message");
                message = (messageEl != null && !messageEl.isJsonNull() && messageEl.isJsonPrimitive())
                        ? messageEl.getAsString() : "";
            }
            JsonElement codeEl = root.get("code");
            String finalMessage;
            // A non-null code field decides on its own, where 0 means success; the success flag is
            // checked only when code is absent or null.
            if (codeEl != null && !codeEl.isJsonNull()) {
                if (codeEl.getAsInt() == 0) {
                    return parseOrderResult(root, message);
                }
                finalMessage = TextUtils.isEmpty(message) ? "创建订单失败" : message;
                // Every failure message is given to AppUtils2.handleLoginExpired with the
                // application context; with a null context this is skipped.
                if (context != null) {
                    AppUtils2.handleLoginExpired(context.getApplicationContext(), finalMessage);
                }
                return new ApiResponse(false, finalMessage, null, null);
            } else {
                JsonElement successEl = root.get("success");
                if (successEl != null && !successEl.isJsonNull() && successEl.getAsBoolean()) {
                    return parseOrderResult(root, message);
                }
                finalMessage = TextUtils.isEmpty(message) ? "创建订单失败" : message;
                if (context != null) {
                    AppUtils2.handleLoginExpired(context.getApplicationContext(), finalMessage);
                }
                return new ApiResponse(false, finalMessage, null, null);
            }
        }
    }

    /**
     * Runs the HTTP call synchronously on the calling thread, so it has to be called off the main
     * thread; path is appended to the base API URL.
     */
    public static ApiResponse postJson(Context context, String path, HashMap body, String token) {
        String json = new Gson().toJson(body);
        try {
            RequestBody requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://service.example/api/script".concat(path));
            requestBuilder.post(requestBody);
            requestBuilder.header("Authorization", "Bearer " + token);
            Request request = requestBuilder.build();
            // try-with-resources closes the response after its body has been read fully into a
            // string.
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody bodyResponse = response.body();
                // A missing body becomes an empty string, which parseJsonObject turns into null,
                // giving the failure message with the HTTP code.
                String responseStr = bodyResponse != null ? new String(bodyResponse.bytes(), StandardCharsets.UTF_8) : "";
                return createOrderResult(parseJsonObject(responseStr), context, response.code());
            }
        } catch (IOException e) {
            return new ApiResponse(false, "网络异常：" + e.getMessage(), null, null);
        }
    }

    /**
     * Returns an empty string for missing, null, object or array values; numbers and booleans come
     * back in string form.
     */
    public static String getStringField(JsonObject root, String field) {
        if (root.has(field) && !root.get(field).isJsonNull()) {
            JsonElement element = root.get(field);
            return element.isJsonPrimitive() ? element.getAsString() : "";
        } else {
            return "";
        }
    }

    /**
     * raw must not be null. An empty string, a parse error or a top level that is not an object,
     * such as an array, returns null.
     */
    public static JsonObject parseJsonObject(String raw) {
        if (raw.isEmpty()) {
            return null;
        } else {
            try {
                JsonElement jsonElement = JsonParser.parseString(raw);
                return jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
