// Working replacement for the maker's library: the EDB tuple id (EID) space.
package jp.ac.tokushima_u.db.logistics.edb;

import jp.ac.tokushima_u.db.logistics.EDB;

public class EID {
  public static EDB.EIDHandler idHandler = new EDB.EIDHandler();
}
