/*
 * Checks an activation code for one membership package on the server and hands the outcome to
 * PromoResultTask on the activity's mainHandler. The request body is JSON holding the package id
 * and the trimmed code, sent with a bearer token. A failed PromoResult with a message is built
 * when the reply cannot be parsed, the success flag is not true, data is not an object, or an
 * IOException occurs. Otherwise the result holds the price display, original amount and discount
 * rate. The request id and package id go along so stale or mismatched replies can be rejected.
 */
package app.membership;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import Messages.ErrorFormatter;

import app.auth.OrderApi;
import app.auth.PromoResult;

import app.util3.AppUtils2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;

import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;

public final class PromoCheckTask implements Runnable {
    public final MembershipPackPayActivity activity;
    public final long packageId;
    public final String activationCode;
    public final String token;
    /**
     * The counter value taken when this check was queued, compared again when the result is
     * applied.
     */
    public final int requestId;

    public PromoCheckTask(MembershipPackPayActivity _activity, long packageId,
                          String _activationCode, String _token, int requestId) {
        this.activity = _activity;
        this.packageId = packageId;
        this.activationCode = _activationCode;
        this.token = _token;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String token = this.token;
        Pattern pattern = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
        MembershipPackPayActivity _activity = this.activity;
        Context applicationContext = _activity.getApplicationContext();
        MediaType json_MEDIA_TYPE = OrderApi.JSON_MEDIA_TYPE;
        HashMap map = new HashMap();
        long packageId = this.packageId;
        map.put("package_id", Long.valueOf(packageId));
        // The activation code must be non-null because trim is called on it. The kind-0 path of
        // PackageLoadTask stops on null before creating this task.
        map.put("activation_code", this.activationCode.trim());
        String requestJson = new Gson().toJson(map);
        PromoResult promoResultFailedResult;
        try {
            RequestBody requestBody = RequestBody.create(requestJson, OrderApi.JSON_MEDIA_TYPE);
            Request.Builder builder = new Request.Builder();
            builder.url("https://service.example/api/script/promo/check");
            builder.post(requestBody);
            builder.header("Authorization", "Bearer " + token);
            Request request = builder.build();
            Response body = OrderApi.httpClient.newCall(request).execute();
            try {
                ResponseBody responseBody = body.body();
                JsonObject jsonObjectParseJsonObject = OrderApi.parseJsonObject(responseBody != null
                        ? new String(responseBody.bytes(), StandardCharsets.UTF_8) : "");
                if (jsonObjectParseJsonObject == null) {
                    // When the reply cannot be parsed as JSON, the failure message includes the
                    // HTTP status code.
                    promoResultFailedResult = new PromoResult(false, "校验失败（HTTP " + body.code() + "）",
                            null, null, null);
                } else {
                    String message = OrderApi.getMessage(jsonObjectParseJsonObject);
                    int quiet = jsonObjectParseJsonObject.has("success")
                            && !jsonObjectParseJsonObject.get("success").isJsonNull()
                            && jsonObjectParseJsonObject.get("success").getAsBoolean() ? 1 : 0;
                    if (quiet == 0) {
                        //if request fails
                        String strH2 = TextUtils.isEmpty(message) ? "校验失败" : message;
                        // Every unsuccessful reply passes its message to handleLoginExpired before
                        // the failed result is built.
                        AppUtils2.handleLoginExpired(applicationContext.getApplicationContext(), strH2);
                        promoResultFailedResult = new PromoResult(
                        false, strH2, null, null, null);
                    } else {
                        //else request is successful
                        JsonElement type = jsonObjectParseJsonObject.get("data");
                        //if data doesn't exist or isn't an object
                        if (type == null || !type.isJsonObject()) {
                            //change to failed result
                            promoResultFailedResult = new PromoResult(false,
                                "数据异常", null, null, null);
                        } else {
                            //if everything is successful, read data as jsonobject
                            JsonObject obj = type.getAsJsonObject();
                            //fetch display price
                            String strPriceDisplayString = OrderApi.getStringField(obj, "price_display");
                            //if priceObjDisplayString is empty
                            if (TextUtils.isEmpty(strPriceDisplayString)) {
                                //fetch final amount instead
                                strPriceDisplayString =
                                        OrderApi.getStringField(obj, "final_amount");
                            }
                            String orgAmountStringField =
                                    OrderApi.getStringField(obj, "original_amount");
                            // The discount rate defaults to "0" when absent or JSON null.
                            // getAsString turns a number such as 0.8 into "0.8".
                            String discountRateString = "0";
                            if (obj.has("discount_rate")) {
                                JsonElement jsonElement =
                                        obj.get("discount_rate");
                                if (!jsonElement.isJsonNull()) {
                                    discountRateString = jsonElement.getAsString();
                                }
                            }
                            // A success may still carry an empty price display. PromoResultTask
                            // ignores such a result without touching the caches.
                            promoResultFailedResult = new PromoResult(
                            true, TextUtils.isEmpty(
                                    message) ? "成功"
                                    : message
                                    , strPriceDisplayString,
                                    orgAmountStringField,
                                    discountRateString);
                        }
                    }
                }
            } catch (Throwable throwable) {
                // The response is closed before rethrowing, and any close failure is added as
                // suppressed.
                try {
                    body.close();
                } catch (Throwable th) {
                    throwable.addSuppressed(th);
                }
                throw throwable;
            }
            body.close();
        } catch (IOException e) {
            // A network failure carries a fixed prefix plus the exception details, and no prices.
            promoResultFailedResult = new PromoResult(false,
                    ErrorFormatter.appendMessage(e, new StringBuilder("网络异常：")), null, null, null);
        }
        // The request id and package id sent along here let PromoResultTask drop outdated replies
        // or replies for another plan.
        _activity.mainHandler.post(new PromoResultTask(_activity,
                requestId, packageId, promoResultFailedResult));
    }

}
