// Working replacement for the maker's library: the outcome of comparing a record before registration.
package jp.ac.tokushima_u.db.utlf.grid;

import jp.ac.tokushima_u.db.utlf.UTLF;

public class PPForRegister {
  public static class Result {
    /** False: the same record is already there, nothing to register. */
    public boolean changed;
    /** The record to register. */
    public UTLF utlf;
    public Result(boolean changed, UTLF utlf) { this.changed = changed; this.utlf = utlf; }
  }
}
