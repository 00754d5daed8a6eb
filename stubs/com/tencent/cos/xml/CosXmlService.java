/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.qcloud.cos:cos-android), which no registry
 * here serves. putObject hands on to OkHttp: an HTTP PUT of the file to
 * https://<bucket>.cos.<region>.myqcloud.com/<key>, signed with the COS XML API's documented
 * HMAC-SHA1 request signature (version 5). Only the members the app calls.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CosXmlService {

    private static final Pattern ERROR_MESSAGE = Pattern.compile("<Message>(.*?)</Message>", Pattern.DOTALL);

    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;
    private final OkHttpClient client = new OkHttpClient();

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    /** Uploads the request's file in one PUT and blocks until COS answers. */
    public void putObject(PutObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        String host = request.getBucket() + ".cos." + config.getRegion() + ".myqcloud.com";
        String path = request.getCosPath().startsWith("/") ? request.getCosPath() : "/" + request.getCosPath();
        StringBuilder encodedPath = new StringBuilder();
        for (String segment : path.substring(1).split("/", -1)) {
            encodedPath.append('/').append(encode(segment));
        }
        QCloudLifecycleCredentials credentials = credentialProvider.getCredentials();
        Request.Builder builder = new Request.Builder()
                .url("https://" + host + encodedPath)
                .put(RequestBody.create(new File(request.getSrcPath()), null))
                .header("Authorization", authorization(credentials, path, host));
        if (credentials instanceof SessionQCloudCredentials) {
            String token = ((SessionQCloudCredentials) credentials).getToken();
            if (token != null && !token.isEmpty()) builder.header("x-cos-security-token", token);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                ResponseBody body = response.body();
                Matcher m = ERROR_MESSAGE.matcher(body != null ? body.string() : "");
                throw new CosXmlServiceException(m.find() ? m.group(1) : "HTTP " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new CosXmlClientException(e.getMessage());
        }
    }

    public void release() {
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    /** The signature covers the method, the unencoded path and the host header; no URL parameters. */
    private static String authorization(QCloudLifecycleCredentials credentials, String path, String host) {
        String keyTime = credentials.getKeyTime();
        String httpString = "put\n" + path + "\n\nhost=" + encode(host) + "\n";
        String stringToSign = "sha1\n" + keyTime + "\n" + hex(sha1(httpString)) + "\n";
        String signature = hex(SessionQCloudCredentials.hmacSha1(credentials.getSignKey(), stringToSign));
        return "q-sign-algorithm=sha1&q-ak=" + credentials.getSecretId() + "&q-sign-time=" + keyTime
                + "&q-key-time=" + keyTime + "&q-header-list=host&q-url-param-list=&q-signature=" + signature;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
