/*
 * Checks the game's in-app billing from link to delivery, with GameServer running on this machine
 * and PlayStore installed as the billing service before each test. A test starts MainActivity or a
 * subclass on the shop page, follows game URLs through the WebView's client as a tapped link
 * would, and answers PlayStore's purchase screen. Outcomes are read from the alert dialogs, the
 * store's owned state, the server's list of deliveries and the count of unfinished purchases.
 * Helpers build two common states: a purchase paid but not delivered because the server was down,
 * and an item bought in an earlier session.
 */
package com.valvorix.webgame;

import static com.valvorix.webgame.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import ait.com.webapplib.common.Utils;
import ait.com.webapplib.iab.IABHandler;
import ait.com.webapplib.iab.Inventory;
import ait.com.webapplib.iab.LoadingDialog;

import com.android.vending.billing.IInAppBillingService;
import com.valvorix.webgame.billing.BillingServiceImpl;
import com.valvorix.webgame.billing.IABHandlerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.GameServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String ITEM = "com.vn.24h.item1";
	static final String ITEM2 = "com.vn.24h.item2";
	/**
	 * The shop URL for buying ITEM; follow is expected to report it handled.
	 */
	static final String BUY = Common.URL_SHOP + "/iab/buy_item/" + ITEM + "/1";

	GameServer server = new GameServer();
	PlayStore store;
	ActivityController<? extends MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server.start();
		store = StandIns.installPlayStore();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs the activity down to destroy before stopping the server, so no activity is left
			// for the next test.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	void start(Class<? extends MainActivity> type) {
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		// Every test begins on the shop page.
		activity.loadUrl(Common.URL_SHOP);
	}

	boolean follow(String url) {
		WebView webView = activity.findViewById(R.id.webView);
		// Calls the client as a tapped link would; true means the app took the URL instead of the
		// WebView.
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		// Idling runs what the handling posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	Callable<Boolean> purchaseScreenShown() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each poll sees a newly
				// started activity.
				Intent started = shadowOf(activity).getNextStartedActivity();
				// The purchase screen counts as shown once an intent is started whose action
				// begins with PlayStore's bind action.
				return started != null && started.getAction().startsWith(PlayStore.ACTION_BIND);
			}
		};
	}

	Callable<Boolean> dialogShows(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Matches part of the message, since the dialogs' messages carry more text around
				// these phrases.
				return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text);
			}
		};
	}

	void buyUntilPurchaseScreen() throws Exception {
		assertTrue(follow(BUY));
		idleUntil(purchaseScreenShown());
	}

	/** Paid, but the game server was down when the app would deliver it. */
	void paidButNotDelivered(String sku) throws Exception {
		// Marks the product as paid, so answering the purchase screen leaves it bought.
		store.setPaid(sku, true);
		assertTrue(follow(Common.URL_SHOP + "/iab/buy_item/" + sku + "/1"));
		idleUntil(purchaseScreenShown());
		// The server is stopped between the screen and its answer, so payment succeeds but
		// delivery fails.
		server.stop();
		StandIns.answerPurchaseScreen(activity, store);
		idleUntil(dialogShows("Error delivering item"));
		// The item stays owned, and the server is started again for whatever follows.
		assertTrue(store.isOwned(sku));
		server.start();
	}

	/** The buyer already owns the item, bought in an earlier session. */
	void own(String sku) throws Exception {
		store.setPaid(sku, true);
		// Buys through PlayStore's binder directly, without the app, as an earlier session would
		// have.
		IInAppBillingService.Stub.asInterface(store.onBind(null)).getBuyIntent(3, activity.getPackageName(), sku, "inapp", "earlier");
		// Completes that buy on PlayStore's side, which leaves the item owned.
		store.purchaseScreenResult();
	}

	boolean loadingShown() {
		return ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	String delivered(String sku) {
		// Deliveries are recorded as the device's UUID and the product, joined by a bar.
		return Utils.getUUID(activity) + "|" + sku;
	}

	void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the button's handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void linksOpenOutsideBuyAndConsume() throws Exception {
		start(MainActivity.class);
		// A link with external-url is expected to be opened by a VIEW intent, with the URL
		// unchanged.
		assertTrue(follow(Common.HOST + "news?external-url=1"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Common.HOST + "news?external-url=1", view.getDataString());

		own(ITEM2);
		// false: the WebView still loads the consume link, while the app consumes ITEM2 in the
		// background.
		assertFalse(follow(Common.HOST + "event/consumeDoubleGoldStorage"));
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !store.isOwned(ITEM2);
			}
		});
		// not owned: nothing to consume, and the queue goes on to the next purchase
		follow(Common.HOST + "event/consumeDoubleGoldStorage");
		// A purchase still reaches the purchase screen, so the queue did not stay stuck on the
		// empty consume.
		buyUntilPurchaseScreen();
	}

	@Test
	public void paidPurchaseIsDeliveredConsumedAndCongratulated() throws Exception {
		start(MainActivity.class);
		store.setPaid(ITEM, true);
		buyUntilPurchaseScreen();
		// The loading dialog stays up while the purchase screen is open.
		assertTrue(loadingShown());
		// Reload count taken before the answer, since a successful delivery must reload the page
		// once.
		int reloads = shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations();

		StandIns.answerPurchaseScreen(activity, store);
		idleUntil(dialogShows("Congratulation!"));
		assertEquals(Collections.singletonList(delivered(ITEM)), server.deliveries());
		// Delivered and consumed: the item is no longer owned and nothing is left unfinished.
		assertFalse(store.isOwned(ITEM));
		assertEquals(0, Inventory.getUnfinishedPurchaseCount(activity));
		assertEquals(reloads + 1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
	}

	@Test
	public void unpaidPurchaseOnlyHidesTheLoadingDialog() throws Exception {
		start(MainActivity.class);
		buyUntilPurchaseScreen();
		StandIns.answerPurchaseScreen(activity, store);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !loadingShown();
			}
		});
		// No alert at all: an unpaid answer shows no error.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(server.deliveries().isEmpty());
		// A second purchase can still start afterwards.
		buyUntilPurchaseScreen();
	}

	@Test
	public void refusedPayloadOffersRetry() throws Exception {
		start(MainActivity.class);
		server.stop();
		// With the server down the payload request fails; the positive button retries once the
		// server is back.
		assertTrue(follow(BUY));
		idleUntil(dialogShows("Error retrieving Payload"));
		server.start();
		click(DialogInterface.BUTTON_POSITIVE);
		idleUntil(purchaseScreenShown());
	}

	@Test
	public void refusedDeliveryOffersRetry() throws Exception {
		start(MainActivity.class);
		paidButNotDelivered(ITEM);
		// The positive button retries the delivery, which now reaches the running server.
		click(DialogInterface.BUTTON_POSITIVE);
		idleUntil(dialogShows("Congratulation!"));
		assertEquals(Collections.singletonList(delivered(ITEM)), server.deliveries());
		assertFalse(store.isOwned(ITEM));
	}

	@Test
	public void ownedItemIsDeliveredBeforeItIsBoughtAgain() throws Exception {
		start(MainActivity.class);
		paidButNotDelivered(ITEM);
		// Declining the retry leaves ITEM owned; the next buy delivers it first and then asks
		// whether to buy more.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(follow(BUY));
		idleUntil(dialogShows("Do you want to buy more now?"));
		assertFalse(store.isOwned(ITEM));
		assertEquals(Collections.singletonList(delivered(ITEM)), server.deliveries());
	}

	@Test
	public void billingUnavailableIsSaid() throws Exception {
		// Without a resolve entry for PlayStore's bind intent, binding cannot succeed, as on a
		// device without billing.
		shadowOf(activityPackageManager()).removeResolveInfosForIntent(
				new android.content.Intent(PlayStore.ACTION_BIND).setPackage(PlayStore.PACKAGE), PlayStore.PACKAGE);
		start(MainActivity.class);
		assertTrue(follow(BUY));
		idleUntil(dialogShows("does not support In App Billing"));
		// No loading dialog is left behind after the message.
		assertFalse(loadingShown());
	}

	android.content.pm.PackageManager activityPackageManager() {
		return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
	}

	@Test
	public void unfinishedPurchasesAreRestoredAtStartAndAfterLogin() throws Exception {
		// the first session: paid, but the server could not deliver it
		start(MainActivity.class);
		paidButNotDelivered(ITEM);
		assertEquals(1, Inventory.getUnfinishedPurchaseCount(activity));
		// Ends the session with ITEM still owned and recorded as unfinished.
		controller.pause().stop().destroy();

		// the next start delivers and consumes it
		start(MainActivity.class);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !store.isOwned(ITEM);
			}
		});
		assertEquals(Collections.singletonList(delivered(ITEM)), server.deliveries());
		assertEquals(0, Inventory.getUnfinishedPurchaseCount(activity));

		// after a login page, the next page restores again
		paidButNotDelivered(ITEM2);
		WebView webView = activity.findViewById(R.id.webView);
		// A finished login page followed by another page: the page after login is what triggers
		// the restore.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Common.HOST + "user/login");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Common.HOST + "home");
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !store.isOwned(ITEM2);
			}
		});
		// ITEM2 is the second delivery, after ITEM's restore at start.
		assertEquals(delivered(ITEM2), server.deliveries().get(1));
	}

	public static class InventoryActivity extends MainActivity {
		Inventory loaded;

		@Override
		protected IABHandler defineIABHandler() {
			// Sets mIAB as well as returning it, and catches the inventory in onInventoryLoaded.
			mIAB = new IABHandlerImpl(this, new BillingServiceImpl(this)) {
				@Override
				protected void onInventoryLoaded(boolean succeed, Inventory inventory) {
					// null marks a failed load, which keeps the test's wait going.
					loaded = succeed ? inventory : null;
				}
			};
			return mIAB;
		}

		void loadInventory() {
			startLoadingInventory();
		}
	}

	@Test
	public void inventoryListsWhatIsOwned() throws Exception {
		start(InventoryActivity.class);
		own(ITEM2);
		final InventoryActivity a = (InventoryActivity) activity;
		a.loadInventory();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.loaded != null;
			}
		});
		// Only the item bought through own is listed; ITEM was never bought in this test.
		assertTrue(a.loaded.hasPurchase(ITEM2));
		assertFalse(a.loaded.hasPurchase(ITEM));
	}
}
