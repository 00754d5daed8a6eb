/*
 * Stand-in for the Tencent Cloud foundation (com.qcloud.cos:qcloud-foundation), which no registry
 * here serves: keeps the credentials that fetchNewCredentials gives until they run out.
 */
package com.tencent.qcloud.core.auth;

public abstract class BasicLifecycleCredentialProvider {
    private QCloudLifecycleCredentials credentials;

    protected abstract QCloudLifecycleCredentials fetchNewCredentials();

    public synchronized QCloudLifecycleCredentials getCredentials() {
        if (credentials == null || !credentials.isValid()) {
            credentials = fetchNewCredentials();
        }
        return credentials;
    }
}
