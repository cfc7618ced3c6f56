package ait.com.webapplib.network;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An HttpClient SSL socket factory that trusts the pinned certificate, and the ones it signed,
 * through SelfSignedSSLTrustManager.
 */
public class SelfSignedSSLSocketFactory extends SSLSocketFactory {

	private SelfSignedSSLSocketFactory(SSLContext context) {
		super(context);
	}

	/**
	 * Null when the certificate is missing or the SSL context cannot be made.
	 */
	public static SelfSignedSSLSocketFactory newInstance(Certificate cert, String alias) {
		if (cert == null) {
			return null;
		}
		try {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			store.setCertificateEntry(alias, cert);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[]{new SelfSignedSSLTrustManager(store.getCertificate(alias))},
					new SecureRandom());
			return new SelfSignedSSLSocketFactory(context);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
