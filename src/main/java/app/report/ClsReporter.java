/*
 * Sends event parameters to a CLS log topic through the SDK's async producer client. init builds
 * the client and enables the reporter, and report sends only while it is enabled, not closed
 * through setIsCloseReport, and the SDK classes can be loaded. Each call turns the params map into
 * one LogItem, refreshes the security token from the optional credential provider, and hands the
 * batch to putLogs with a ReportCallback that logs the outcome. updateSecurityToken reads client,
 * so it needs init to have run first.
 */
package app.report;

import android.content.Context;

import com.tencentcloudapi.cls.android.producer.AsyncProducerClient;
import com.tencentcloudapi.cls.android.producer.AsyncProducerConfig;
import com.tencentcloudapi.cls.android.producer.common.LogItem;
import com.tencentcloudapi.cls.android.producer.errors.ProducerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import app.credential.CredentialProvider;

public final class ClsReporter extends ReportSender {
    public AsyncProducerClient client;
    public String topic;
    public CredentialProvider credentialProvider;

    public ClsReporter() {
        Executors.newSingleThreadExecutor();
    }

    /**
     * Looks the SDK class up by name on every call; when it is absent, report drops the event
     * without sending.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.tencentcloudapi.cls.android.producer.AsyncProducerClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public final void init(Context context, String topic, String endpoint) {
        // Setting enabled here is what lets report reach sendLogs, which needs the client built
        // below.
        enabled = true;
        this.topic = topic;

        AsyncProducerConfig config = new AsyncProducerConfig(context.getApplicationContext(),
                endpoint, "secretId", "secretKey", "", null);
        client = new AsyncProducerClient(config);
    }

    public void setCredentialProvider(CredentialProvider provider) {
        credentialProvider = provider;
    }

    @Override
    public final void report(String eventName, Map params) {
        if (closeReport || !enabled) return;
        if (isSdkAvailable()) {
            sendLogs(params);
        }
    }

    /**
     * Every map key becomes a field of a single LogItem; an empty map still sends one LogItem with
     * no fields.
     */
    public final void sendLogs(Map<String, String> map)
    {
        // 创建日志数组列表来存储日志项
        List<LogItem> logItems = new ArrayList<>();

        LogItem logItem = new LogItem();
        for (String key : map.keySet()) {
            logItem.PushBack(key, map.get(key));
        }
        logItems.add(logItem);
        CredentialProvider provider = credentialProvider;
        // With no provider, the credentials already in the producer config are used unchanged.
        if (provider != null) {
            client.getProducerConfig().resetSecurityToken(provider.getSecretId(), provider.getSecretKey(), provider.getSecurityToken());
        }
        // 使用 putLogs 方法发送日志
        try {
            client.putLogs(this.topic, logItems, new ReportCallback(map));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (ProducerException e) {
            e.printStackTrace();
        }
    }

    // 更新临时密钥
    public final void updateSecurityToken(String secretId, String secretKey, String securityToken) {
        // 获取当前的配置对象
        AsyncProducerConfig config = client.getProducerConfig();
        config.resetSecurityToken(
            secretId,
            secretKey,
            securityToken
        );
    }
}
