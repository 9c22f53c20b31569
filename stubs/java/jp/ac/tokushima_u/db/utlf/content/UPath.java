// Working replacement for the maker's library: a path into UTLF content (dict keys joined by '/').
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.List;

/** "Rows" selects the values under key Rows; "A/B" the values under B of the dicts under A. Arrays met on the way are entered. */
public class UPath {
  private final String[] keys;
  public UPath(String path) {
    if (path == null || path.isBlank()) throw new IllegalArgumentException("empty UPath");
    keys = path.split("/");
  }
  /** The objects of class c the path reaches from the given objects; an array reached at the end gives its elements of class c. */
  public <T> List<T> select(Class<T> c, List<? extends UObject> from) {
    List<UObject> cur = new ArrayList<>(from);
    for (String k : keys) {
      List<UObject> next = new ArrayList<>();
      for (UObject o : flatten(cur)) if (o instanceof UDict) next.addAll(((UDict) o).getAll(k));
      cur = next;
    }
    List<T> r = new ArrayList<>();
    for (UObject o : cur) {
      if (c.isInstance(o)) r.add(c.cast(o));
      else if (o instanceof UArray) for (UObject e : ((UArray) o).getObjects()) if (c.isInstance(e)) r.add(c.cast(e));
    }
    return r;
  }
  private static List<UObject> flatten(List<UObject> l) {
    List<UObject> r = new ArrayList<>();
    for (UObject o : l) if (o instanceof UArray) r.addAll(flatten(((UArray) o).getObjects())); else r.add(o);
    return r;
  }
  @Override public String toString() { return String.join("/", keys); }
}
