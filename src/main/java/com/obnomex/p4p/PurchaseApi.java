package com.obnomex.p4p;

/**
 * Types of the purchase server's answers.
 */
public final class PurchaseApi {

    private PurchaseApi() {
    }

    /**
     * success is false when the server could not be reached or answered nonsense.
     */
    public static class Response<T> {
        public final boolean success;
        public final T data;

        public Response(boolean success, T data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * A right to a product, e.g. from a coupon.
     */
    public static class Entitlement {
        private final String sku;

        public Entitlement(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }
    }
}
