// Working replacement for the maker's library: results of EDB gate (update) operations.
package jp.ac.tokushima_u.edb;

public class EdbGate {
  /** The receipt of an accepted update: the tuple's EID and its new mtime (seconds). */
  public static class ResEETX {
    public final EdbEID eid;
    public final long mtime;
    ResEETX(EdbEID eid, long mtime) { this.eid = eid; this.mtime = mtime; }
    @Override public String toString() { return "EID=" + eid + " mtime=" + mtime; }
  }
}
