/*
 * Checks an HTTPS server's hostname against its TLS session by logging each call and handing the
 * decision to the platform's default verifier.
 */
package svs.meeting.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import svs.meeting.util.LogUtils;

public class MyHostNameVerifier implements HostnameVerifier{

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        LogUtils.i("verify");
        // Defer to the platform's standard hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
