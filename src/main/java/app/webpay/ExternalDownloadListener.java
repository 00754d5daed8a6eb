/*
 * WebView download handler that does not download the file; it hands the URL to an ACTION_VIEW
 * intent and lets the system pick the activity that opens it.
 */
package app.webpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

public final class ExternalDownloadListener implements DownloadListener {

    public final Activity activity;
    public ExternalDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            // Only url is used; the user agent, content disposition, MIME type and length are not
            // passed on.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // Any failure to parse or launch is swallowed, leaving the page as it was.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
        } catch (Throwable th) {
        }
    }
}
