// Working replacement for the maker's library: the EDB id space (utlf://EDB/EID/N).
package jp.ac.tokushima_u.db.logistics;

public class EDB {
  /** EDB tuple ids: a positive number. */
  public static class EIDHandler extends Logistics.IdHandler<jp.ac.tokushima_u.db.logistics.edb.EID> {
    public EIDHandler() { super("EDB", "EID", "[1-9][0-9]*"); }
  }
}
