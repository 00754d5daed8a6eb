/*
 * Uploads local files to a COS bucket through the COS XML SDK and reports the public URL of the
 * stored object. setConfig stores the credentials, region and bucket, derives the bucket host name
 * and builds the service, and every upload depends on it having been called first. The synchronous
 * upload returns a two-slot array holding either a URL or an error message. The callback forms
 * turn that array into success or fail calls, and the async variants hand the work to a background
 * executor.
 */
package top.ralravex.script.js;

import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;

import executor.BackgroundExecutor;

import top.ralravex.script.js.interfaces.CosCallback;

public class Cos {
    protected Context context;
    /**
     * All are set by setConfig. host is the bucket's public host name used to build the returned
     * URLs.
     */
    private String secretId, secretKey, region, bucket, host;
    private CosXmlService cosXmlService;

    public Cos(Context context) {
        this.context = context;
    }

    /**
     * 设置腾讯云 COS 配置（必须在上传前调用）
     */
    public void setConfig(final String secretId, final String secretKey,
                          String region, String bucket) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.region = region;
        this.bucket = bucket;
        this.host = bucket + ".cos." + region + ".myqcloud.com";

        CosXmlServiceConfig config = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .builder();

        // Each credential refresh issues credentials valid from now for 86400 seconds (one day),
        // with an empty session token.
        BasicLifecycleCredentialProvider credentialProvider = new BasicLifecycleCredentialProvider() {
            @Override
            public QCloudLifecycleCredentials fetchNewCredentials() {
                long now = java.lang.System.currentTimeMillis() / 1000;
                return new SessionQCloudCredentials(secretId, secretKey, "", now, now + 86400);
            }
        };

        cosXmlService = new CosXmlService(context.getApplicationContext(), config, credentialProvider);
    }

    /**
     * Static entry that runs the upload on the calling thread and routes the result to the
     * callback.
     */
    public static void runUploadAsync(Cos cos, String localPath, String objectKey, CosCallback callback) {
        cos.uploadAndNotify(localPath, objectKey, callback);
    }

    /**
     * A non-null URL goes to success; otherwise the error slot goes to fail. Exceptions escaping
     * upload are caught and their message is passed to fail, so the callback also hears of
     * failures that upload does not turn into an array.
     */
    private void uploadAndNotify(String localPath, String objectKey, CosCallback callback) {
        try {
            String[] result = upload(localPath, objectKey);
            String url = result[0];
            if (url != null) {
                callback.success(url);
            } else {
                callback.fail(result[1]);
            }
        } catch (Exception e) {
            callback.fail(e.getMessage());
        }
    }

    /**
     * 同步上传，返回 [url, errorMsg]，url、errorMsg 二选一
     *
     * @param localPath  本地文件路径，绝对路径
     * @param objectKey  COS 对象 Key，如 avatars/user123.jpg
     * @return 上传成功返回 [公开访问URL, null]，失败返回 [null, 错误信息]
     */
    public String[] upload(String localPath, String objectKey) {
        try {
            File file = new File(localPath);
            // A missing file is reported in the error slot without contacting the service.
            if (!file.exists()) {
                return new String[]{null, "File not found: " + localPath};
            }

            PutObjectRequest request = new PutObjectRequest(bucket, objectKey, localPath);
            // Blocks until the SDK finishes the put. Client-side failures report the exception
            // message and service-side failures report the SDK's error message, both in the error
            // slot.
            cosXmlService.putObject(request);

            String url = "https://" + host + "/" + objectKey;
            return new String[]{url, null};
        } catch (CosXmlClientException e) {
            return new String[]{null, e.getMessage()};
        } catch (CosXmlServiceException e) {
            return new String[]{null, e.getErrorMessage()};
        }
    }

    /**
     * 同步上传，自动生成时间戳 Key，返回 [url, errorMsg]
     *
     * @param localPath 本地文件路径，绝对路径
     * @return [公开访问URL, null] 或 [null, 错误信息]
     */
    public String[] upload(String localPath) {
        File file = new File(localPath);
        String objectKey = "uploads/" + java.lang.System.currentTimeMillis() + "_" + file.getName();
        return upload(localPath, objectKey);
    }

    /**
     * 异步上传
     *
     * @param localPath 本地文件路径，绝对路径
     * @param objectKey COS 对象 Key，如 avatars/user123.jpg
     * @param callback  回调：success(url) 或 fail(errorMsg)
     */
    public void uploadAsync(final String localPath, final String objectKey, final CosCallback callback) {
        // Hands this object, the path, the key and the callback to a DispatchRunnable on
        // BackgroundExecutor, and returns without waiting for the upload.
        BackgroundExecutor.execute(new DispatchRunnable(this, localPath, objectKey, callback, 1));
    }

    /**
     * 异步上传，自动生成时间戳 Key
     *
     * @param localPath 本地文件路径，绝对路径
     * @param callback  回调：success(url) 或 fail(errorMsg)
     */
    public void uploadAsync(final String localPath, CosCallback callback) {
        File file = new File(localPath);
        String objectKey = "uploads/" + java.lang.System.currentTimeMillis() + "_" + file.getName();
        uploadAsync(localPath, objectKey, callback);
    }

    /**
     * 释放资源
     */
    public void shutdown() {
        // Does nothing when setConfig was never called.
        if (cosXmlService != null) {
            cosXmlService.release();
        }
    }
}
