package model;

/**
 * Kinds of product; the app data gives the ordinal.
 */
public enum ProductType {
    SINGLE_ISSUE, PREVIEW, FREE, SUBSCRIPTION_MONTH, SUBSCRIPTION_QUARTER, SUBSCRIPTION_HALF_YEAR,
    SUBSCRIPTION_YEAR, SUBSCRIPTION_TWO_YEARS;

    public boolean isSubscription() {
        return ordinal() >= SUBSCRIPTION_MONTH.ordinal();
    }
}
