// Stand-in for the KAKEN opensearch: answers the grantAwards of the award records in data/kaken/ whose members include the researcher number.
package webapi;

import java.io.IOException;
import java.util.Map;

public class KakenService implements Service {
  public boolean accepts(String host, String path) {
    return "kaken.nii.ac.jp".equals(host) && path.startsWith("/opensearch");
  }

  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    throw new UnsupportedOperationException("issue 6");
  }
}
