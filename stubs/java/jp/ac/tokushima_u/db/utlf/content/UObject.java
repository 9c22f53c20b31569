// Working replacement for the maker's library: a UTLF content object (dict, array, string, date, reference, data).
package jp.ac.tokushima_u.db.utlf.content;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.utlf.UTLFException;

public abstract class UObject {
  public static final String NS = "urn:utlf";

  /** The element utlf:NAME of this object. */
  public abstract Element toElement(Document doc);
  public abstract UObject copy();
  /** The objects below this one (dict values, array elements). */
  protected void children(List<UObject> out) {}

  /** Same kind and same value, deeply. */
  @Override public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && toString().equals(o.toString());
  }
  @Override public int hashCode() { return toString().hashCode(); }

  /** Reads a content element (utlf:dict, utlf:array, utlf:string, utlf:date, utlf:reference, utlf:data). */
  public static UObject fromElement(Element e) throws UTLFException {
    String n = e.getLocalName() != null ? e.getLocalName() : e.getNodeName().replaceFirst("^.*:", "");
    switch (n) {
      case "dict": return UDict.read(e);
      case "array": return UArray.read(e);
      case "string": return new UString(e.getTextContent());
      case "date": return new UDate(e.getTextContent().trim());
      case "reference": return UReference.read(e);
      case "data": return UData.read(e);
      default: throw new UTLFException("Unknown UTLF content element: " + e.getNodeName());
    }
  }
  protected static Element element(Document doc, String name) { return doc.createElementNS(NS, "utlf:" + name); }
  protected static boolean isElement(Node n) { return n.getNodeType() == Node.ELEMENT_NODE; }
  /** This object and every object below it, depth first. */
  public void collect(List<UObject> out) {
    out.add(this);
    List<UObject> l = new java.util.ArrayList<>();
    children(l);
    for (UObject o : l) o.collect(out);
  }
}
