// Working replacement for the maker's library: common parts of the Scopus records (reading the fetched document, author entries, the mirror tables).
package jp.ac.tokushima_u.db.logistics.scopus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;

public abstract class Common {
  /** The fetched document held in the record (its first utlf:data), as text; "" when there is none. */
  protected static String data(UTLF u) {
    String s = new Logistics.UTLFHandler(u).getUTLFDataAsString(StandardCharsets.UTF_8);
    return s == null ? "" : s;
  }

  /** The root element of the XML document held in the record; null when the record holds none (a not-found answer). */
  protected static Element parseXML(UTLF u) throws UTLFException {
    String s = data(u);
    if (s.isBlank()) return null;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    } catch (Exception ex) {
      throw new UTLFException(u.getID() + ": broken XML: " + ex.getMessage(), ex);
    }
  }

  /** The child elements named name (qualified name as written, or "*" for all). */
  protected static List<Element> children(Element e, String name) {
    List<Element> l = new ArrayList<>();
    if (e != null)
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element && ("*".equals(name) || name.equals(n.getNodeName()))) l.add((Element) n);
    return l;
  }

  /** The first element reached by the path of names joined by '/'; null when there is none. */
  protected static Element child(Element e, String path) {
    for (String name : path.split("/")) {
      List<Element> l = children(e, name);
      if (l.isEmpty()) return null;
      e = l.get(0);
    }
    return e;
  }

  /** The trimmed text of child(e, path); null when absent or blank. */
  protected static String text(Element e, String path) {
    Element c = child(e, path);
    String t = c == null ? null : c.getTextContent().trim().replaceAll("\\s+", " ");
    return t == null || t.isEmpty() ? null : t;
  }

  protected static String attr(Element e, String name) {
    String v = e == null ? "" : e.getAttribute(name).trim();
    return v.isEmpty() ? null : v;
  }

  /** A number, or -1 when the text is not one (absent figures are negative). */
  protected static double number(String s) {
    try { return s == null ? -1 : Double.parseDouble(s.trim()); } catch (NumberFormatException ex) { return -1; }
  }

  protected static String text(double v) { return v < 0 ? null : (v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v)); }

  /** Writes "label: value" lines for the values that are present. */
  protected static void print(PrintWriter wr, Object... labelValue) {
    if (wr == null) return;
    for (int i = 0; i + 1 < labelValue.length; i += 2)
      if (labelValue[i + 1] != null && !String.valueOf(labelValue[i + 1]).isBlank()) wr.println(labelValue[i] + ": " + labelValue[i + 1]);
  }

  /** A text of the document (a name part, an id). */
  public static class SCOPUS_Text {
    private final String text;
    public SCOPUS_Text(String text) { this.text = text == null ? "" : text; }
    public String getText() { return text; }
    @Override public String toString() { return text; }
  }

  /** An author entry (author element with an auid attribute and ce: name parts). */
  public static class SCOPUS_Author {
    public SCOPUS_Text auid;
    public String seq, surname, givenName, indexedName;
    public SCOPUS_Author(Element e) {
      auid = new SCOPUS_Text(attr(e, "auid"));
      seq = attr(e, "seq");
      surname = text(e, "ce:surname");
      givenName = text(e, "ce:given-name");
      indexedName = text(e, "ce:indexed-name");
    }
    public String getName() {
      if (surname != null) return givenName == null ? surname : givenName + " " + surname;
      return indexedName;
    }
  }

  /** A record read back from the repository for the mirror. */
  @FunctionalInterface
  protected interface Reader<R> { R read(UTLF u) throws UTLFException, IOException; }

  /** The mirror tables of one record kind: a main table keyed by the local id, and optional row tables with the same key. */
  protected static class Mirror<R> {
    final Logistics.IdHandler<?> handler;
    final PgRDB.Column key;
    final Map<ExtRDB.ExtRDBTable, java.util.function.Function<R, List<List<PgRDB.Value>>>> tables = new LinkedHashMap<>();
    final Reader<R> reader;
    final java.util.function.Predicate<R> available;

    public Mirror(Logistics.IdHandler<?> handler, PgRDB.Column key, Reader<R> reader, java.util.function.Predicate<R> available) {
      this.handler = handler; this.key = key; this.reader = reader; this.available = available;
    }
    /** A table named name with the key column and these columns; rows gives its rows (the key value is put first). */
    public Mirror<R> table(String name, java.util.function.Function<R, List<List<PgRDB.Value>>> rows, PgRDB.Column... columns) {
      PgRDB.Column[] cs = new PgRDB.Column[columns.length + 1];
      cs[0] = key;
      System.arraycopy(columns, 0, cs, 1, columns.length);
      tables.put(new ExtRDB.ExtRDBTable(name, cs), rows);
      return this;
    }
    public void create(ExtRDB.Cluster cluster, boolean renew) {
      for (ExtRDB.ExtRDBTable t : tables.keySet()) if (t.create(cluster, renew)) t.createIndex(key, false);
    }
    public void flush() { for (ExtRDB.ExtRDBTable t : tables.keySet()) t.flush(); }
    public void delete(UTLFId id) {
      String k = handler.getLocalId(id, 1);
      if (k != null) for (ExtRDB.ExtRDBTable t : tables.keySet()) t.delete(new PgRDB.Where(key.eq(k)));
    }
    /** Reads the registered record of the id and replaces its rows; a record that is gone or unusable loses its rows. */
    public void update(UTLFId id, long lastModified) {
      String k = handler.getLocalId(id, 1);
      if (k == null || Logistics.extrdbCluster == null) return;
      R r = null;
      try {
        UTLFResolver res = Logistics.getUTLFResolver();
        UTLF u = res == null ? null : res.resolve(id);
        r = u == null ? null : reader.read(u);
      } catch (UTLFException | IOException | RuntimeException ex) {
        System.err.println("Scopus mirror: " + id + ": " + ex);
        return;
      }
      if (r == null || !available.test(r)) { delete(id); return; }
      for (Map.Entry<ExtRDB.ExtRDBTable, java.util.function.Function<R, List<List<PgRDB.Value>>>> e : tables.entrySet()) {
        List<List<PgRDB.Value>> rows = new ArrayList<>();
        for (List<PgRDB.Value> row : e.getValue().apply(r)) {
          List<PgRDB.Value> l = new ArrayList<>();
          l.add(key.createValue(k));
          l.addAll(row);
          rows.add(l);
        }
        e.getKey().deleteAndMultipleInsert(lastModified, new PgRDB.Where(key.eq(k)), rows);
      }
    }
  }

  /** One row of values: columns[i] = values[i] (null values are left out). */
  protected static List<PgRDB.Value> row(PgRDB.Column[] columns, Object... values) {
    List<PgRDB.Value> l = new ArrayList<>();
    for (int i = 0; i < columns.length; i++)
      if (values[i] instanceof Integer) l.add(columns[i].createValue((Integer) values[i]));
      else if (values[i] != null) l.add(columns[i].createValue(String.valueOf(values[i])));
    return l;
  }
}
