/*
 * An X509 trust manager that logs each call and forwards certificate checks to the platform's
 * default trust manager, looked up once per instance when the field initializer runs. If no
 * default can be found, both check methods reject every chain and the issuer list comes back
 * empty.
 */
package svs.meeting.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import svs.meeting.util.LogUtils;

public class MyTrustManager implements X509TrustManager {

    // Platform trust manager backed by the system key store
    private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

    /**
     * Initialising the factory with a null key store makes it use the system CA store. The first
     * X509 manager it offers is returned; null comes back if there is none, or if the factory
     * throws, after the stack trace is printed.
     */
    private static X509TrustManager findDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        LogUtils.i("checkClientTrusted");
        // Throwing here keeps a missing default from passing the chain, because a check method
        // that returns normally means the certificates are accepted.
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultTrustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        LogUtils.i("checkServerTrusted");
        if (defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        defaultTrustManager.checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        LogUtils.i("getAcceptedIssuers");
        if (defaultTrustManager == null) {
            return new X509Certificate[0];
        }
        return defaultTrustManager.getAcceptedIssuers();
    }
}
