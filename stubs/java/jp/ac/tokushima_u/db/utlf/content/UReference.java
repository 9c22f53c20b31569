// Working replacement for the maker's library: a UTLF reference content object (points at another record's id).
package jp.ac.tokushima_u.db.utlf.content;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UReference extends UObject {
  private final UTLFId target;
  public UReference(UTLFId target) {
    if (target == null) throw new IllegalArgumentException("null reference");
    this.target = new UTLFId(target.getSystemId(), target.getKind(), parts(target));
  }
  private static String[] parts(UTLFId id) {
    String[] p = new String[id.getLocalIdCount()];
    for (int i = 0; i < p.length; i++) p[i] = id.getLocalId(i + 1);
    return p;
  }
  static UReference read(Element e) throws UTLFException { return new UReference(new UTLFId(e.getTextContent().trim())); }
  public UTLFId toUTLFId() { return target; }
  @Override public Element toElement(Document doc) { Element e = element(doc, "reference"); e.setTextContent(target.toString()); return e; }
  @Override public UObject copy() { return this; }
  @Override public String toString() { return target.toString(); }
}
