// Working replacement for the maker's library: an article tuple (table "article") and its getters.
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbArticle extends EdbTuple {
  public EdbArticle() { super("article"); }

  @Override protected String captionColumn() { return "@.title"; }

  public String getScopus() { return getText("@.scopus"); }
  public String getPMID() { return getText("@.pmid"); }
  public String getCRID() { return getText("@.crid"); }
  public String getNAID() { return getText("@.naid"); }
  public String getDOI() { return getText("@.doi"); }
  public String getISSN() { return getText("@.issn"); }
  public String getTUIR() { return getText("@.tuir"); }

  /** The publication date (column "@.date", ISO text), or null. */
  public EdbDate getDate() { return EdbDate.parse(getText("@.date")); }

  /** True when the column "@.retracted" holds a text other than "0" or "false". */
  public boolean hasBeenRetracted() {
    String s = getText("@.retracted");
    return s != null && !"0".equals(s) && !"false".equalsIgnoreCase(s);
  }

  public Iterable<EdbDatum> authors() { return iterable("@.author"); }

  /** The first referenced EID in column xn whose tuple exists and is available; EdbEID.NULL if none. */
  public EdbEID getFirstAvailableEID(String xn) {
    EDB edb = edb();
    for (EdbDatum d : iterable(xn)) {
      if (!d.eidIsValid()) continue;
      EdbTuple t = edb != null ? edb.getTuple(d.eid()) : null;
      if (t != null && t.getAvailable()) return d.eid();
    }
    return EdbEID.NULL;
  }

  /** The article as XML, with the captions of referenced tuples filled in. */
  public String makeCompletedXML() {
    EdbTuple t = duplicate();
    for (jp.ac.tokushima_u.edb.EdbTC tc : t.columns())
      for (EdbDatum d : tc) if (d.eidIsValid() && !d.EnglishIsUsable() && !d.JapaneseIsUsable()) d.set(d.eid(), d.getCaption(10).getMain(), null, d.getPronounce());
    return t.toXML();
  }
}
