// Working replacement for the maker's library: an ordered set of EIDs with their fetched tuples.
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdbCatalogue {
  final EDB edb;
  private final List<EdbEID> eids = new ArrayList<>();
  private final Map<EdbEID, EdbTuple> tuples = new HashMap<>();

  public EdbCatalogue(EDB edb) { this.edb = edb; }

  /** Fetches every listed tuple not fetched yet. */
  public synchronized void prefetchObjects(EDB edb) {
    for (EdbEID e : eids) if (tuples.get(e) == null) { EdbTuple t = edb.getTuple(e); if (t != null) tuples.put(e, t); }
  }

  /** A fresh, mutable copy of the EIDs in catalogue order. */
  public synchronized List<EdbEID> eidList() { return new ArrayList<>(eids); }

  /** Adds the EID (once) with its tuple; a later add replaces the tuple. */
  public synchronized void add(EdbEID eid, EdbTuple t) {
    if (!tuples.containsKey(eid) && !eids.contains(eid)) eids.add(eid);
    tuples.put(eid, t);
  }

  public synchronized EdbTuple lookup(EdbEID eid) {
    EdbTuple t = tuples.get(eid);
    return t != null || edb == null || !eids.contains(eid) ? t : edb.getTuple(eid);
  }

  public synchronized int size() { return eids.size(); }
}
