/*
 * Stand-in for the Tencent Cloud foundation (com.qcloud.cos:qcloud-foundation), which no registry
 * here serves: credentials valid for a time span, with the signing key for that span.
 */
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
    String getSecretId();

    /** "start;end" in epoch seconds. */
    String getKeyTime();

    /** HMAC-SHA1 of the key time under the secret key, in lowercase hex. */
    String getSignKey();

    boolean isValid();
}
