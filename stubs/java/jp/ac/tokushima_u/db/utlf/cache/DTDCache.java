// Working replacement for the maker's library: an entity resolver that fetches DTDs once and keeps them.
package jp.ac.tokushima_u.db.utlf.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDCache implements EntityResolver {
  private final SSLSocketFactory factory;
  private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

  public DTDCache(SSLSocketFactory factory) { this.factory = factory; }

  /** http(s) system ids are fetched once (https through the given factory) and then served from memory; others are left to the parser. */
  @Override public InputSource resolveEntity(String publicId, String systemId) throws IOException {
    if (systemId == null || !(systemId.startsWith("https:") || systemId.startsWith("http:"))) return null;
    byte[] dtd = cache.get(systemId);
    if (dtd == null) {
      URLConnection con = new URL(systemId).openConnection();
      if (con instanceof HttpsURLConnection && factory != null) ((HttpsURLConnection) con).setSSLSocketFactory(factory);
      con.setConnectTimeout(30000);
      con.setReadTimeout(60000);
      try (InputStream in = con.getInputStream()) { dtd = in.readAllBytes(); }
      cache.put(systemId, dtd);
    }
    InputSource src = new InputSource(new ByteArrayInputStream(dtd));
    src.setPublicId(publicId);
    src.setSystemId(systemId);
    return src;
  }
}
