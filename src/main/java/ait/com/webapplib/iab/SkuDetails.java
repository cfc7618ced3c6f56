package ait.com.webapplib.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listing of one in-app product, read from Google Play's JSON.
 */
public class SkuDetails {
	private final String mSku;

	public SkuDetails(String json) throws JSONException {
		mSku = new JSONObject(json).optString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
