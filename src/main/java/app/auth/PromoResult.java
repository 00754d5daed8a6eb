package app.auth;

/**
 * Reply of the promo check: on success the price to show, the original amount and the discount
 * rate as the server wrote them.
 */
public final class PromoResult {
    public final boolean success;
    public final String message;
    public final String priceDisplay;
    public final String originalAmount;
    public final String discountRate;

    public PromoResult(boolean success, String message, String priceDisplay, String originalAmount, String discountRate) {
        this.success = success;
        this.message = message;
        this.priceDisplay = priceDisplay;
        this.originalAmount = originalAmount;
        this.discountRate = discountRate;
    }
}
