/*
 * Stand-in for the Tencent Cloud CLS Android SDK (com.tencentcloudapi.cls:tencentcloud-cls-sdk-android), which no
 * registry here serves: the producer's settings (endpoint and credentials).
 */
package com.tencentcloudapi.cls.android.producer;

import android.content.Context;

public class AsyncProducerConfig {

    final Context context;
    final String endpoint;
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    final String sourceIp;

    public AsyncProducerConfig(Context context, String endpoint, String accessKeyId, String accessKeySecret,
                               String securityToken, String sourceIp) {
        this.context = context;
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.sourceIp = sourceIp;
    }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
