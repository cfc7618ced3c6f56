package ait.com.webapplib;

import ait.com.webapplib.common.Utils;
import ait.com.webapplib.gcm.GCMBaseMessage;
import ait.com.webapplib.gcm.GCMService;
import ait.com.webapplib.iab.IABHandler;
import ait.com.webapplib.multithreadinghelpers.UIComponent;
import ait.com.webapplib.network.DataLoader;
import ait.com.webapplib.network.NetworkSettings;
import ait.com.webapplib.network.SSLSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * BaseActivity class
 * 
 * a base web view activity
 */
public abstract class BaseActivity extends Activity implements UIComponent,
		DataLoader.DataLoaderListener {

	public static boolean DEBUG = false;

	public static final String EXTRA_URL = "url";

	public static final int LAYOUT_DEFAULT = -1;

	public static final String ACTION_RECEIVE_PUSH = "ait.com.webapplib.actions.BaseActivity.MESSAGE";

	private ViewGroup headerBar;

	private ViewGroup footerBar;

	private ViewGroup error;

	private ViewGroup loading;

	private WebView webView;

	private HashMap<String, DataLoader> mLoaders;

	private PushReceiver mPushReceiver;

	volatile boolean mDestroyed = false;

	volatile boolean mPaused = false;

	String mStartupUrl;

	/**
	 * Host of the first page the app loads itself. HTTP auth credentials go only to it.
	 */
	String mHomeHost;

	BaseHandler mBaseHandler;

	IABHandler mIAB;

	volatile int backTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The super call is required because every setContentView overload here throws. Content
		// comes only through the define* hooks.
		super.setContentView(R.layout.activity_base);

		mIAB = defineIABHandler();
		if (mIAB != null && restorePurchasesAtStartup()) {
			mIAB.restoreUnfinishedPurchases();
		}

		mStartupUrl = getIntent().getStringExtra(EXTRA_URL);

		webView = (WebView) findViewById(R.id.webView);

		loading = (ViewGroup) findViewById(R.id.loading);
		int defLoading = defineLoadingLayout();
		// A positive id is inflated. For 0 or LAYOUT_DEFAULT (-1), defineLoadingLayout(View) is
		// asked first. If it returns null, 0 disables and hides the view, while -1 keeps the
		// built-in layout from activity_base.
		if (defLoading <= 0) {

			View def = defineLoadingLayout(loading);
			if (def == null) {
				if (defLoading == 0) {
					loading.setEnabled(false);
					loading.setVisibility(View.GONE);
				}
			} else {
				loading.removeAllViews();
				loading.addView(def);
				onLoadingLayoutCreated(def);
			}

		} else {
			loading.setEnabled(true);
			loading.removeAllViews();
			View def = LayoutInflater.from(this).inflate(defLoading, loading,
					false);
			loading.addView(def);
			onLoadingLayoutCreated(def);
		}

		error = (ViewGroup) findViewById(R.id.error);
		int defError = defineErrorLayout();
		// Same rules as the loading layout. With -1 and no custom view, the built-in retry button
		// reloads the WebView's current URL.
		if (defError <= 0) {
			View def = defineErrorLayout(error);
			if (def == null) {

				if (defError == 0) {
					error.setEnabled(false);
					error.setVisibility(View.GONE);
				} else {
					// the built-in error layout reloads the current page on retry
					View retryBtn = error.findViewById(R.id.retryButton);
					retryBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							webView.loadUrl(webView.getUrl());
						}
					});
				}

			} else {
				error.removeAllViews();
				error.addView(def);
				onErrorLayoutCreated(def);
			}

		} else {
			error.setEnabled(true);
			error.removeAllViews();
			View def = LayoutInflater.from(this).inflate(defError, error,
					false);
			error.addView(def);
			onErrorLayoutCreated(def);
		}

		headerBar = (ViewGroup) findViewById(R.id.header);
		// defineHeaderBar() is called again to inflate, so an override must return the same id
		// each time. A non-positive id falls back to the View variant, and null hides the bar.
		if (defineHeaderBar() > 0) {
			View defHead = LayoutInflater.from(this).inflate(
					defineHeaderBar(), headerBar, false);
			headerBar.addView(defHead);
			onHeaderBarCreated(defHead);

		} else {
			View defHead = defineHeaderBar(headerBar);
			if (defHead != null) {
				headerBar.addView(defHead);
				onHeaderBarCreated(defHead);

			} else {
				headerBar.setVisibility(View.GONE);
			}
		}

		footerBar = (ViewGroup) findViewById(R.id.footer);
		if (defineFooterBar() > 0) {
			View defFooter = LayoutInflater.from(this).inflate(
					defineFooterBar(), footerBar, false);
			footerBar.addView(defFooter);
			onFooterBarCreated(defFooter);

		} else {
			View defFooter = defineFooterBar(footerBar);
			if (defFooter != null) {
				footerBar.addView(defFooter);
				onFooterBarCreated(defFooter);

			} else {
				footerBar.setVisibility(View.GONE);
			}
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setLoadWithOverviewMode(true);

		// This runs after the defaults above, so values set by subclasses, such as enabling
		// JavaScript, take effect.
		defineWebViewSettings(settings);

		webView.setWebViewClient(new BaseWebViewClient(this));

		/*
		 * register push
		 */
		GCMService.registerGCM(getApplicationContext());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent loads its URL at once and clears mStartupUrl, so the following onResume
		// does not load it again. A missing extra also drops any pending startup URL.
		mStartupUrl = intent.getStringExtra(EXTRA_URL);
		if (mStartupUrl != null) {
			webView.stopLoading();

			loadUrl(mStartupUrl);
			mStartupUrl = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mIAB != null) {
			if (!mIAB.handleActivityResult(data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected boolean restorePurchasesAtStartup() {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		mDestroyed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared under the activity's lock, and notifyAll wakes any thread waiting on
		// this monitor. The loaders paused in onPause deliver again.
		synchronized (this) {
			mPaused = false;
			notifyAll();
			if (mLoaders != null) {
				for (DataLoader loader : mLoaders.values()) {
					loader.resume();
				}
			}
		}

		// The receiver lives only from onResume to onPause, so push popups appear only in the
		// foreground. It takes broadcasts only from holders of the app's signature permission.
		mPushReceiver = new PushReceiver();
		registerReceiver(mPushReceiver, new IntentFilter(ACTION_RECEIVE_PUSH),
				getPackageName() + ".permission.C2D_MESSAGE", null);

		// The startup URL is loaded on the first resume and then cleared, so later resumes keep
		// the current page.
		if (mStartupUrl != null) {
			webView.stopLoading();

			loadUrl(mStartupUrl);
			mStartupUrl = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mPaused = true;

		if (mPushReceiver != null) {
			try {
				// The platform throws IllegalArgumentException for a receiver that is not
				// registered.
				unregisterReceiver(mPushReceiver);
			} catch (IllegalArgumentException e) {
			} // ignored
		}

		synchronized (this) {
			if (mLoaders != null) {
				for (DataLoader loader : mLoaders.values()) {
					loader.pause();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		synchronized (this) {
			// The flag is set under the same lock with notifyAll, so waiting threads wake and can
			// see the activity is gone.
			mDestroyed = true;

			notifyAll();
		}

		if (mLoaders != null) {
			for (DataLoader loader : mLoaders.values()) {
				loader.cancelLoading();
			}
			mLoaders.clear();
		}

		mLoaders = null;
	}

	@Override
	public boolean isComponentDestroyed() {
		return mDestroyed;
	}

	@Override
	public boolean isComponentPaused() {
		return mPaused;
	}

	protected View defineHeaderBar(ViewGroup parent) {
		return null;
	}

	protected int defineHeaderBar() {
		return 0;
	}

	protected void onHeaderBarCreated(View header) {

	}

	protected View defineFooterBar(ViewGroup parent) {
		return null;
	}

	protected int defineFooterBar() {
		return 0;
	}

	protected void onFooterBarCreated(View footer) {

	}

	protected long definePageTimeout() {
		return 15000;
	}

	protected int defineErrorLayout() {
		return LAYOUT_DEFAULT;
	}

	protected View defineErrorLayout(View parent) {
		return null;
	}

	protected void onErrorLayoutCreated(View error) {

	}

	protected int defineLoadingLayout() {
		return LAYOUT_DEFAULT;
	}

	protected View defineLoadingLayout(View parent) {
		return null;
	}

	protected void onLoadingLayoutCreated(View loading) {

	}

	protected void defineWebViewSettings(WebSettings settings) {

	}

	protected void onPageStarted(String url) {
		if (mBaseHandler == null) {
			mBaseHandler = new BaseHandler(this);
		}

		// Each page start replaces any pending timeout. If neither finish nor error arrives within
		// definePageTimeout() ms (15000 by default), onPageTimeOut shows the error layout.
		mBaseHandler.schedulePageTimeout(url);

		if (loading.isEnabled()) {
			loading.setVisibility(View.VISIBLE);
		}
		error.setVisibility(View.GONE);
	}

	protected void onPageFinished(String url) {
		loading.setVisibility(View.GONE);

		if (mBaseHandler != null) {
			mBaseHandler.cancelPageTimeout();
		}
	}

	protected void onPageError(String url, int errorCode, String errorDescription) {
		loading.setVisibility(View.GONE);
		if (error.isEnabled()) {
			error.setVisibility(View.VISIBLE);
		}

		if (mBaseHandler != null) {
			mBaseHandler.cancelPageTimeout();
		}
	}

	/**
	 * The WebView load is not stopped here.
	 */
	protected void onPageTimeOut(String url) {
		loading.setVisibility(View.GONE);

		if (error.isEnabled()) {
			error.setVisibility(View.VISIBLE);
		}
	}

	protected boolean onInterceptPage(String url) {
		// When a pattern is set, any URL containing it opens via ACTION_VIEW. mailto: handling
		// runs only when the pattern is null. Returning true keeps the WebView from loading the
		// URL, even when starting the activity fails.
		String externalPrefix = defineExternalLinkPattern();
		if (externalPrefix != null) {
			if (url.contains(externalPrefix)) {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(url));
					startActivity(it);
					return true;

				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			}
			
		} else if (url.startsWith("mailto:")) {
			try {
				String address = url.replace("mailto:", "");
				
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
				startActivity(Intent.createChooser(intent, "Send Email"));
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}

		return false;
	}

	public void loadUrl(String url) {

		String fullUrl = url;
		/*
		 * append url with default params
		 */
		BaseApplication app = (BaseApplication) getApplicationContext();
		NetworkSettings settings = app.getNetworkSettings();
		if (settings != null) {
			String[] defParams = settings.getWebViewDefaultParams();
			if (defParams != null) {
				for (int i = 0, n = defParams.length; i < n; i += 2) {
					String key = defParams[i];
					String val = defParams[i + 1];
					// This tests the URL built so far, so only the first appended pair on a
					// query-less URL gets "?".
					if (fullUrl.indexOf('?') < 0) {
						fullUrl += "?" + key + "=" + val;
					} else {
						fullUrl += "&" + key + "=" + val;
					}
				}
			}
		}

		Log.d("BaseActivity", "loading URL: " + fullUrl);

		if (mHomeHost == null) {
			mHomeHost = Uri.parse(url).getHost();
		}

		webView.loadUrl(fullUrl);
	}

	public void clearWebView() {
		webView.clearView();
		webView.loadUrl("about:blank");
	}
	
	public void loadHtml(String html) {
		webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
	}

	protected WebView getWebView() {
		return webView;
	}

	protected String defineExternalLinkPattern() {
		return "external-url=1";
	}

	protected IABHandler defineIABHandler() {
		return null;
	}

	protected final void startBuyingItem(String itemId, boolean consumable) {
		if (mIAB != null) {
			mIAB.requestPurchase(itemId, consumable);
		}
	}

	protected final void startBuyingItem(String itemId) {
		startBuyingItem(itemId, true);
	}

	protected void consumeItem(String itemId) {
		if (mIAB != null) {
			mIAB.consume(itemId);
		}
	}

	protected final void startLoadingInventory() {
		if (mIAB != null) {
			mIAB.getInventory();
		}
	}

	/**
	 * Returns one cached loader per id, creating it on first use. Returns null while finishing or
	 * after onDestroy, so callers must check. Settings and listener are reassigned on every call.
	 * The entry is removed in onCompleted, so a later call with the same id gets a new loader.
	 */
	protected synchronized DataLoader getDataLoader(String id) {
		if (id == null)
			throw new NullPointerException("DataLoader id must not be null!");

		DataLoader loader = null;
		if (!isFinishing() && !isComponentDestroyed()) {
			/*
			 * initialize the loaders map
			 */
			if (mLoaders == null)
				mLoaders = new HashMap<String, DataLoader>();

			loader = mLoaders.get(id);
			if (loader == null) {
				loader = new DataLoader(this);
				loader.setId(id);
				/*
				 * cache loader
				 */
				mLoaders.put(id, loader);
			}

			BaseApplication app = (BaseApplication) getApplication();
			loader.setNetworkSettings(app.getNetworkSettings());

			loader.setDataLoaderListener(this);
		}
		return loader;
	}

	@Override
	public final void onStart(DataLoader sender) {

	}

	@Override
	public final void onCompleted(DataLoader sender, boolean success,
			Object result) {
		// The subclass hook runs before the loader leaves the map.
		onDataLoaderCompleted(sender, success, result);

		if (mLoaders != null) {
			mLoaders.remove(sender.getId());
		}
	}

	protected void onDataLoaderCompleted(DataLoader loader, boolean success,
			Object result) {
	}

	public static void receivePushMessage(Context c, GCMBaseMessage msg) {

		Intent it = new Intent(ACTION_RECEIVE_PUSH);
		// setPackage limits delivery to this app's receivers, and the permission is the one that
		// the receiver asks of senders.
		it.setPackage(c.getPackageName());

		it.putExtra("msg", msg);

		c.sendBroadcast(it, c.getPackageName() + ".permission.C2D_MESSAGE");
	}

	/**
	 * Return null to show no popup.
	 */
	protected Dialog definePushMessagePopup(final GCMBaseMessage m) {

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(m.getTitle());
		b.setMessage(m.getMessage());
		b.setIcon(Utils.getAppIcon(this));
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadUrl(m.getLink());
			}
		});

		b.setNegativeButton(R.string.cancel, null);

		return b.create();
	}

	private class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_RECEIVE_PUSH)) {
				GCMBaseMessage m = intent.getParcelableExtra("msg");

				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The system notification is cancelled because the message is now shown in-app.
				nm.cancel(m.getNotificationId());

				Dialog popup = definePushMessagePopup(m);
				if (popup != null) {
					popup.show();
				}
			}

		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			// With no WebView history, the first press shows a toast and arms a 1500 ms timer. A
			// second press before MSG_DOUBLE_BACK resets backTimes leaves the activity.
			if (backTimes >= 1) {
				super.onBackPressed();
			} else {
				if (mBaseHandler == null) {
					mBaseHandler = new BaseHandler(this);
				}

				mBaseHandler.scheduleDoublBackTimeout();

				backTimes++;
				Toast.makeText(this, getString(R.string.confirm_quit),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public final void setContentView(int layoutResID) {
		// All three overloads throw because the content view is fixed to activity_base.
		throw new RuntimeException("This method is not supported!");
	}

	@Override
	public void setContentView(View view) {
		throw new RuntimeException("This method is not supported!");
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new RuntimeException("This method is not supported!");
	}

	/**
	 * Holds only a weak reference, so pending delayed messages do not keep the activity alive.
	 * Messages are dropped once it is finishing.
	 */
	static class BaseHandler extends Handler {

		final static int MSG_PAGE_TIMEOUT = 1;

		final static int MSG_DOUBLE_BACK = 2;

		WeakReference<BaseActivity> ref;

		boolean cancelled = false;

		public BaseHandler(BaseActivity a) {
			ref = new WeakReference<BaseActivity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity a = ref.get();
			if (a != null && !a.isFinishing()) {
				switch (msg.what) {
				case MSG_PAGE_TIMEOUT:
					String url = msg.obj.toString();
					a.onPageTimeOut(url);
					break;
				case MSG_DOUBLE_BACK:
					a.backTimes = 0;
					break;
				}

			}
		}

		public void schedulePageTimeout(String url) {
			cancelPageTimeout();

			BaseActivity a = ref.get();
			if (a != null && !a.isFinishing()) {
				cancelled = false;
				Message m = Message.obtain();
				// handleMessage calls toString on obj, so null is stored as "".
				m.obj = (url == null ? "" : url);
				m.what = MSG_PAGE_TIMEOUT;
				sendMessageDelayed(m, a.definePageTimeout());
			}
		}

		public void cancelPageTimeout() {
			cancelled = true;
			removeMessages(MSG_PAGE_TIMEOUT);
		}

		public void scheduleDoublBackTimeout() {
			removeMessages(MSG_DOUBLE_BACK);
			sendEmptyMessageDelayed(MSG_DOUBLE_BACK, 1500);
		}

	}

	protected static class BaseWebViewClient extends WebViewClient {

		Certificate cert;

		WeakReference<BaseActivity> ref;

		public BaseWebViewClient(BaseActivity act) {
			ref = new WeakReference<BaseActivity>(act);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BaseActivity a = ref.get();
			if (a != null && !a.isFinishing()) {
				return a.onInterceptPage(url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			BaseActivity a = ref.get();
			if (a != null) {
				// Made visible again on each page start because onReceivedError hides it.
				view.setVisibility(WebView.VISIBLE);

				a.onPageStarted(url);

			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			BaseActivity a = ref.get();
			if (a != null) {
				a.onPageFinished(url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			BaseActivity a = ref.get();
			if (a != null) {
				view.setVisibility(WebView.INVISIBLE);

				a.onPageError(failingUrl, errorCode, description);

			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {

			BaseActivity a = ref.get();
			if (a != null) {
				BaseApplication app = (BaseApplication) a.getApplication();
				NetworkSettings settings = app.getNetworkSettings();
				if (settings != null && host.equals(a.mHomeHost)) {
					// When settings exist, an auth request from the app's own host is answered
					// with the configured basic credentials. Otherwise the error layout is shown.
					handler.proceed(settings.getBasicAuthenUsername(),
							settings.getBasicAuthenPassword());

				} else {
					a.onPageError(view.getUrl(), WebViewClient.ERROR_UNKNOWN,
							"Authenticating problem");
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			BaseActivity a = ref.get();
			if (a != null) {

				BaseApplication app = (BaseApplication) a.getApplication();
				NetworkSettings settings = app.getNetworkSettings();
				if (settings != null) {
					SSLSettings ssl = settings.getSslSettings();
					if (ssl != null) {
						// The configured certificate is read once and cached on this client for
						// later SSL errors.
						if (cert == null) {
							cert = ssl.getSslCertificate();
						}
						
						/*
						 * verify the certificate
						 */
						// A pinned certificate's only error is that no known authority signed it.
						if (cert != null && error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
							X509Certificate c = SSLSettings
									.getCertificateFromSslCertificate(error
											.getCertificate());
							boolean trusted = false;
							// The server certificate counts as trusted when it equals the
							// configured certificate or, failing that, when its signature verifies
							// against that certificate's public key. Either way it must still pass
							// the host and validity-date checks below before the load may proceed.
							if (c.equals(cert)) {
								trusted = true;
							} else {
								// accept certificates signed by the configured certificate
								try {
									c.verify(cert.getPublicKey());
									trusted = true;
								} catch (Exception e) {
								}
							}

							// The certificate must also be issued for the host of the page.
							if (trusted) {
								try {
									SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(
											Uri.parse(error.getUrl()).getHost(), c);
								} catch (Exception e) {
									trusted = false;
								}
							}
							
							/*
							 * check validity
							 */
							if (trusted) {
								boolean notExpired = false;
								try {
									c.checkValidity();
									notExpired = true;
								} catch (Exception e) {
								}

								if (notExpired) {
									handler.proceed();
									return;
								}
							}
						}
					}
				}

				// Every path that does not proceed ends here: the error layout is shown with code
				// -2, then the default WebViewClient behaviour cancels the request.
				a.onPageError(
						view.getUrl(),
						-2,
						"SSL base_default_error: This server is untrusted!");
			}
			super.onReceivedSslError(view, handler, error);
		}

	}
}
