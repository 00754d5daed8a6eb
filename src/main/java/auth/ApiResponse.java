package auth;

import android.text.TextUtils;

/**
 * Result of an order request. On success data is what the payment step needs: the Alipay order
 * string ("params") of an app order, or else the QR text ("qr_code" or "url") of a scan order.
 */
public final class ApiResponse {
    public final boolean success;
    public final String message;
    public final String data;

    public ApiResponse(boolean success, String message, String params, String qrUrl) {
        this.success = success;
        this.message = message;
        this.data = TextUtils.isEmpty(params) ? qrUrl : params;
    }
}
