/*
 * Builds the game server's base address and endpoint URLs from BuildConfig, with every endpoint a
 * path under HOST.
 */
package com.valvorix.webgame;

public class Common {
	public static final String DOMAIN = BuildConfig.DOMAIN;
	public static final String HOST = "http://" + DOMAIN + (BuildConfig.PORT.equals("80")?"":":" + BuildConfig.PORT) + "/";

	public static final String URL_SHOP = HOST + "shop/gold";
	
	public static final String URL_GET_PAYLOAD = HOST + "inappbilling/sample_iab/requestPurchase";
	public static final String URL_VERIFY_AND_DELIVER_PURCHASE = HOST + "inappbilling/sample_iab/verifyPurchase";
	public static final String URL_CONFIRM_PURCHASE =	HOST + "inappbilling/sample_iab/confirmPurchase";
	public static final String URL_REGISTER_PUSH_TOKEN = HOST + "push/api/registerToken.json";

	// The project number that GCM registers the app under (a placeholder: set the project's own).
	public static final String GCM_SENDER_ID = "000000000000";
	
	
}
