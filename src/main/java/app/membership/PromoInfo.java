package app.membership;

/**
 * The promo price of one package, kept per package id while the pack screen is open.
 */
public final class PromoInfo {
    public final String priceDisplay;
    public final String originalAmount;
    public final String discountRate;

    public PromoInfo(String priceDisplay, String originalAmount, String discountRate) {
        this.priceDisplay = priceDisplay;
        this.originalAmount = originalAmount;
        this.discountRate = discountRate;
    }
}
