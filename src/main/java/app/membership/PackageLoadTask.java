/*
 * Runs one of three jobs for the membership pack pay screen, chosen by kind. Kind 0 validates the
 * selected plan, activation code and token, bumps the activity's request counter and queues a
 * promo check on the background executor. Kind 1 fetches the account status. Any other kind
 * downloads the package list and parses it into plans. Kind 1 posts its result to the activity's
 * mainHandler through a DispatchRunnable with code 18, and the package list job does the same with
 * code 19. An IOException during the download becomes an unsuccessful result with a message.
 */
package app.membership;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import Messages.ErrorFormatter;

import app.auth.StatusResult;
import app.auth.AuthApi;
import app.auth.MembershipPlan;
import app.auth.OrderApi;
import app.auth.PackageListResult;

import app.dispatch.DispatchRunnable;

import executor.BackgroundExecutor;

import app.util3.AppUtils2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;

public final class PackageLoadTask implements Runnable {
    /**
     * Selects the job that run performs: 0, 1, or any other value.
     */
    public final int kind;
    public final MembershipPackPayActivity activity;

    public PackageLoadTask(MembershipPackPayActivity _activity, int i) {
        this.kind = i;
        this.activity = _activity;
    }

    @Override
    public final void run() {
        MembershipPackPayActivity _activity = this.activity;
        switch (this.kind) {
            case 0:
                Pattern pattern = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
                //make sure activity isn't finishing
                if (_activity.isFinishing()) {
                    return;
                }
                //make sure packageAdapter isn't null
                PackAdapter packageAdapter = _activity.packageAdapter;
                if (packageAdapter == null) {
                    return;
                }
                //make sure packageAdapter.getSelectedItem() isn't null and id is > 0
                MembershipPlan selectedItem = packageAdapter.getSelectedItem();
                if (selectedItem == null || selectedItem.id <= 0) {
                    return;
                }
                //check for activation code
                String activationCode = _activity.getActivationCode();
                // Only null clears the cached promo data. An empty but non-null code is not
                // rejected here and still goes on to the check.
                if (activationCode == null) {
                    //clear caches
                    _activity.clearCache();
                    return;
                }
                //check for jwt
                String jwt = AppUtils2.getJwt(_activity);
                // The token is sent as a bearer credential by the promo check, so without one no
                // request is made.
                if (TextUtils.isEmpty(jwt)) {
                    return;
                }
                //bump the request counter so that results of older checks are ignored
                int iIncrementAndGet = _activity.pendingCount.incrementAndGet();
                //run the promo check in the background
                BackgroundExecutor.execute(new PromoCheckTask(_activity, selectedItem.id,
                        activationCode, jwt, iIncrementAndGet));
                return;
            case 1:
                Pattern pattern2 = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
                // The account result is handed to the activity through mainHandler with code 18.
                StatusResult accountResult = AuthApi.fetchAccount(_activity.getApplicationContext());
                _activity.mainHandler.post(new DispatchRunnable(18, _activity, accountResult));
                return;
            default:
                Pattern pattern3 = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
                _activity.getApplicationContext();
                MediaType jsonMediaType = OrderApi.JSON_MEDIA_TYPE;
                PackageListResult result;
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url("https://service.example/api/script/packages");
                    Request request = requestBuilder.get().build();
                    // The execute call waits for the response. An IOException from it, or from
                    // reading the body, falls to the catch below.
                    Response body = OrderApi.httpClient.newCall(request).execute();
                    try {
                        ResponseBody responseBody = body.body();
                        // A missing body is parsed as an empty string. If parsing yields null, the
                        // failure message includes the HTTP status code.
                        JsonObject jsonObjectParseJsonObject = OrderApi.parseJsonObject(responseBody != null
                                ? new String(responseBody.bytes(), StandardCharsets.UTF_8) : "");
                        if (jsonObjectParseJsonObject == null) {
                            result = new PackageListResult(false, "套餐列表解析失败（HTTP " + body.code() + "）",
                                    new ArrayList());
                        } else {
                            // The reply counts as successful only when success is present, not
                            // JSON null and true. An absent or null flag means failure.
                            int quiet = jsonObjectParseJsonObject.has("success")
                                    && !jsonObjectParseJsonObject.get("success").isJsonNull()
                                    && jsonObjectParseJsonObject.get("success").getAsBoolean() ? 1 : 0;
                            String message = OrderApi.getMessage(jsonObjectParseJsonObject);
                            // On failure the server message is kept, or a default text is used
                            // when it is empty. The plan list is always empty in this case.
                            if (quiet == 0) {
                                if (TextUtils.isEmpty(message)) {
                                    message = "加载失败";
                                }
                                result = new PackageListResult(false, message, new ArrayList());
                            } else {
                                JsonElement json2 = jsonObjectParseJsonObject.get("data");
                                // Even with success true, data must be a JSON array. Anything else
                                // gives a failure with an empty list.
                                if (json2 != null && json2.isJsonArray()) {
                                    JsonArray asJsonArray = json2.getAsJsonArray();
                                    ArrayList arrayList = new ArrayList();
                                    Iterator<JsonElement> it = asJsonArray.iterator();
                                    while (it.hasNext()) {
                                        JsonElement next = it.next();
                                        // Elements that are not JSON objects are skipped without
                                        // an error.
                                        if (next.isJsonObject()) {
                                            JsonObject asJsonObject = next.getAsJsonObject();
                                            // A missing or unreadable id becomes 0. The click
                                            // handlers treat an id of zero or less as no valid
                                            // plan.
                                            long asLong = readLong(asJsonObject, "id");
                                            String stringOrEmpty = OrderApi.getStringField(asJsonObject, "name");
                                            String stringOrEmpty2 = OrderApi.getStringField(asJsonObject, "slogan");
                                            OrderApi.getStringField(asJsonObject, "type");
                                            int asInt = readInt(asJsonObject, "membership_days");
                                            int asInt2 = readInt(asJsonObject, "bonus_days");
                                            // The price is kept as text. A string is taken as it
                                            // is, and a number goes through
                                            // BigDecimal.toPlainString, so 1E+2 becomes "100". A
                                            // missing, null, non-primitive or unreadable price
                                            // keeps "0".
                                            String strParsePrice = "0";
                                            if (asJsonObject.has("price") && !asJsonObject.get("price").isJsonNull()) {
                                                JsonElement price = asJsonObject.get("price");
                                                if (price.isJsonPrimitive()) {
                                                    JsonPrimitive primitive = price.getAsJsonPrimitive();
                                                    try {
                                                        if (primitive.isString()) {
                                                            strParsePrice = primitive.getAsString();
                                                        } else if (primitive.isNumber()) {
                                                            strParsePrice = primitive.getAsBigDecimal().toPlainString();
                                                        }
                                                    } catch (Exception unused) {
                                                        // unparsable price keeps the default "0"
                                                    }
                                                }
                                            }
                                            arrayList.add(new MembershipPlan(asLong, stringOrEmpty, stringOrEmpty2, asInt, asInt2, strParsePrice));
                                        }
                                    }
                                    if (TextUtils.isEmpty(message)) {
                                        message = "成功";
                                    }
                                    result = new PackageListResult(true, message, arrayList);
                                } else {
                                    if (TextUtils.isEmpty(message)) {
                                        message = "套餐数据异常";
                                    }
                                    result = new PackageListResult(false, message, new ArrayList());
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        // The response is closed before the throwable is rethrown. A failure while
                        // closing is attached as suppressed, so the first error is not lost.
                        try {
                            body.close();
                        } catch (Throwable th) {
                            throwable.addSuppressed(th);
                        }
                        throw throwable;
                    }
                    // On the normal path, the response is closed once the body has been read.
                    body.close();
                } catch (IOException iOException) {
                    // The network failure message is a fixed prefix followed by the exception
                    // details from ErrorFormatter.
                    result = new PackageListResult(false,
                            ErrorFormatter.appendMessage(iOException, new StringBuilder("网络异常：")),
                            new ArrayList());
                }
                // The outcome from either branch above is posted to the activity with code 19.
                _activity.mainHandler.post(new DispatchRunnable(19, _activity, result));
                return;
        }
    }

    /**
     * Returns 0 when the key is absent or its value cannot be read as a long, such as JSON null or
     * a non-numeric string.
     */
    private static long readLong(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsLong() : 0;
        } catch (RuntimeException unused) {
            // null or unparsable value keeps 0
            return 0;
        }
    }

    /**
     * Returns 0 when the key is absent or its value cannot be read as an int, such as JSON null or
     * a non-numeric string.
     */
    private static int readInt(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : 0;
        } catch (RuntimeException unused) {
            // null or unparsable value keeps 0
            return 0;
        }
    }

}
