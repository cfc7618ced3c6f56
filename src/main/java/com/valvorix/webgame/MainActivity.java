/*
 * Hosts the game's web pages in the base class's WebView and links them to push messages and
 * in-app billing. When an intent carries a "pushMessage" extra, it shows a popup whose link can
 * load a page, and onCreate then loads HOST. onInterceptPage screens page URLs so that buy_item
 * paths start a purchase. onPageFinished sends a single restore of unfinished purchases after a
 * login page. The error layout's retry button reloads the last URL, and MyChromeClient turns
 * JavaScript alerts and confirms into native dialogs.
 */
package com.valvorix.webgame;

import ait.com.webapplib.BaseActivity;
import ait.com.webapplib.common.Utils;
import ait.com.webapplib.gcm.GCMBaseMessage;
import ait.com.webapplib.iab.IABHandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valvorix.webgame.billing.BillingServiceImpl;
import com.valvorix.webgame.billing.IABHandlerImpl;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set by defineIABHandler; onPageFinished skips the restore while it is still null.
	 */
	IABHandlerImpl mIAB;
	/**
	 * Together these make the restore a one-time step: a finished "/login" page sets
	 * mShouldSendRestorePurchases, and the next finished page sends the restore and sets
	 * mRestorePurchasesSent, so this activity never sends it again.
	 */
	boolean mRestorePurchasesSent = false;
	boolean mShouldSendRestorePurchases = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null && getIntent().hasExtra("pushMessage")) {
			GCMBaseMessage m = getIntent().getParcelableExtra("pushMessage");
			Dialog popup = definePushMessagePopup(m);
			if (popup!=null) {
				popup.show();	
			}
		}		
		loadUrl(Common.HOST);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive sticky full screen needs API 19, and it is applied again whenever the window
		// regains focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}		

	}
	@Override
	protected void defineWebViewSettings(WebSettings settings) {
		super.defineWebViewSettings(settings);
		settings.setJavaScriptEnabled(true);	
		getWebView().setWebChromeClient(new MyChromeClient(this));
		String currentUA = settings.getUserAgentString();
		String uuid = Utils.getUUID(this);
		// The check stops the suffix from being added twice if settings are defined again, so
		// "UA@@abc" stays as it is rather than becoming "UA@@abc@@abc".
		if (!currentUA.endsWith("@@" + uuid)) {
			settings.setUserAgentString(currentUA + "@@" + uuid);
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null && intent.hasExtra("pushMessage")) {
			GCMBaseMessage m = intent.getParcelableExtra("pushMessage");
			Dialog popup = definePushMessagePopup(m);
			if (popup != null) {
				popup.show();	
			}
		} else {
			super.onNewIntent(intent);	
		}
	}
	@Override
	protected void onPageFinished(String url) {
		super.onPageFinished(url);
		// This check runs before the "/login" test below, so the login page itself only sets the
		// flag; the page after it sends the restore.
		if (mShouldSendRestorePurchases && !mRestorePurchasesSent) {
			if (mIAB != null) {
				mIAB.restoreUnfinishedPurchases();
				Log.d("URL", "finished: restore purchase sent. url: " + url);
				mRestorePurchasesSent = true;
			}			
		}
		if (url.contains("/login")) {
			mShouldSendRestorePurchases = true;
		}
	}
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnRetry) {
			// The URL is read before clearWebView and loaded again after a 250 ms delay.
			final String lastUrl = getWebView().getUrl();
			clearWebView();
			getWebView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadUrl(lastUrl);					
				}
			}, 250);
		}
	}
	@Override
	protected int defineErrorLayout() {
		return R.layout.error;
	}
	@Override
	protected void onErrorLayoutCreated(View error) {
		View btnRetry = error.findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(this);
	}
	@Override
	protected Dialog definePushMessagePopup(final GCMBaseMessage m) {
		// A link counts only when it is non-null and not blank. Then the positive button reads
		// "go" and loads it, and a cancel button is added; otherwise a single "ok" button just
		// closes the popup.
		final boolean hasLink = (m.getLink()!=null && m.getLink().trim().length()>0);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(m.getTitle());
		b.setMessage(m.getMessage());
		b.setIcon(R.mipmap.ic_launcher);
		b.setPositiveButton(hasLink?R.string.go:R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (hasLink) {
					loadUrl(m.getLink());
				}
			}
		});
		if (hasLink) {
			b.setNegativeButton(R.string.cancel, null);
		}
		return b.create();
	}
	@Override
	protected IABHandler defineIABHandler() {
		mIAB = new IABHandlerImpl(this, new BillingServiceImpl(this));
		return mIAB;
	}

	@Override
	protected boolean restorePurchasesAtStartup() {
		return true;
	}

	@Override
	protected boolean onInterceptPage(String url) {
		boolean handled = super.onInterceptPage(url);
		if (!handled) {
			if (url.contains("/iab/buy_item/")) {
				// After HOST is stripped, the path is split on "/", and indices 4 and 5 assume two
				// segments before "iab": "a/b/iab/buy_item/gold/1" gives itemId "gold" and
				// itemType "1", which is passed as true.
				String[] parts = url.replace(Common.HOST, "").split("/");
				final String itemId = parts[4];
				final String itemType = parts[5];
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						startBuyingItem(itemId, itemType.equals("1"));						
					}					
				});
				handled = true;
				
			} else {
				
				// This path consumes a fixed sku, but handled stays false, so the method still
				// returns false for it.
				if (url.endsWith("/consumeDoubleGoldStorage")) {
					// finished purchase item2;
					consumeItem("com.vn.24h.item2");
				}
			}
		}
		return handled;
	}
	public void refreshShop() {
		// Reloads only when the current URL starts with URL_SHOP, compared case-insensitively.
		if (getWebView().getUrl().toLowerCase().startsWith(Common.URL_SHOP.toLowerCase())) {
			getWebView().reload();
		}
	}

	static class MyChromeClient extends WebChromeClient {
		/**
		 * Holds the activity weakly so this client does not keep it reachable; once it is
		 * collected, both handlers fall back to WebChromeClient's default.
		 */
		WeakReference<MainActivity> ref;
		public MyChromeClient(MainActivity act) {
			ref = new WeakReference<MainActivity>(act);
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			MainActivity act = ref.get();
			if (act != null) {
				AlertDialog.Builder b = new AlertDialog.Builder(act);
				b.setTitle(R.string.app_name);
				b.setMessage(message);
				// The dialog is not cancelable, so only OK (confirm) or Cancel (cancel) settles
				// the JsResult; returning true tells the WebView the dialog is shown here.
				b.setCancelable(false);
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						result.confirm();
					}
				});
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						result.cancel();
					}
				});
				b.show();
				return true;
			} else {
				return super.onJsAlert(view, url, message, result);
			}
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			MainActivity act = ref.get();
			if (act != null) {
				AlertDialog.Builder b = new AlertDialog.Builder(act);
				b.setTitle(R.string.app_name);
				b.setMessage(message);
				// As in onJsAlert, OK confirms, Cancel cancels, and back cannot dismiss the
				// dialog.
				b.setCancelable(false);
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						result.confirm();
					}
				});
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						result.cancel();
					}
				});
				b.show();
				return true;
			} else {
				return super.onJsConfirm(view, url, message, result);
			}
		}
	}	
	@Override
	protected void onLoadingLayoutCreated(View loading) {
		super.onLoadingLayoutCreated(loading);
		loading.setBackgroundColor(Color.TRANSPARENT);
	}

	
}
