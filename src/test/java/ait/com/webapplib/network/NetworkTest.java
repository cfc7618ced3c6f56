/*
 * Runs BaseApplication's post, DataLoader and certificate pinning against a local server from the
 * JDK's com.sun.net.httpserver, started for each test by serve. Its handler records every
 * request's headers and body, can be held on a latch so a test can time answers against lifecycle
 * changes, and replies with the current answer, gzipped when the client accepts gzip. Loader
 * results come through TestActivity, and the response cache is seen as the files in the activity's
 * private cache directory. Certificates come from a PKCS12 resource, and serveHttps presents one
 * alias at a time as the server's identity.
 */
package ait.com.webapplib.network;

import static ait.com.webapplib.TestActivity.settle;
import static ait.com.webapplib.TestActivity.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ait.com.webapplib.BaseApplication;
import ait.com.webapplib.TestActivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** BaseApplication.post, DataLoader through BaseActivity, SSL pinning. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * Password of certs.p12 and of every key in it; serveHttps uses it again for its one-entry
	 * store.
	 */
	static final char[] PW = "changeit".toCharArray();

	static class Item {
		String name;
		int n;

		Item(String name, int n) {
			this.name = name;
			this.n = n;
		}
	}

	/** What the test server took: each request's headers and body. */
	final List<Headers> headers = new Vector<Headers>();
	final List<String> bodies = new Vector<String>();
	/**
	 * The default answer parses into an Item with name a and n 1, which the loader tests check.
	 */
	volatile String answer = "{\"name\":\"a\",\"n\":1}";
	/** The server answers once this is open. */
	volatile CountDownLatch gate = new CountDownLatch(0);
	HttpServer server;
	/**
	 * Robolectric's application from the manifest; post and the loaders take the network settings
	 * that tests set on it.
	 */
	BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

	/** Starts the server on 127.0.0.1 (http unless given an https one), answering gzip when asked. */
	String serve(HttpServer s) throws IOException {
		// Stopping any earlier server first lets a test serve several times, as the HTTPS test
		// does three times.
		stopServer();
		// Port 0 lets the system pick a free port, which the returned URL reads back.
		server = s == null ? HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0) : s;
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				headers.add(ex.getRequestHeaders());
				// The body is recorded before the gate wait, so a test can see a request arrive
				// while its answer is still held.
				bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				try {
					// The wait is bounded: if a test never opens the gate, the answer still goes
					// out after five seconds.
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				byte[] out = answer.getBytes(StandardCharsets.UTF_8);
				String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
				// contains rather than equals, since Accept-Encoding may list several codings.
				if (enc != null && enc.contains("gzip")) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(b);
					gz.write(out);
					gz.close();
					out = b.toByteArray();
					ex.getResponseHeaders().set("Content-Encoding", "gzip");
				}
				// The length sent is the one after compression, so it is set only once out is
				// final.
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		return (s == null ? "http" : "https") + "://localhost:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() {
		// Opening the gate first frees any handler still waiting on it before the server is
		// stopped.
		gate.countDown();
		if (server != null) server.stop(0);
	}

	@Test
	public void applicationPostsFormAndJsonWithItsSettings() throws Exception {
		String url = serve(null);
		NetworkSettings s = app.getNetworkSettings();
		// The defaults are expected at the front of every body, ahead of the call's own pairs.
		s.setAPIDefaultParams("os", "android", "k", "def");
		s.setBasicAuthenUsername("u");
		s.setBasicAuthenPassword("p");
		s.setEnableGZIP(true);
		s.setCookieStore(new BasicCookieStore());
		BasicClientCookie cookie = new BasicClientCookie("sid", "42");
		cookie.setDomain("localhost");
		s.getCookieStore().addCookie(cookie);

		// With only string values the body is expected as form fields; the later calls, with an
		// array, an object, a null or a list, expect JSON.
		assertEquals(answer, app.post(url, "x", "1"));
		assertEquals("os=android&k=def&x=1", bodies.get(0));
		// The Basic header is built from the username and password set above.
		assertEquals("Basic dTpw", headers.get(0).getFirst("Authorization"));
		assertEquals("sid=42", headers.get(0).getFirst("Cookie"));
		assertTrue(headers.get(0).getFirst("Accept-Encoding").contains("gzip"));

		// The call's own k replaces the default value but keeps the default's place in the JSON,
		// as the expected body shows.
		app.post(url, "k", "mine", "ids", new int[]{1, 2}, "item", new Item("b", 2));
		assertEquals("{\"os\":\"android\",\"k\":\"mine\",\"ids\":[1,2],\"item\":{\"name\":\"b\",\"n\":2}}",
				bodies.get(1));
		assertTrue(headers.get(1).getFirst("Content-Type").startsWith("application/json"));

		// A null value stays in the JSON as null, and k falls back to its default because this
		// call does not give it.
		app.post(url, "none", null, "list", Arrays.asList(1, 2));
		assertEquals("{\"os\":\"android\",\"k\":\"def\",\"none\":null,\"list\":[1,2]}", bodies.get(2));
	}

	@Test
	public void loaderPostsParsesAndServesItsCache() throws Exception {
		String url = serve(null);
		// Only os is a default now, and it leads the loader's body as well.
		app.getNetworkSettings().setAPIDefaultParams("os", "android");
		final TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		final DataLoader loader = act.loader("items");
		// The form without a boolean is expected to post form fields and to use the cache, as the
		// second load shows.
		loader.startLoadData(Item.class, url, "x", "1");
		waitFor(act.results, 1);
		assertEquals("a", ((Item) act.results.get(0)).name);
		assertEquals("os=android&x=1", bodies.get(0));
		// The answer is cached only after it is delivered, so the test waits for the file before
		// loading again.
		waitForCacheFiles(act, 1);
		// Each call for the same id gives a new DataLoader.
		assertNotSame(loader, act.loader("items"));

		// Same id, URL and params: the answer comes from the cache, and the server sees no second
		// request.
		act.loader("items").startLoadData(Item.class, url, "x", "1");
		waitFor(act.results, 2);
		assertEquals(1, ((Item) act.results.get(1)).n);
		assertEquals(1, bodies.size());
	}

	@Test
	public void loaderPostsJsonAndFailsOnAnUnparsableCachedAnswer() throws Exception {
		String url = serve(null);
		TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The boolean after the URL decides whether the cache is used (false here, true below);
		// with a null and a list the body is JSON, and no defaults are set in this test.
		act.loader("a").startLoadData(Item.class, url, false, "none", null, "list", Arrays.asList(1, 2));
		waitFor(act.results, 1);
		assertEquals("{\"none\":null,\"list\":[1,2]}", bodies.get(0));
		assertEquals("a", ((Item) act.results.get(0)).name);

		// The entry is stored with the same URL and params, "x" and the int 1, that the next load
		// uses, so the load finds it.
		new ResponseCache(act.getDir("cache", Context.MODE_PRIVATE)).cacheResponse(url, "oops", "x", 1);
		act.loader("a").startLoadData(Item.class, url, true, "x", 1);
		waitFor(act.results, 2);
		assertEquals("failed", act.results.get(1));
		// The unparsable cached answer is deleted, which leaves the cache directory empty.
		assertEquals(0, act.getDir("cache", Context.MODE_PRIVATE).list().length);
	}

	@Test
	public void newLoadDropsTheResultOfTheOneBefore() throws Exception {
		String url = serve(null);
		TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		// A closed gate holds both answers, so the second load starts before the first has a
		// result.
		gate = new CountDownLatch(1);
		act.loader("a").startLoadData(Item.class, url, false, "x", "1");
		waitFor(bodies, 1);
		act.loader("a").startLoadData(Item.class, url, false, "x", "2");
		waitFor(bodies, 2);
		gate.countDown();
		waitFor(act.results, 1);
		settle();
		// Only one result arrives: starting the second load drops the first one's result.
		assertEquals(1, act.results.size());
	}

	@Test
	public void cacheOlderThanItsAgeIsUsedOnlyOffline() throws Exception {
		String url = serve(null);
		TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		// A maximum age of 60000 ms, with the params given as an array; this first load fetches
		// and caches.
		act.loader("a").startLoadData(Item.class, url, true, 60000L, new String[]{"x", "1"});
		waitForCacheFiles(act, 1);
		// Backdates the file by 60L * 24 * 3600 * 1000 = 5,184,000,000 ms (sixty days), far past
		// its 60 s age; the long literal keeps the product from overflowing int.
		act.getDir("cache", Context.MODE_PRIVATE).listFiles()[0]
				.setLastModified(System.currentTimeMillis() - 60L * 24 * 3600 * 1000);

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the stale entry is still served, and the server sees no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		act.loader("a").startLoadData(Item.class, url, true, 60000L, new String[]{"x", "1"});
		waitFor(act.results, 2);
		assertEquals(1, bodies.size());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the stale entry is fetched again from the server.
		act.loader("a").startLoadData(Item.class, url, true, 60000L, new String[]{"x", "1"});
		waitFor(act.results, 3);
		assertEquals(2, bodies.size());
		// The offline result was a parsed Item, not a failure.
		assertTrue(act.results.get(1) instanceof Item);
	}

	@Test
	public void unparsableAnswerFailsAndIsDroppedFromTheCache() throws Exception {
		String url = serve(null);
		answer = "oops";
		TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		new ResponseCache(act.getDir("cache", Context.MODE_PRIVATE)).cacheResponse(url, answer, "x", "1");
		// The cached unparsable answer is found first: the load fails without asking the server,
		// and the entry is removed.
		act.loader("a").startLoadData(Item.class, url, "x", "1");
		waitFor(act.results, 1);
		assertEquals(0, bodies.size());
		assertEquals(0, act.getDir("cache", Context.MODE_PRIVATE).list().length);

		// With the cache off, the server's own unparsable answer fails as well.
		act.loader("a").startLoadData(Item.class, url, false, "x", "1");
		waitFor(act.results, 2);
		assertEquals(Arrays.asList("failed", "failed"), act.results);
	}

	@Test
	public void pausedLoaderHoldsItsResultAndDestroyedOneDropsIt() throws Exception {
		String url = serve(null);
		ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity act = c.get();
		gate = new CountDownLatch(1);
		act.loader("a").startLoadData(Item.class, url, false, "x", "1");
		waitFor(bodies, 1);
		c.pause();
		// The answer is released while the activity is paused, so the result must wait until
		// resume.
		gate.countDown();
		settle();
		assertEquals(0, act.results.size());
		c.resume();
		waitFor(act.results, 1);

		gate = new CountDownLatch(1);
		act.loader("b").startLoadData(Item.class, url, false, "x", "1");
		waitFor(bodies, 2);
		c.pause();
		gate.countDown();
		settle();
		// Destroying a paused activity drops its held result, so only the first load's result
		// remains.
		c.stop().destroy();
		settle();
		assertEquals(1, act.results.size());
	}

	@Test
	public void pinnedCertificateOrOneItSignedIsTrustedAndNoOther() throws Exception {
		// Trusts the certificate read from the app's assets file pinned.crt.
		app.getNetworkSettings().setSslSettings(
				SSLSettings.defaultSelfSignedSSLSettings(app, "pinned.crt", "pinned"));
		// The pinned certificate and one it signed are accepted. An unrelated one fails during the
		// handshake, before any request body is sent, so only two bodies are recorded.
		assertEquals(answer, app.post(serveHttps("pinned"), "x", "1"));
		assertEquals(answer, app.post(serveHttps("signed"), "x", "1"));
		try {
			app.post(serveHttps("other"), "x", "1");
			fail("an unrelated certificate was trusted");
		} catch (SSLException expected) {
		}
		assertEquals(2, bodies.size());
	}

	@Test
	public void trustManagerRefusesAnExpiredChain() throws Exception {
		KeyStore ks = certs();
		try {
			// The expired certificate is signed by the pinned one, so only its dates can reject
			// it, and the message must say so.
			new SelfSignedSSLTrustManager(ks.getCertificate("pinned")).checkServerTrusted(
					new X509Certificate[]{(X509Certificate) ks.getCertificate("expired")}, "ECDHE_ECDSA");
			fail("an expired certificate was trusted");
		} catch (CertificateException e) {
			assertTrue(e.getMessage().contains("expired"));
		}
	}

	/**
	 * certs.p12 (made with keytool): "pinned" (the same as assets/pinned.crt), "signed" (signed by
	 * pinned), "other" (unrelated) with their keys, and "expired" (signed by pinned, long past).
	 */
	KeyStore certs() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// certs.p12 is read from this class's package among the test resources.
		ks.load(getClass().getResourceAsStream("certs.p12"), PW);
		return ks;
	}

	String serveHttps(String alias) throws Exception {
		KeyStore all = certs();
		KeyStore one = KeyStore.getInstance("PKCS12");
		// load(null, null) sets up an empty keystore, which setKeyEntry needs first.
		one.load(null, null);
		// Only the chosen alias's key and chain go in, so the server can present no other
		// identity.
		one.setKeyEntry(alias, all.getKey(alias, PW), PW, all.getCertificateChain(alias));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(one, PW);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and randomness take the defaults; for a server presenting its
		// identity only the key managers matter.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(context));
		return serve(s);
	}

	/** The loader stores an answer after delivering it. */
	static void waitForCacheFiles(final TestActivity act, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts the entries the cache has written in its directory; the wait ends at
				// exactly n.
				return act.getDir("cache", Context.MODE_PRIVATE).list().length == n;
			}
		});
	}
}
