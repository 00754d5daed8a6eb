/*
 * Stand-in for the Tencent Cloud CLS Android SDK (com.tencentcloudapi.cls:tencentcloud-cls-sdk-android), which no
 * registry here serves. The log service itself can't be had: each putLogs batch is handed on to OkHttp as one
 * HTTP POST of JSON to the configured endpoint's /structuredlog?topic_id=<topic>, without the SDK's protobuf body
 * and request signing; the callback hears whether the endpoint took it.
 */
package com.tencentcloudapi.cls.android.producer;

import com.google.gson.Gson;
import com.tencentcloudapi.cls.android.producer.common.LogItem;
import com.tencentcloudapi.cls.android.producer.errors.ProducerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncProducerClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final AsyncProducerConfig producerConfig;
    private final OkHttpClient http = new OkHttpClient();

    public AsyncProducerClient(AsyncProducerConfig producerConfig) {
        this.producerConfig = producerConfig;
    }

    public AsyncProducerConfig getProducerConfig() {
        return producerConfig;
    }

    public void putLogs(String topicId, List<LogItem> logItems, Callback callback)
            throws InterruptedException, ProducerException {
        String endpoint = producerConfig.endpoint.contains("://")
                ? producerConfig.endpoint : "https://" + producerConfig.endpoint;
        HttpUrl base = HttpUrl.parse(endpoint);
        if (base == null) {
            throw new ProducerException("invalid endpoint: " + producerConfig.endpoint, null);
        }
        List<Map<String, Object>> logs = new ArrayList<>();
        for (LogItem item : logItems) {
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("time", item.mLogTime);
            log.put("contents", item.mContents);
            logs.add(log);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("logs", logs);
        if (producerConfig.sourceIp != null) body.put("source", producerConfig.sourceIp);
        Request.Builder request = new Request.Builder()
                .url(base.newBuilder().addPathSegment("structuredlog").addQueryParameter("topic_id", topicId).build())
                .post(RequestBody.create(new Gson().toJson(body), JSON));
        if (producerConfig.securityToken != null && !producerConfig.securityToken.isEmpty()) {
            request.header("X-Cls-Token", producerConfig.securityToken);
        }
        http.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onCompletion(new Result(false, String.valueOf(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (callback != null) {
                    callback.onCompletion(new Result(response.isSuccessful(),
                            response.isSuccessful() ? null : "HTTP " + response.code()));
                }
            }
        });
    }
}
