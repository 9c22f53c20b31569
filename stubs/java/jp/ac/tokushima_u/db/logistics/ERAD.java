// Working replacement for the maker's library: the e-Rad researcher number id space (utlf://ERAD/RID/NNNNNNNN).
package jp.ac.tokushima_u.db.logistics;

public class ERAD {
  public static final String RID_FORM = "[0-9]{8}";
  public static class RIDHandler extends Logistics.IdHandler<jp.ac.tokushima_u.db.logistics.erad.RID> {
    public RIDHandler() { super("ERAD", "RID", RID_FORM); }
  }
}
