// Working replacement for the maker's library: an SSL socket factory trusting the given root certificates.
package jp.ac.tokushima_u.edb.extdb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ExtDBSSLHandler {
  private final SSLSocketFactory factory;

  /** rootCerts: PEM texts (each may hold several certificates); none given trusts the JDK's roots. */
  public ExtDBSSLHandler(List<String> rootCerts, KeyManager[] keyManagers) throws Exception {
    KeyStore ks = null;
    if (rootCerts != null && !rootCerts.isEmpty()) {
      ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      int n = 0;
      for (String pem : rootCerts) {
        for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
          ks.setCertificateEntry("root" + (n++), c);
        }
      }
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(keyManagers, tmf.getTrustManagers(), null);
    factory = ctx.getSocketFactory();
  }

  public SSLSocketFactory getSSLSocketFactory() { return factory; }
}
