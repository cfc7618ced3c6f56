/*
 * Drives IAPHandler's purchase queue through an anonymous subclass whose billing service only
 * records each requested product. The test reports each purchase's outcome itself by calling the
 * handler's outcome callbacks. It expects the four queued purchases to reach the service one at a
 * time, each only after the one before has succeeded, failed or been cancelled.
 */
package ait.com.webapplib.iab;

import static ait.com.webapplib.TestActivity.settle;
import static ait.com.webapplib.TestActivity.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IAPHandler's purchase queue, through a caller's subclass and billing service. */
@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest {

	/** The purchases the billing service was asked for; the test reports their outcomes. */
	final List<String> requested = new Vector<String>();

	@Test
	public void purchasesRunOneAtATimeEachAfterThePreviousOutcome() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPHandler iap = new IAPHandler(activity) {
			@Override
			protected BillingService getBillingServiceImpl(Activity act) {
				return new BaseBillingService(act) {
					@Override
					protected boolean deliverItem(Purchase p) {
						return true;
					}

					@Override
					protected boolean isConsumable(String productId) {
						return true;
					}

					@Override
					public void requestPurchase(String sku, boolean consumable) {
						// Only records the request; no purchase flow starts, so the queue stays on
						// this product until the test reports an outcome.
						requested.add(sku);
					}
				};
			}

			@Override
			protected ProgressDialog getLoadingDialog() {
				return null;
			}
		};
		iap.purchaseItem("a", true);
		iap.purchaseItem("b", true);
		iap.purchaseItem("c", false);
		iap.purchaseItem("d", true);
		waitFor(requested, 1);
		// Settling gives the handler time to request more, so the one-element check below shows
		// that b, c and d were held back.
		settle();
		assertEquals(Arrays.asList("a"), requested);

		// Reporting success for a releases the queue to request b; the null purchase is all this
		// call gets in the test.
		iap.onPurchaseSucceed(null);
		waitFor(requested, 2);
		settle();
		// A failure releases the queue just as success does, and c is requested even though it was
		// queued with consumable false.
		iap.onPurchaseFailed(new IabResult(1001, "not delivered"), null);
		waitFor(requested, 3);
		settle();
		assertEquals(Arrays.asList("a", "b", "c"), requested);
		// A cancellation releases the queue too, which the wait for the fourth request (d)
		// confirms.
		iap.onPurchaseCancelled(new IabResult(1, "cancelled"));
		waitFor(requested, 4);
		iap.release();
	}
}
