package app.webpay;

/**
 * Immutable pair of page options. In PayWebChromeClient, showProgress decides whether progress is
 * shown.
 */
public final class PayFlags {
    public final boolean showProgress;
    public final boolean cancelable;

    public PayFlags(boolean showProgress, boolean cancelable) {
        this.showProgress = showProgress;
        this.cancelable = cancelable;
    }
}
