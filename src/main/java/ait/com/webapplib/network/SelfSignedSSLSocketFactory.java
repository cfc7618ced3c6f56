package ait.com.webapplib.network;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An HttpClient SSL socket factory that trusts the pinned certificate, and the ones it signed,
 * through SelfSignedSSLTrustManager. Its sockets come from its own SSL context, since Android's
 * SSLSocketFactory takes only key stores, whose trust is the platform's.
 */
public class SelfSignedSSLSocketFactory extends SSLSocketFactory {

	private final javax.net.ssl.SSLSocketFactory mSockets;

	private SelfSignedSSLSocketFactory(KeyStore store, SSLContext context) throws GeneralSecurityException {
		super(store);
		mSockets = context.getSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSockets.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ssl = (SSLSocket) mSockets.createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, ssl);
		return ssl;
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
			return new SelfSignedSSLSocketFactory(store, context);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
