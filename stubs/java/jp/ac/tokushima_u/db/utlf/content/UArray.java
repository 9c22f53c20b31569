// Working replacement for the maker's library: a UTLF array content object.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.utlf.UTLFException;

public class UArray extends UObject {
  private final List<UObject> objects = new ArrayList<>();
  static UArray read(Element e) throws UTLFException {
    UArray a = new UArray();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (isElement(n)) a.objects.add(fromElement((Element) n));
    return a;
  }
  /** Appends o; with unique, an object equal to one already held is not added again. True when added. */
  public synchronized boolean addObject(UObject o, boolean unique) {
    if (o == null || (unique && objects.contains(o))) return false;
    return objects.add(o);
  }
  public synchronized List<UObject> getObjects() { return Collections.unmodifiableList(new ArrayList<>(objects)); }
  @Override protected void children(List<UObject> out) { out.addAll(getObjects()); }
  @Override public synchronized Element toElement(Document doc) {
    Element e = element(doc, "array");
    for (UObject o : objects) e.appendChild(o.toElement(doc));
    return e;
  }
  @Override public synchronized UObject copy() { UArray a = new UArray(); for (UObject o : objects) a.objects.add(o.copy()); return a; }
  @Override public boolean equals(Object o) { return o instanceof UArray && getObjects().equals(((UArray) o).getObjects()); }
  @Override public int hashCode() { return getObjects().hashCode(); }
  @Override public String toString() { return getObjects().toString(); }
}
