// Working replacement for the maker's library: a UTLF dictionary content object (keys in order, a key may repeat).
package jp.ac.tokushima_u.db.utlf.content;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.utlf.UTLFException;

/** Written as alternating utlf:key and value elements. */
public class UDict extends UObject {
  private final List<Map.Entry<String, UObject>> entries = new ArrayList<>();
  static UDict read(Element e) throws UTLFException {
    UDict d = new UDict();
    String key = null;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!isElement(n)) continue;
      Element c = (Element) n;
      if (key == null) {
        if (!c.getNodeName().endsWith("key")) throw new UTLFException("utlf:dict: key expected, found " + c.getNodeName());
        key = c.getTextContent().trim();
      } else { d.entries.add(new SimpleImmutableEntry<>(key, fromElement(c))); key = null; }
    }
    if (key != null) throw new UTLFException("utlf:dict: no value for key " + key);
    return d;
  }
  /** Adds a value under the key (after any already there). */
  public synchronized UDict put(String key, UObject value) {
    if (key == null || value == null) throw new IllegalArgumentException("null key or value");
    entries.add(new SimpleImmutableEntry<>(key, value));
    return this;
  }
  /** Every value under the key, in order. */
  public synchronized List<UObject> getAll(String key) {
    List<UObject> r = new ArrayList<>();
    for (Map.Entry<String, UObject> en : entries) if (en.getKey().equals(key)) r.add(en.getValue());
    return r;
  }
  public synchronized Set<String> getKeySet() {
    Set<String> s = new LinkedHashSet<>();
    for (Map.Entry<String, UObject> en : entries) s.add(en.getKey());
    return s;
  }
  /** The first value under the key when it is of class c, else null. */
  public <T> T getObject(Class<T> c, String key) {
    List<UObject> l = getAll(key);
    return !l.isEmpty() && c.isInstance(l.get(0)) ? c.cast(l.get(0)) : null;
  }
  /** The text of the first string, date or reference under the key, or dflt. */
  public String getText(String key, String dflt) {
    for (UObject o : getAll(key))
      if (o instanceof UString || o instanceof UDate || o instanceof UReference) return o.toString();
    return dflt;
  }
  public <T> List<T> getObjectList(Class<T> c, UPath path) { return path.select(c, List.of(this)); }
  @Override protected synchronized void children(List<UObject> out) { for (Map.Entry<String, UObject> en : entries) out.add(en.getValue()); }
  @Override public synchronized Element toElement(Document doc) {
    Element e = element(doc, "dict");
    for (Map.Entry<String, UObject> en : entries) {
      Element k = element(doc, "key"); k.setTextContent(en.getKey());
      e.appendChild(k); e.appendChild(en.getValue().toElement(doc));
    }
    return e;
  }
  @Override public synchronized UObject copy() {
    UDict d = new UDict();
    for (Map.Entry<String, UObject> en : entries) d.entries.add(new SimpleImmutableEntry<>(en.getKey(), en.getValue().copy()));
    return d;
  }
  private synchronized List<Map.Entry<String, UObject>> snapshot() { return new ArrayList<>(entries); }
  @Override public boolean equals(Object o) { return o instanceof UDict && snapshot().equals(((UDict) o).snapshot()); }
  @Override public int hashCode() { return snapshot().hashCode(); }
  @Override public String toString() { return snapshot().toString(); }
}
