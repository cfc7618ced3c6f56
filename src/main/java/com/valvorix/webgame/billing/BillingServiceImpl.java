/*
 * Connects store purchases to the game server through the application's post call and identifies
 * the device by its UUID. getDeveloperPayload asks URL_GET_PAYLOAD for a payload for a product.
 * deliverItem sends the Base64 purchase JSON and signature to URL_VERIFY_AND_DELIVER_PURCHASE.
 * Both read the JSON "error" field, and any exception makes them return their failure value.
 */
package com.valvorix.webgame.billing;

import ait.com.webapplib.common.Utils;
import ait.com.webapplib.iab.BaseBillingService;
import ait.com.webapplib.iab.Purchase;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.valvorix.webgame.Common;
import com.valvorix.webgame.WebGameApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceImpl extends BaseBillingService {
	Context mContext;
	public BillingServiceImpl(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected boolean deliverItem(Purchase purchase) {
		// Assumes the application object is a WebGameApplication; otherwise the cast throws and
		// the catch below returns false.
		WebGameApplication app = (WebGameApplication) mContext.getApplicationContext();
		try {
	    	byte[] data = null;
			try {
				data = purchase.getOriginalJson().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	    	Log.d("IAB","orig data=" + purchase.getOriginalJson());
	    	// If UTF-8 encoding failed, an empty string is sent as purchaseData.
	    	String originalData = data==null?"":Base64.encodeToString(data, Base64.DEFAULT);
			// With isConsumable always true, itemType is sent as "0" here, while
			// getDeveloperPayload sends "1".
			String result = app.post(Common.URL_VERIFY_AND_DELIVER_PURCHASE, new String[]{
					"deviceId", Utils.getUUID(mContext),
					"itemId", purchase.getSku(),
					"itemType", isConsumable(purchase.getSku())?"0":"1",
					"purchaseData", originalData, "signature", purchase.getSignature(),
					"os", "1"
			}); 
			Log.d("IAB", "deliverResult=" + result);
			int errorCode = new JSONObject(result).getInt("error");
			// Codes 0, 9 and 2 all count as delivered; any other code returns false.
			if (errorCode == 0 || errorCode == 9 || errorCode == 2) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected boolean requireDeveloperPayload() {
		return true;
	}

	@Override
	protected String getDeveloperPayload(String productId) {
		WebGameApplication app = (WebGameApplication) mContext.getApplicationContext();
		try {
			String deviceId = Utils.getUUID(mContext);
			String result = app.post(Common.URL_GET_PAYLOAD, new String[]{
				"deviceId", deviceId, "itemId", productId, "itemType", isConsumable(productId)?"1":"0"
				, "os", "1"
			});
			JSONObject jso = new JSONObject(result);
			Log.d("iab", "payload: " + jso.toString());
			int errorCode = jso.getInt("error");
			// The payload is read before the error check, so a reply without it yields null even
			// when error is 0; a non-zero error also returns null.
			String payload = jso.getString("payload");
			if (errorCode == 0) {
				return payload;
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected boolean isConsumable(String sku) {
		// Every sku counts as consumable.
		return true;
	}
}
