package ait.com.webapplib.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	private Context mContext;

	Inventory(Context context) {
		mContext = context;
	}

	public static void saveItemInfo(Context context, String sku,
			String itemType, boolean consumable) {
		if (context != null) {
			SharedPreferences p = getUnfinishedSkuPrefs(context);
			// Stored as "type,consumable"; getItemInfo splits it back on the comma.
			p.edit().putString(sku, itemType + "," + consumable).apply();
		}
	}

	public static Purchase getItemInfo(Context context, String sku) {
		if (context != null) {
			SharedPreferences p = getUnfinishedSkuPrefs(context);
			String val = p.getString(sku, null);
			if (val != null && val.length() > 0) {
				String[] elms = val.split(",");
				// A value without a comma makes elms[1] throw; that is caught and null returned.
				try {
					String type = elms[0];
					boolean consumable = Boolean.parseBoolean(elms[1]);
					Purchase p1 = new Purchase();
					p1.mSku = sku;
					p1.mItemType = type;
					p1.mIsConsumable = consumable;
					return p1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	static SharedPreferences getUnfinishedSkuPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName()
				+ ".ait.com.giablib.ufps", Context.MODE_PRIVATE);
	}

	/**
	 * "ufps" is a list that starts and ends with a comma, e.g. ",a___true,b___false,", so each
	 * entry matches exactly as ",sku___flag,". With unfinished true the entry is added once and the
	 * purchase marked not delivered locally. With unfinished false it is removed.
	 */
	static void markUnfinishedPurchase(Context context, Purchase p, boolean unfinished) {
		p.mMarkDeliveredLocally = !unfinished;
		SharedPreferences prefs = getUnfinishedSkuPrefs(context);
		String unfinishedSkus = prefs.getString("ufps", ",");
		String theSku = p.mSku + "___" + p.mIsConsumable;
		if (unfinished) {
			if (!unfinishedSkus.contains("," + theSku + ",")) {
				unfinishedSkus += theSku + ",";
				prefs.edit().putString("ufps", unfinishedSkus).commit();
			}
		} else {
			if (unfinishedSkus.contains("," + theSku + ",")) {
				unfinishedSkus = unfinishedSkus.replace("," + theSku + ",", ",");
				prefs.edit().putString("ufps", unfinishedSkus).commit();
			}
		}

	}

	public static int getUnfinishedPurchaseCount(Context context) {
		SharedPreferences prefs = getUnfinishedSkuPrefs(context);
		String unfinishedSkus = prefs.getString("ufps", ",");
		Log.d("Inventory", "getUnfinishedPurchaseCount: " + unfinishedSkus);
		// The -1 limit keeps the empty edge strings: ",a___true," splits into 3 parts, giving 1.
		// The default "," gives 0.
		String[] ret = unfinishedSkus.split(",", -1);
		return ret.length - 2;
	}

	static boolean isUnfinishedPurchase(Context context, Purchase p) {
		// Matches the sku with either consumable flag, by prefix only.
		String theSku = p.mSku + "___";
		SharedPreferences prefs = getUnfinishedSkuPrefs(context);
		String unfinishedSkus = prefs.getString("ufps", ",");
		return unfinishedSkus.contains("," + theSku);
	}

	static boolean isConsumablePurchase(Context context, Purchase p) {
		// True only if the sku is listed as unfinished with the flag true.
		String theSku = p.mSku + "___" + true;
		SharedPreferences prefs = getUnfinishedSkuPrefs(context);
		String unfinishedSkus = prefs.getString("ufps", ",");

		return unfinishedSkus.contains("," + theSku + ",");

	}

	/**
	 * Returns the listing details for an in-app product.
	 * 
	 * @param sku
	 *            The sku of the item.
	 * @return The listing details for the requested product, or null if there
	 *         is no such product.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/**
	 * Returns purchase information for a given product, or null if there is no
	 * purchase.
	 * 
	 * @param sku
	 *            The sku of the item.
	 * @return The purchase information for the requested product, or null if
	 *         there is no such product.
	 */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** Returns whether or not there exists a purchase of the given product. */
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/**
	 * Return whether or not details about the given product are available.
	 */
	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	/**
	 * Erase a purchase (locally) from the inventory. This can be called after
	 * a product has been consumed.
	 */
	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku))
			mPurchaseMap.remove(sku);
	}

	/**
	 * Returns a list of all owned product IDs.
	 */
	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	/**
	 * Returns a list of all owned product IDs of a given type
	 */
	List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType))
				result.add(p.getSku());
		}
		return result;
	}

	/**
	 * Returns a list of all purchases.
	 */
	List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		// Purchases still listed as unfinished are flagged not delivered. Consumability comes only
		// from that list, so an unlisted purchase becomes non-consumable.
		if (Inventory.isUnfinishedPurchase(mContext, p)) {
			p.mMarkDeliveredLocally = false;
		}
		p.mIsConsumable = Inventory.isConsumablePurchase(mContext, p);
		mPurchaseMap.put(p.getSku(), p);
	}
}
