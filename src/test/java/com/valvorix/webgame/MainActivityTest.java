/*
 * Drives MainActivity under Robolectric by calling the WebViewClient and WebChromeClient it
 * registered directly and by dispatching keys. Each test then checks which of the loading, error
 * and web views are visible, the URL the shadow WebView last loaded, and what the page was
 * answered. Every test but the first calls start() before anything else, because the other helpers
 * use the activity, web view and client it stores. The dialog, SSL and auth helpers append the
 * activity's replies to the shared answers list in call order. Time passes only by idling the
 * paused main looper, so delays are exact and no real time is spent.
 */
package com.valvorix.webgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ait.com.webapplib.BaseApplication;
import ait.com.webapplib.common.Utils;
import ait.com.webapplib.network.NetworkSettings;
import ait.com.webapplib.network.SSLSettings;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensTheGameFullScreen() {
		// setup() runs create, start and resume. Focus is then given and the looper idled, so any
		// work posted at that point has run before the window flags are read.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webView);

		assertEquals(Common.HOST, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The user agent must end with "@@" followed by the id that Utils.getUUID returns for this
		// activity.
		assertTrue(webView.getSettings().getUserAgentString().endsWith("@@" + Utils.getUUID(activity)));
		ViewGroup error = activity.findViewById(R.id.error);
		assertNotNull(error.findViewById(R.id.btnRetry));
		// Only the bits in the mask are compared, so every one of them must be set while any other
		// bits are ignored.
		assertEquals(0x1406, activity.getWindow().getDecorView().getSystemUiVisibility() & 0x1406);
	}

	/**
	 * A second URL on the same host, used where a load must differ from HOST, for example one that
	 * is never finished.
	 */
	static final String OTHER = Common.HOST + "other";

	/**
	 * These three fields are set by start() and stay null until it runs.
	 */
	MainActivity activity;
	WebView web;
	WebViewClient client;
	/** What the page got back: JS answers, auth credentials, SSL decisions. */
	final List<Object> answers = new ArrayList<Object>();

	/**
	 * Unlike the first test, this gives no window focus and does not idle. The client is the one
	 * the activity registered, so calling it stands for real WebView events.
	 */
	void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.findViewById(R.id.webView);
		client = shadowOf(web).getWebViewClient();
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
	 */
	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Presses the back key. */
	void back() {
		// Both halves of the press are dispatched, so the checks hold whether the activity acts on
		// the down or the up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void wait(int ms) {
		// Moves the looper clock forward by ms and runs every task that falls due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsPageStatesAndRetriesTheLastUrl() {
		start();
		client.onPageStarted(web, Common.HOST, null);
		assertTrue(shown(R.id.loading));
		client.onPageFinished(web, Common.HOST);
		assertFalse(shown(R.id.loading));

		client.onPageStarted(web, Common.HOST, null);
		// When a load fails, the error view replaces the loading view and the web view becomes
		// INVISIBLE rather than GONE.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", Common.HOST);
		assertTrue(shown(R.id.error));
		assertFalse(shown(R.id.loading));
		assertEquals(View.INVISIBLE, web.getVisibility());

		// Retry clears the view and loads about:blank at once. The last URL follows after a delay:
		// still blank at 200 ms, HOST by 250 ms, so the delay lies in (200, 250].
		activity.findViewById(R.id.btnRetry).performClick();
		assertTrue(shadowOf(web).wasClearViewCalled());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		wait(200);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		wait(50);
		assertEquals(Common.HOST, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void showsErrorWhenAPageStartsButDoesNotFinishIn15Seconds() {
		start();
		// A page that has finished cancels its timeout, so no error appears even 15000 ms later.
		client.onPageStarted(web, Common.HOST, null);
		client.onPageFinished(web, Common.HOST);
		wait(15000);
		assertFalse(shown(R.id.error));

		// OTHER never finishes, so the timeout fires: no error at 14900 ms, error at 15000 ms,
		// with the loading view hidden as well.
		client.onPageStarted(web, OTHER, null);
		wait(14900);
		assertFalse(shown(R.id.error));
		wait(100);
		assertTrue(shown(R.id.error));
		assertFalse(shown(R.id.loading));
	}

	@Test
	public void holdsBackAboutBlankAndTheFailedUrlUntilItIsLoadedAgain() {
		start();
		// Starting about:blank shows no loading view.
		client.onPageStarted(web, "about:blank", null);
		assertFalse(shown(R.id.loading));
		client.onPageStarted(web, OTHER, null);
		// This finish of about:blank arrives after OTHER has started, so it must not hide OTHER's
		// loading view.
		client.onPageFinished(web, "about:blank");
		assertTrue(shown(R.id.loading));

		// After an error on HOST, HOST is held back like about:blank: its start shows no loading
		// and its finish does not end another page's load.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", Common.HOST);
		client.onPageStarted(web, Common.HOST, null);
		assertFalse(shown(R.id.loading));
		client.onPageStarted(web, OTHER, null);
		client.onPageFinished(web, Common.HOST);
		assertTrue(shown(R.id.loading));

		// Loading HOST again through the activity lifts that hold, so its finish hides the loading
		// view once more.
		activity.loadUrl(Common.HOST);
		client.onPageFinished(web, Common.HOST);
		assertFalse(shown(R.id.loading));
	}

	/** Sends a JavaScript alert or confirm, then presses one button of the dialog it opens. */
	void jsDialog(boolean confirm, int button) {
		// The receiver records "OK" when the result completes. A cancel is read from the shadow
		// after the click, giving one entry per dialog.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
				answers.add("OK");
			}
		});
		if (confirm) {
			// The handler must return true, which tells the WebView that the client shows the
			// dialog itself.
			assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, Common.HOST, "Sure?", result));
		} else {
			assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, Common.HOST, "Hi", result));
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog is titled with the app's name and carries the page's text unchanged.
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertEquals(confirm ? "Sure?" : "Hi", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idling lets any handler the click posted run before the cancel is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's JsResult only records a cancel
		if (shadowOf(result).wasCancelled()) {
			answers.add("Cancel");
		}
	}

	@Test
	public void answersJavaScriptAlertAndConfirmFromNativeDialogs() {
		start();
		jsDialog(false, AlertDialog.BUTTON_POSITIVE);
		// On an alert, the negative button also counts as a cancel.
		jsDialog(false, AlertDialog.BUTTON_NEGATIVE);
		jsDialog(true, AlertDialog.BUTTON_POSITIVE);
		jsDialog(true, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.<Object>asList("OK", "Cancel", "OK", "Cancel"), answers);
	}

	@Test
	public void backGoesBackInTheWebViewThenAsksBeforeQuitting() {
		start();
		// With two history entries the web view can go back, so the first back press returns to
		// HOST.
		shadowOf(web).pushEntryToHistory(Common.HOST);
		shadowOf(web).pushEntryToHistory(OTHER);
		back();
		assertEquals(Common.HOST, web.getUrl());

		// On the first page, back shows the confirm_quit toast instead of finishing.
		back();
		assertEquals(activity.getString(R.string.confirm_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A second press 1400 ms later finishes. The next test shows that 1500 ms is too late, so
		// the window lies in (1400, 1500].
		wait(1400);
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backDoesNotReturnToTheBlankPageOfARetry() {
		start();
		shadowOf(web).pushEntryToHistory(Common.HOST);
		// The entry before the current page is the blank page a retry loads, so back does not go
		// back to it. It is treated as the first page and shows one quit toast.
		shadowOf(web).pushEntryToHistory("about:blank");
		shadowOf(web).pushEntryToHistory(Common.HOST);
		back();
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void backAfterMoreThanOneAndAHalfSecondsOnlyAsksAgain() {
		start();
		back();
		wait(1500);
		back();
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/**
	 * The test certificates, for game.example: pinned (self-signed), signed by it, signed by it but
	 * expired, unknown; then one the pin signed for elsewhere.example.
	 */
	X509Certificate[] pin() throws Exception {
		// The resource must hold at least five certificates, in the order given above.
		X509Certificate[] certs = CertificateFactory.getInstance("X.509")
				.generateCertificates(getClass().getResourceAsStream("/webview-certs.pem"))
				.toArray(new X509Certificate[5]);
		SSLSettings ssl = new SSLSettings();
		// Pins certs[0] in the application's network settings, replacing any SSL settings set
		// earlier. This needs the activity, so it runs after start().
		ssl.setSslCertificate(certs[0]);
		((BaseApplication) activity.getApplication()).getNetworkSettings().setSslSettings(ssl);
		return certs;
	}

	/** Sends an SSL error for the certificate, as a page load over HTTPS would. */
	void sslError(X509Certificate cert) {
		// SSL_UNTRUSTED is the error the pin can override; other errors are cancelled even for the
		// pinned certificate.
		sslError(cert, SslError.SSL_UNTRUSTED);
	}

	void sslError(X509Certificate cert, int primaryError) {
		// The handler records "proceed" or "cancel". The error always names HOST as its URL,
		// whatever certificate it carries.
		client.onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void proceed() {
				answers.add("proceed");
			}

			@Override
			public void cancel() {
				answers.add("cancel");
			}
		}, new SslError(primaryError, new SslCertificate(cert), Common.HOST));
	}

	/** Sends an HTTP auth request from the host, with credentials set. */
	void authRequest(String host) {
		// Credentials go into the application's settings before the request, so the client can
		// read them when it answers.
		NetworkSettings settings = ((BaseApplication) activity.getApplication()).getNetworkSettings();
		settings.setBasicAuthenUsername("user");
		settings.setBasicAuthenPassword("secret");
		// Only proceed is recorded, so a request that gets no credentials leaves answers
		// unchanged.
		client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answers.add(username + ":" + password);
			}
		}, host, "realm");
	}

	@Test
	public void answersHttpAuthAndProceedsForThePinnedCertificate() throws Exception {
		start();
		authRequest("game.example");

		// The pinned certificate itself proceeds, and the HTTP auth request answered just before
		// it received the configured credentials.
		sslError(pin()[0]);
		assertEquals(Arrays.<Object>asList("user:secret", "proceed"), answers);
		assertFalse(shown(R.id.error));
	}

	@Test
	public void sslProceedsForACertificateThePinSignedOnlyWhileValid() throws Exception {
		start();
		X509Certificate[] certs = pin();
		sslError(certs[1]);
		assertEquals(Arrays.<Object>asList("proceed"), answers);
		assertFalse(shown(R.id.error));
		// certs[2] is signed by the pin but expired, so it is cancelled and the error view shows.
		sslError(certs[2]);
		assertEquals(Arrays.<Object>asList("proceed", "cancel"), answers);
		assertTrue(shown(R.id.error));
	}

	@Test
	public void sslShowsErrorForAnUnknownCertificateAnotherHostOrAnotherError() throws Exception {
		start();
		X509Certificate[] certs = pin();
		// The certificates are an unknown one, one the pin signed for another host, and the pinned
		// one with a different primary error; each is cancelled.
		sslError(certs[3]);
		sslError(certs[4]);
		sslError(certs[0], SslError.SSL_INVALID);
		assertEquals(Arrays.<Object>asList("cancel", "cancel", "cancel"), answers);
		assertTrue(shown(R.id.error));
	}

	@Test
	public void httpAuthFromAnotherHostGetsNoCredentials() throws Exception {
		start();
		// A request from another host gets no credentials, and the error view is shown in their
		// place.
		authRequest("elsewhere.example");
		assertEquals(0, answers.size());
		assertTrue(shown(R.id.error));
	}
}
