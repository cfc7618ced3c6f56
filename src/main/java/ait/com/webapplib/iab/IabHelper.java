/*
 * Wraps Google Play's billing binder: startSetup binds it and checks version 3 support, and only
 * then may the purchase, inventory and consume calls run. The purchase flow is split in two:
 * launchPurchaseFlow saves the request code, item type and listener, and handleActivityResult uses
 * them when the purchase screen returns. The async query and consume calls run the blocking calls
 * on a new thread, clear the async flag there, and post the listener back through a Handler of the
 * calling thread unless the helper was disposed. Failures become IabResult codes, and
 * getResponseDesc gives their text.
 */
package ait.com.webapplib.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing version 3 over Google Play's IInAppBillingService. One asynchronous operation
 * (purchase flow, inventory query or consumption) runs at a time; starting another meanwhile
 * throws IllegalStateException until flagEndAsync is called. Signatures are checked by
 * BillingService.verifyPurchase, not here.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Billing API version passed to every service call.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Keys of the Bundles and Intent extras that the billing service reads and returns.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	static final String DETAILS_LIST = "DETAILS_LIST";

	// Google Play answers 0 to 8; the helper's own failures are negative.
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Each entry is "code:text", and getResponseDesc picks one by its code prefix.
	 */
	private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Service Unavailable/"
			+ "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
			+ "7:Item Already Owned/8:Item not owned").split("/");
	/**
	 * Holds 0 as well, since getResponseDesc looks up every code of 0 or less here.
	 */
	private static final String[] HELPER_DESC = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
			+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
			+ "-1007:Missing token/-1008:Unknown error").split("/");

	/**
	 * Set only when isBillingSupported answers 0; cleared on disconnect and by dispose; checked by
	 * checkSetupDone before each billing call.
	 */
	boolean mSetupDone = false;
	/**
	 * The skus owned at the last inventory query.
	 */
	ArrayList<String> mListSku = new ArrayList<String>();

	private final Context mContext;
	/**
	 * Null until the service connects, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	/**
	 * Non-null once binding has started; startSetup uses it to tell a binding in progress from a
	 * fresh start.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * Listeners waiting for the current setup; finishSetup notifies them and then drops the list.
	 */
	private List<OnIabSetupFinishedListener> mSetupListeners;
	/**
	 * Volatile because the worker threads read it, through post, after dispose may have run on
	 * another thread.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * Name of the running async operation, or null; only flagStartAsync and flagEndAsync change
	 * it, under the instance lock.
	 */
	private String mAsyncOperation;

	/**
	 * These three carry the purchase from launchPurchaseFlow to handleActivityResult.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	/**
	 * Binds Google Play's billing service and checks that it supports version 3 for in-app items.
	 * Once set up, a later call only reports success; calls made while binding wait for its
	 * outcome. A missing service, or one that does not bind, is reported as billing unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Reported at once, on the calling thread.
		if (mSetupDone) {
			listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			return;
		}
		// A binding is already in progress, so the listener waits in the list for finishSetup.
		if (mServiceConn != null) {
			mSetupListeners.add(listener);
			return;
		}
		// Clears an earlier dispose so that the async reports of this setup are posted again.
		mDisposed = false;
		mSetupListeners = new ArrayList<OnIabSetupFinishedListener>();
		mSetupListeners.add(listener);
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Asks whether version 3 in-app billing works for this package; any code but
					// 0, such as 3, fails the setup with that code.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == 0) {
						mSetupDone = true;
						finishSetup(new IabResult(0, "Setup successful."));
					} else {
						finishSetup(new IabResult(response, "Error checking for billing v3 support."));
					}
				} catch (RemoteException e) {
					finishSetup(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After this, later billing calls throw IllegalStateException in checkSetupDone
				// until a setup succeeds again.
				mService = null;
				mSetupDone = false;
			}
		};

		// Pinned to the Play Store package, and queried first so that a device without the service
		// fails without trying to bind.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		boolean bound = false;
		if (services != null && !services.isEmpty()) {
			try {
				// bindService returns false when it cannot bind; a SecurityException is logged and
				// also leaves bound false.
				bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Log.e(TAG, "Binding the billing service was refused: " + e.getMessage());
			}
		}
		if (!bound) {
			finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private void finishSetup(IabResult result) {
		// Disposing on failure sets mServiceConn to null, so the next startSetup binds afresh
		// instead of queueing.
		if (!result.isSuccess()) {
			dispose();
		}
		// The list is detached before the callbacks run, so a listener that calls startSetup is
		// never added to the list being iterated.
		List<OnIabSetupFinishedListener> listeners = mSetupListeners;
		mSetupListeners = null;
		if (listeners != null) {
			for (OnIabSetupFinishedListener l : listeners) {
				l.onIabSetupFinished(result);
			}
		}
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
		// Unbinds only after a connection was made; unbinding a connection the system does not
		// hold throws IllegalArgumentException, which is logged.
		if (mServiceConn != null && mService != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Billing service was not bound: " + e.getMessage());
			}
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized because async calls end on worker threads while new ones start on the caller's
	 * thread.
	 */
	synchronized void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	public synchronized void flagEndAsync() {
		mAsyncOperation = null;
	}

	/**
	 * Asks Google Play for the buy intent and starts it; the outcome arrives through
	 * handleActivityResult. A refused buy intent (such as 7, already owned) is reported at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
								   OnIabPurchaseFinishedListener listener, String extraData) {
		// Checked before taking the async flag, so a call made before setup throws without leaving
		// the flag set.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != 0) {
				result = new IabResult(response, "Unable to buy item");
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				// Saved before the screen starts so that handleActivityResult can match the
				// request code and build the Purchase with this item type.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				// Returns with the async flag still set; handleActivityResult clears it.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Cleared before the callback so the listener may start another operation.
		flagEndAsync();
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Hands the purchase screen's result to the waiting purchase listener. Returns false when no
	 * purchase with this request code is waiting.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For another request code, or when no purchase is waiting, false lets the caller handle
		// the result itself, and the async flag is left as it is.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared first, so a second result with the same code returns false.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
		} else {
			int response = getResponseCode(data.getExtras());
			// Both must hold. For example, RESULT_OK with RESPONSE_CODE 7 falls to the last branch
			// and reports 7, while RESULT_CANCELED reports -1005 whatever the code.
			if (resultCode == Activity.RESULT_OK && response == 0) {
				String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
				String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
				if (purchaseData == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data.");
				} else {
					try {
						// The signature, which may be null, is stored but not checked here.
						purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
						result = new IabResult(0, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(response, "Problem purchasing item.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The owned in-app purchases, and with querySkuDetails the listings of those and moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkSetupDone("queryInventory");
		try {
			Inventory inv = new Inventory(mContext);
			String continuationToken = null;
			do {
				// Blocking binder call. The first page is requested with a null token and each
				// later page with the token the previous page returned, until that token is empty.
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = getResponseCode(owned);
				if (response != 0) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// The data and signature lists are paired by index; a page with no data list adds
				// nothing.
				for (int i = 0; data != null && i < data.size(); i++) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuationToken));
			// Replaced only after every page succeeds; an exception leaves the previous list in
			// place.
			mListSku = new ArrayList<String>(inv.getAllOwnedSkus());

			if (querySkuDetails) {
				// Owned skus plus moreSkus, with duplicates not removed.
				ArrayList<String> skus = new ArrayList<String>(mListSku);
				if (moreSkus != null) {
					skus.addAll(moreSkus);
				}
				Bundle query = new Bundle();
				query.putStringArrayList(ITEM_ID_LIST, skus);
				Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				int response = getResponseCode(details);
				if (response != 0) {
					throw new IabException(response, "Error refreshing inventory (querying prices of items).");
				}
				ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
				for (int i = 0; list != null && i < list.size(); i++) {
					inv.addSkuDetails(new SkuDetails(list.get(i)));
				}
			}
			return inv;
		} catch (RemoteException e) {
			// Binder and JSON failures become the helper codes -1001 and -1002.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	/**
	 * Queries the inventory on a background thread and reports on the calling thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Made on the calling thread so the result comes back there; that thread needs a Looper.
		final Handler handler = new Handler();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread("IabHelper inventory") {
			@Override
			public void run() {
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					// Owned items only, without sku details.
					inv = queryInventory(false, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				// Cleared on the worker thread before posting, so the listener can start the next
				// operation.
				flagEndAsync();
				final IabResult r = result;
				final Inventory i = inv;
				post(handler, listener == null ? null : new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, i);
					}
				});
			}
		}.start();
	}

	public void consume(Purchase purchase) throws IabException {
		checkSetupDone("consume");
		String token = purchase.getToken();
		// A null or empty token fails with -1007 without calling the service.
		if (token == null || token.isEmpty()) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku: " + purchase.getSku());
		}
		try {
			// Unlike the other calls, the service answers here with a bare response code, not a
			// Bundle.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != 0) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. Purchase: " + purchase);
		}
	}

	/**
	 * Consumes on a background thread and reports on the calling thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final Handler handler = new Handler();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread("IabHelper consume") {
			@Override
			public void run() {
				IabResult result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
				try {
					consume(purchase);
				} catch (IabException e) {
					result = e.getResult();
				}
				flagEndAsync();
				final IabResult r = result;
				post(handler, listener == null ? null : new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}.start();
	}

	private void post(Handler handler, Runnable report) {
		// Once the helper is disposed, or when there is no listener, the report is dropped.
		if (!mDisposed && report != null) {
			handler.post(report);
		}
	}

	/**
	 * RESPONSE_CODE of a billing answer; a missing code means OK.
	 */
	static int getResponseCode(Bundle b) {
		// A number of any type is narrowed to int, so a Long 7 gives 7; a value of any other type
		// gives -1002.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return 0;
		} else if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	public static String getResponseDesc(int code) {
		// Codes of 0 or less use HELPER_DESC, and matching on "code:" means -100 cannot match
		// -1001. For example, 7 gives "Item Already Owned" and 12 gives "12:Unknown".
		for (String d : code <= 0 ? HELPER_DESC : RESPONSE_DESC) {
			if (d.startsWith(code + ":")) {
				return d.substring(d.indexOf(':') + 1);
			}
		}
		return code + ":Unknown";
	}
}
