/*
 * Dialog button handler for a refused SSL error. It cancels the pending SslErrorHandler so WebView
 * does not load the page, and reports net/SSLDenied/2 with the session id. It then stamps
 * DbExecutor.lastRunTime with the current time and finishes the H5PayActivity.
 */
package app.webpay;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.alipay.sdk.app.H5PayActivity;

import app.util.DbExecutor;
import app.util.ErrorListener;

import ssl.SslErrorContext;

public final class SslErrorCancelListener implements DialogInterface.OnClickListener {

    public final SslErrorContext context;

    public SslErrorCancelListener(SslErrorContext context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SslErrorContext callback = this.context;
        ((SslErrorHandler) callback.handler).cancel();
        ErrorListener.report(((WebPayContext) callback.context).sessionId, "net", "SSLDenied", "2");

        DbExecutor.lastRunTime = DbExecutor.currentTime();
        ((H5PayActivity) callback.activity).finish();
    }
}
