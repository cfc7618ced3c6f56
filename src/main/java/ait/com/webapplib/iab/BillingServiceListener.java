package ait.com.webapplib.iab;

public interface BillingServiceListener {

    /**
     * Called when handling of a purchase starts.
     */
    void onStartHandlingPurchase(Purchase p);

    void onPurchaseSucceed(Purchase purchase);

    /**
     * The purchase can be null; the response code in result selects how the failure is handled.
     */
    void onPurchaseFailed(IabResult result, Purchase p);

    void onPurchaseCancelled(IabResult result);

    /**
     * Google in-app billing setup failed.
     */
    void onGoogleInAppBillingSetupFailed(IabResult result);
}
