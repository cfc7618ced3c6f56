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
 * through SelfSignedSSLTrustManager. It keeps to the API that Android's own older copy of
 * SSLSocketFactory shares with HttpClient's: the KeyStore constructor and
 * createSocket(socket, host, port, autoClose), which shakes hands and checks the host name.
 */
public class SelfSignedSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext mContext;

	private SelfSignedSSLSocketFactory(KeyStore store, SSLContext context) throws GeneralSecurityException {
		super(store);
		mContext = context;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket s = (SSLSocket) mContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		s.startHandshake();
		getHostnameVerifier().verify(host, s);
		return s;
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
