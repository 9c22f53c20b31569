// Working replacement for the maker's library: finds the UTLF record of an id.
package jp.ac.tokushima_u.db.utlf;

import java.io.IOException;

public interface UTLFResolver {
  /** The record of the id, or null when there is none (or it was deleted). */
  UTLF resolve(UTLFId id) throws UTLFException, IOException;
}
