// Working replacement for the maker's library (plain stand-in): the SSL client socket factory for
// RMI, set up from CA certificates, a PKCS#12 client key, its password file and CRL files.
package jp.ac.tokushima_u.db.rmi.impl;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;
import java.security.cert.*;
import java.util.*;
import javax.net.ssl.*;

public class RMSSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
  private static SSLSocketFactory factory;

  /**
   * Reads every given file (a missing or unreadable one throws): the CA certificates are the trust
   * anchors, the CRLs are checked against server chains, and the PKCS#12 key (password: first line
   * of passFile) is the client identity.
   */
  public static synchronized void initialize(File[] caCerts, File pkcs12, File passFile, File[] crls) throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null, null);
    int n = 0;
    for (File f : caCerts) {
      try (InputStream in = open(f)) { for (Certificate c : cf.generateCertificates(in)) trust.setCertificateEntry("ca" + n++, c); }
    }
    if (n == 0) throw new CertificateException("no CA certificate in " + Arrays.toString(caCerts));
    List<CRL> l_crl = new ArrayList<>();
    for (File f : crls) {
      try (InputStream in = open(f)) { l_crl.addAll(cf.generateCRLs(in)); }
    }
    List<String> lines = Files.readAllLines(readable(passFile).toPath(), StandardCharsets.UTF_8);
    char[] pass = (lines.isEmpty() ? "" : lines.get(0)).toCharArray();
    KeyStore key = KeyStore.getInstance("PKCS12");
    try (InputStream in = open(pkcs12)) { key.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(key, pass);
    PKIXBuilderParameters pp = new PKIXBuilderParameters(trust, new X509CertSelector());
    pp.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(l_crl)));
    pp.setRevocationEnabled(!l_crl.isEmpty());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(new CertPathTrustManagerParameters(pp));
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    factory = ctx.getSocketFactory();
  }

  private static InputStream open(File f) throws IOException { return new BufferedInputStream(new FileInputStream(readable(f))); }
  private static File readable(File f) throws IOException {
    if (f == null || !f.isFile() || !f.canRead()) throw new FileNotFoundException("RMSSLClientSocketFactory: cannot read " + f);
    return f;
  }

  public Socket createSocket(String host, int port) throws IOException {
    SSLSocketFactory f = factory;
    if (f == null) throw new IOException("RMSSLClientSocketFactory is not initialized");
    return f.createSocket(host, port);
  }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }
  public int hashCode() { return getClass().hashCode(); }
}
