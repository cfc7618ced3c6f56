package ait.com.webapplib.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from Google Play's purchase JSON and its signature.
 */
public class Purchase {
	String mItemType;
	String mPackageName;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;
	boolean mIsConsumable;
	/**
	 * Cleared while Inventory lists the purchase as unfinished.
	 */
	boolean mMarkDeliveredLocally = true;

	Purchase() {
	}

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	/**
	 * Gives a purchase built from its fields a token of its own, from its package, type and sku.
	 */
	void makeToken() {
		mToken = mPackageName + ":" + mItemType + ":" + mSku;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public boolean isConsumable() {
		return mIsConsumable;
	}

	public boolean isDelivered() {
		return mMarkDeliveredLocally;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "; sku:" + mSku + "; token:" + mToken + "):" + mOriginalJson;
	}
}
