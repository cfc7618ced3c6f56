/*
 * Contract for an activity providing its billing service and destroyed state.
 */
package ait.com.webapplib.iab;

public interface IIAPActivity {
	BillingService getBillingServiceImpl();
	boolean isDestroyed();
}
