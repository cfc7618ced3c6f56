package ait.com.webapplib.iab;

import android.content.Context;

/**
 * An implementation of BillingService that accepts every purchase as
 * verified and reports every item as already delivered. Subclasses only
 * implement the delivery of items.
 */
public abstract class BaseBillingService extends BillingService {
    public BaseBillingService(Context context) {
        super(context);
    }

    @Override
    protected final boolean verifyPurchase(Purchase purchase) {
        return true;
    }

    @Override
    protected final boolean isItemDelivered(Purchase purchase) {
        return true;
    }

    @Override
    protected abstract boolean deliverItem(Purchase purchase);
}
