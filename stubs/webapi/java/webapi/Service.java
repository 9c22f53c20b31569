// Stand-in for the outside web services: one service of the local HTTPS server (see WebStandIn).
package webapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface Service {

  /** True when this service answers requests for that host and path. */
  boolean accepts(String host, String path);

  /** The answer computed from the records under WebStandIn.dataDir(); null when the record is not there (404). */
  Answer answer(String host, String path, Map<String, String> query) throws IOException;

  record Answer(int status, String contentType, byte[] body) {
    public static Answer xml(String text) { return new Answer(200, "application/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8)); }
    public static Answer json(String text) { return new Answer(200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8)); }
    public static Answer html(String text) { return new Answer(200, "text/html; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8)); }
  }

  /** The folder of this service's records. */
  static File records(String name) { return new File(WebStandIn.dataDir(), name); }
}
