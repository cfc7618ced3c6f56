package ait.com.webapplib.network;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server chain when some certificate in it equals one of mCerts, or is signed by one.
 * Every chain entry up to and including that certificate must also be within its validity period.
 */
public class SelfSignedSSLTrustManager implements X509TrustManager {
    Certificate[] mCerts;

    public SelfSignedSSLTrustManager(Certificate... certs) {
        this.mCerts = certs;
    }

    public void checkClientTrusted(X509Certificate[] cert, String authType)
            throws CertificateException {
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
        if (certs == null || certs.length == 0) {
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }

        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("null or zero-length authentication type");
        }

        boolean trusted = false;
        boolean notExpired = true;
        Certificate acceptedCert = null;
        // go over the certificates in the chain (probably only one) and check them
        outer:
        for (int i = 0; i < certs.length; i++) {
            X509Certificate c = certs[i];
            // A link that fails to verify ends the search. Certificates past that link are never
            // compared with mCerts.
            if (i > 0) {
                // each further certificate in the chain must have signed the one before it
                try {
                    certs[i - 1].verify(c.getPublicKey());
                } catch (Exception e0) {
                    break;
                }
            }
            // check whether the certificate chain contains a certificate that matches
            // one of the CAs that we trust

            for (Certificate mc : mCerts) {
                if (c.equals(mc)) {
                    trusted = true;
                } else {
                    // When nothing matches, trusted reflects only the last certificate in mCerts
                    // that was tried, because each attempt resets it.
                    trusted = false;
                    try {
                        // or that we can verify it using one of the trusted CAs in our list
                        // (this will throw an exception if the signature is not valid)
                        c.verify(mc.getPublicKey());
                        trusted = true;
                    } catch (Exception e1) {
                        ;
                    }
                }

                if (trusted) {
                    try {
                        // make sure the trusted certificate and those it issued are currently within their validity period
                        for (int j = 0; j <= i; j++) {
                            certs[j].checkValidity();
                        }
                        notExpired = true;
                        acceptedCert = c;
                        break outer;
                    } catch (Exception e2) {
                        notExpired = false;
                    }
                }
            }
        }

        // An untrusted chain is reported before an expired one. notExpired is cleared only after a
        // match whose validity check failed.
        if (!trusted) {
            throw new CertificateException("Certificate not trusted", new RuntimeException(
                    "Certificate not trusted"));
        }

        if (!notExpired) {
            throw new CertificateException("Certificate not trusted. It has expired",
                    new RuntimeException("Certificate not trusted. It has expired"));
        }
        Log.d("SelfSignedSSL", "accepted cert = " + acceptedCert);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
