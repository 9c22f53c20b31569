// Stand-in for the UTLF repository server: resolves ids to the live (not deleted) records of a repository client.
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

public class UTLFRepositoryResolver implements UTLFResolver {
  private final UTLFRepositoryClient client;
  private final int attempts;
  /** attempts: how many times a read that fails with an IOException is tried. */
  public UTLFRepositoryResolver(UTLFRepositoryClient client, int attempts) {
    this.client = client; this.attempts = Math.max(1, attempts);
  }
  @Override public UTLF resolve(UTLFId id) throws UTLFException, IOException {
    if (id == null) return null;
    for (int i = 1; ; i++) {
      try {
        UTLF u = client.retrieve(id);
        return u == null || u.isDeleted() ? null : u;
      } catch (IOException ex) { if (i >= attempts) throw ex; }
    }
  }
}
