/*
 * Builds an SSL configuration that pairs one certificate with a socket factory built around it,
 * and turns certificates from app assets or WebView certificate objects into Java certificate
 * objects. defaultSelfSignedSSLSettings reads an X.509 certificate from the assets and stores it.
 * It then passes that stored certificate and the alias to SelfSignedSSLSocketFactory.newInstance.
 * The certificate must be set first because it is read back through the getter. Both conversion
 * methods return null instead of throwing when parsing fails.
 */
package ait.com.webapplib.network;

import android.content.Context;
import android.net.http.SslCertificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLSettings {
	SSLSocketFactory sslSocketFactory;
	Certificate sslCertificate;

	/**
	 *
	 * @param c
	 * 		The application context
	 * @param certFilePath
	 * 		The self signed cert file name with path inside the assets folder
	 * @param alias
	 * 		The alias passed to the socket factory for the certificate
	 * @return
	 * 		The SSL Setting
	 */
	public static SSLSettings defaultSelfSignedSSLSettings(Context c,
			String certFilePath, String alias) {
		SSLSettings ret = new SSLSettings();
		// If the asset cannot be read or parsed, the certificate is null, and that null is passed
		// on to the factory.
		ret.setSslCertificate(getCertificateFromAsset(c, certFilePath));
		ret.setSslSocketFactory(SelfSignedSSLSocketFactory.newInstance(
				ret.getSslCertificate(), alias));
		return ret;
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public Certificate getSslCertificate() {
		return sslCertificate;
	}

	public void setSslCertificate(Certificate sslCertificate) {
		this.sslCertificate = sslCertificate;
	}

	public static Certificate getCertificateFromAsset(Context c,
			String certFilePath) {
		Certificate ret = null;
		InputStream caInput = null;
		try {
			// Any failure, from a missing asset to an unparsable file, is printed and leaves ret
			// null.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			caInput = c.getResources().getAssets().open(certFilePath);
			BufferedInputStream bis = new BufferedInputStream(caInput);
			ret = cf.generateCertificate(bis);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The asset stream is closed whether or not parsing succeeded. The buffered wrapper
			// holds no other resource, so closing the underlying stream is enough.
			if(caInput != null){
				try {
					caInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}


	public static X509Certificate getCertificateFromSslCertificate( SslCertificate c ){
		X509Certificate ret = null;
		// The saved-state bundle carries the encoded certificate under this key. When it is
		// absent, the method returns null.
		byte[] bytes = SslCertificate.saveState(c).getByteArray("x509-certificate");
		if (bytes == null) {
			ret = null;
		} else {
			ByteArrayInputStream bis = null;
			try {
				bis = new ByteArrayInputStream(bytes);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The cast relies on the X.509 factory producing an X509Certificate. A parse error
				// is caught and yields null.
				ret = (X509Certificate) cf.generateCertificate(bis);
			} catch (CertificateException e) {
				ret = null;
			}finally {
				if(bis != null){
					try {
						bis.close();
					} catch (IOException e) {
						;
					}
				}
			}

		}
		return ret;
	}
}
