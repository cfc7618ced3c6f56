/*
 * Adapts the library's purchase-flow handler for this game. Every dialog-defining override returns
 * the parent's value unchanged, so the library's default dialogs are used. The only additions are
 * a congratulation dialog after a successful purchase and refreshUI, which asks MainActivity to
 * reload the shop page.
 */
package com.valvorix.webgame.billing;

import ait.com.webapplib.BaseActivity;
import ait.com.webapplib.iab.BaseBillingService;
import ait.com.webapplib.iab.IABHandler;
import ait.com.webapplib.iab.IabResult;
import ait.com.webapplib.iab.Inventory;
import ait.com.webapplib.iab.LoadingDialog;
import ait.com.webapplib.iab.Purchase;

import android.app.AlertDialog;

import com.valvorix.webgame.MainActivity;
import com.valvorix.webgame.R;

public class IABHandlerImpl extends IABHandler {
	public IABHandlerImpl(BaseActivity act, BaseBillingService service) {
		super(act, service);
	}
	@Override
	protected DialogInfo defineErrorDeliverItemDialog() {
		return super.defineErrorDeliverItemDialog();
	}
	@Override
	protected DialogInfo defineUnknownErrorDialog() {
		return super.defineUnknownErrorDialog();
	}
	@Override
	protected DialogInfo defineErrorConsumingItemDialog() {
		return super.defineErrorConsumingItemDialog();
	}
	@Override
	protected DialogInfo defineItemAlreadyOwnedErrorDialog() {
		return super.defineItemAlreadyOwnedErrorDialog();
	}
	@Override
	protected DialogInfo defineErrorGettingPayloadDialog() {
		return super.defineErrorGettingPayloadDialog();
	}
	@Override
	protected DialogInfo defineRestorePurchasesConfirmationDialog() {
		return super.defineRestorePurchasesConfirmationDialog();
	}

	@Override
	protected DialogInfo defineRestorePurchaseSuccessDialog() {
		return super.defineRestorePurchaseSuccessDialog();
	}
	@Override
	protected DialogInfo defineIllegaActionErrorDialog() {
		return super.defineIllegaActionErrorDialog();
	}
	@Override
	protected LoadingDialog defineLoadingDialog(BaseActivity activity) {
		return super.defineLoadingDialog(activity);
	}
	@Override
	protected DialogInfo definePurchaseSuccessDialog() {
		return super.definePurchaseSuccessDialog();
	}
	@Override
	protected DialogInfo defineBillingNotSupportedDialog() {
		return super.defineBillingNotSupportedDialog();
	}
	@Override
	protected void onPurchaseSucceed(BaseActivity activity, Purchase purchase) {
		super.onPurchaseSucceed(activity, purchase);
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.app_name);
		b.setMessage("Congratulation! You have bought the item successfully.");
		b.setIcon(R.mipmap.ic_launcher);
		b.setPositiveButton(R.string.ok, null);
		b.show();
	}
	@Override
	protected void onPurchaseFailed(BaseActivity activity, IabResult result,
			Purchase purchase) {
		// Adds nothing to the base handling, and neither does onInventoryLoaded.
		super.onPurchaseFailed(activity, result, purchase);
	}
	@Override
	protected void onInventoryLoaded(boolean succeed, Inventory inventory) {
		super.onInventoryLoaded(succeed, inventory);
	}
	/**
	 * Casts getActivity() to MainActivity, so this handler works only with that activity;
	 * refreshShop reloads only when a shop URL is showing.
	 */
	@Override
	protected void refreshUI() {
		((MainActivity) getActivity()).refreshShop();
	}
}
