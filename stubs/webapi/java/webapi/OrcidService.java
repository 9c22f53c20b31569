// Stand-in for the ORCID public API v3.0: person, personal-details, biography and external-identifiers from the records in data/orcid/.
package webapi;

import java.io.IOException;
import java.util.Map;

public class OrcidService implements Service {
  public boolean accepts(String host, String path) {
    return "pub.oblevik.org".equals(host) && path.startsWith("/v3.0/");
  }

  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    throw new UnsupportedOperationException("issue 9");
  }
}
