/*
 * STAND-IN: Google Play's in-app billing service (version 3), behind IInAppBillingService, for
 * running the app where the Play Store cannot be had. It supports "inapp" items, hands out a buy
 * intent for an item that is not owned (7 for one that is), and keeps what is owned until it is
 * consumed. Its purchase screen answers unpaid (RESPONSE_CODE 1) unless a test's own call to
 * setPaid has set that item paid; nothing in the app, its start or its settings does.
 */
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends Service {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	/** Owned purchases: sku to purchase JSON. */
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private final Set<String> mPaid = new HashSet<String>();
	private PrivateKey mKey;
	private String[] mPendingBuy;

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}");
			}
			Bundle b = response(0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			synchronized (PlayStore.this) {
				if (mOwned.containsKey(sku)) {
					return response(7);
				}
				mPendingBuy = new String[]{packageName, sku, developerPayload};
			}
			Intent screen = new Intent(ACTION_BIND + ".PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
			Bundle b = response(0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStore.this, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (PlayStore.this) {
				for (String json : mOwned.values()) {
					data.add(json);
					signatures.add(sign(json));
				}
			}
			Bundle b = response(0);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (PlayStore.this) {
				for (Map.Entry<String, String> e : mOwned.entrySet()) {
					try {
						if (new JSONObject(e.getValue()).getString("purchaseToken").equals(purchaseToken)) {
							mOwned.remove(e.getKey());
							return 0;
						}
					} catch (JSONException ignored) {
					}
				}
			}
			return 8;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * For a test's own use: whether the purchase screen takes the buyer's payment for this item.
	 */
	public synchronized void setPaid(String sku, boolean paid) {
		if (paid) {
			mPaid.add(sku);
		} else {
			mPaid.remove(sku);
		}
	}

	public synchronized boolean isOwned(String sku) {
		return mOwned.containsKey(sku);
	}

	/**
	 * The purchase screen's answer to the last buy intent: unpaid (RESPONSE_CODE 1) unless the item
	 * was set paid; then the purchase data, signed, and the item is owned.
	 */
	public synchronized Intent purchaseScreenResult() {
		Intent result = new Intent();
		String[] buy = mPendingBuy;
		mPendingBuy = null;
		if (buy == null || !mPaid.contains(buy[1])) {
			return result.putExtra("RESPONSE_CODE", 1);
		}
		try {
			long now = System.currentTimeMillis();
			String json = new JSONObject()
					.put("orderId", "GPA." + now)
					.put("packageName", buy[0])
					.put("productId", buy[1])
					.put("purchaseTime", now)
					.put("purchaseState", 0)
					.put("developerPayload", buy[2])
					.put("purchaseToken", UUID.randomUUID().toString())
					.toString();
			mOwned.put(buy[1], json);
			return result.putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", json)
					.putExtra("INAPP_DATA_SIGNATURE", sign(json));
		} catch (JSONException e) {
			return result.putExtra("RESPONSE_CODE", 6);
		}
	}

	private synchronized String sign(String json) {
		try {
			if (mKey == null) {
				mKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
			}
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(mKey);
			s.update(json.getBytes("UTF-8"));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
