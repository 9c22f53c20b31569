// Working replacement for the maker's library: a person tuple (table "person"): name, mapped
// (expanded) EIDs, Scopus author ids and ORCID iDs.
package jp.ac.tokushima_u.edb.tuple;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.logistics.scopus.Author;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbPerson extends EdbTuple {
  private List<EdbEID> expand;

  public EdbPerson() { super("person"); }

  /** Expands the person: its own EID and, transitively, the persons of column "@.mapping". */
  public synchronized void mapping() {
    Set<EdbEID> s = new LinkedHashSet<>();
    s.add(eid());
    List<EdbTuple> todo = new ArrayList<>();
    todo.add(this);
    EDB edb = edb();
    while (!todo.isEmpty()) {
      EdbTuple t = todo.remove(0);
      for (EdbDatum d : t.iterable("@.mapping")) {
        if (!d.eidIsValid() || !s.add(d.eid())) continue;
        EdbTuple p = edb != null ? edb.getTuple(d.eid()) : null;
        if (p instanceof EdbPerson) todo.add(p);
      }
    }
    expand = new ArrayList<>(s);
  }

  public synchronized Iterable<EdbEID> getExpand() {
    if (expand == null) mapping();
    return new ArrayList<>(expand);
  }

  public UTLFId createLogisticsId() { return eid().createLogisticsId(); }

  /** Scopus author ids (column "@.scopus") as UTLF ids of scopus.Author.idHandler. */
  public Iterable<UTLFId> getScopusIds() { return ids("@.scopus", Author.idHandler); }

  /** ORCID iDs (column "@.orcid") as UTLF ids of orcid.ID.idHandler. */
  public Set<UTLFId> getORCID() { return ids("@.orcid", ID.idHandler); }

  private Set<UTLFId> ids(String xn, Logistics.IdHandler<?> handler) {
    Set<UTLFId> s = new LinkedHashSet<>();
    for (EdbDatum d : iterable(xn)) {
      String v = d.getUsableEnglish();
      if (v == null) continue;
      try {
        UTLFId id = handler.createId(v);
        if (id != null) s.add(id);
      } catch (Exception ex) {
      }
    }
    return s;
  }

  /** Adds a Scopus author id unless the person already has it; true if it changed the person. */
  public boolean addScopus(String scopusAuthorId) {
    if (scopusAuthorId == null || scopusAuthorId.trim().isEmpty()) return false;
    String v = scopusAuthorId.trim();
    for (EdbDatum d : iterable("@.scopus")) if (v.equals(d.getUsableEnglish())) return false;
    add("@.scopus", v);
    return true;
  }
}
