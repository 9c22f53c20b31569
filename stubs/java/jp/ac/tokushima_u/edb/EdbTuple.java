// Working replacement for the maker's library: an EDB tuple (a record of one table: EID, mtime,
// availability and its columns of data), with its XML form used by the EDB stand-in's files.
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EdbTuple {
  protected String table;
  protected EdbEID eid = EdbEID.NULL;
  protected long mtime;
  protected boolean available = true;
  protected final List<EdbTC> columns = new ArrayList<>();
  EDB edb;

  public EdbTuple(String table) { this.table = table; }

  /** The table definition: resolves column names ("@.doi" or "article.doi") of this table. */
  public static class TableDef {
    public final String name;
    TableDef(String name) { this.name = name; }
    /** The full column name, or null if xn names a column of another table. */
    public String seek(String xn) {
      if (xn == null) return null;
      if (xn.startsWith("@.")) return name + xn.substring(1);
      return xn.startsWith(name + ".") && xn.length() > name.length() + 1 ? xn : null;
    }
  }

  public TableDef getTable() { return new TableDef(table); }
  public EdbEID eid() { return eid; }
  /** Modification time in seconds. */
  public long getMTime() { return mtime; }
  public boolean getAvailable() { return available; }
  public boolean isArticle() { return "article".equals(table); }
  protected EDB edb() { return edb != null ? edb : EDB.current; }

  /** The column xn ("@.x" or "table.x"), or null if absent. */
  public EdbTC seek(String xn) {
    String n = getTable().seek(xn);
    for (EdbTC tc : columns) if (tc.xn.equals(n)) return tc;
    return null;
  }

  public void append(EdbTC tc) { columns.add(tc); }
  public void remove(EdbTC tc) { columns.remove(tc); }
  public List<EdbTC> columns() { return Collections.unmodifiableList(columns); }

  public Iterable<EdbDatum> iterable(String xn) {
    EdbTC tc = seek(xn);
    return tc == null ? Collections.emptyList() : tc.data;
  }

  /** Appends a datum to column xn, creating the column when absent. */
  public EdbDatum add(String xn, EdbEID ref, String english, String japanese, String pronounce) {
    EdbTC tc = seek(xn);
    if (tc == null) append(tc = new EdbTC(this, getTable().seek(xn)));
    EdbDatum d = new EdbDatum(tc, ref, english, japanese, pronounce);
    tc.add(d);
    return d;
  }

  public EdbDatum add(String xn, String english) { return add(xn, EdbEID.NULL, english, null, null); }

  /** The first usable English (else Japanese) text of column xn, or null. */
  public String getText(String xn) {
    for (EdbDatum d : iterable(xn)) {
      if (d.EnglishIsUsable()) return d.getUsableEnglish();
      if (d.JapaneseIsUsable()) return d.getUsableJapanese();
    }
    return null;
  }

  protected String captionColumn() { return "@.name"; }

  public EdbCaption getCaption(int mode) {
    for (EdbDatum d : iterable(captionColumn())) return d.getCaption(mode);
    return new EdbCaption("");
  }

  protected EdbTuple blank() { return EDB.newTuple(table); }

  public EdbTuple duplicate() {
    EdbTuple t = blank();
    t.table = table; t.eid = eid; t.mtime = mtime; t.available = available; t.edb = edb;
    for (EdbTC tc : columns) {
      EdbTC c = new EdbTC(t, tc.xn);
      for (EdbDatum d : tc.data) c.data.add(d.copy(c));
      t.columns.add(c);
    }
    return t;
  }

  private List<EdbTC> filled() {
    List<EdbTC> l = new ArrayList<>();
    for (EdbTC tc : columns) if (!tc.data.isEmpty()) l.add(tc);
    return l;
  }

  /** True when table, EID, availability and all non-empty columns with their data are the same (mtime aside). */
  public boolean equivalents(EdbTuple o) {
    if (o == null || !table.equals(o.table) || !eid.equals(o.eid) || available != o.available) return false;
    List<EdbTC> a = filled(), b = o.filled();
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      EdbTC x = a.get(i), y = b.get(i);
      if (!x.xn.equals(y.xn) || x.data.size() != y.data.size()) return false;
      for (int j = 0; j < x.data.size(); j++) if (!x.data.get(j).sameAs(y.data.get(j))) return false;
    }
    return true;
  }

  // ---- XML form: <tuple table eid mtime available><column xn><datum eid mapped en ja pr/>...

  static String esc(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\n': b.append("&#10;"); break;
        case '\r': b.append("&#13;"); break;
        case '\t': b.append("&#9;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  private static void attr(StringBuilder b, String n, String v) {
    if (v != null) b.append(' ').append(n).append("=\"").append(esc(v)).append('"');
  }

  /** The tuple as an XML element (the EDB stand-in's file format). */
  public String toXML() {
    StringBuilder b = new StringBuilder("<tuple");
    attr(b, "table", table);
    attr(b, "eid", eid.toString());
    attr(b, "mtime", Long.toString(mtime));
    attr(b, "available", Boolean.toString(available));
    b.append(">\n");
    for (EdbTC tc : filled()) {
      b.append("  <column xn=\"").append(esc(tc.xn)).append("\">\n");
      for (EdbDatum d : tc.data) {
        b.append("    <datum");
        if (d.eidIsValid()) attr(b, "eid", d.eid.toString());
        if (d.mapped) attr(b, "mapped", "true");
        attr(b, "en", d.english);
        attr(b, "ja", d.japanese);
        attr(b, "pr", d.pronounce);
        b.append("/>\n");
      }
      b.append("  </column>\n");
    }
    return b.append("</tuple>\n").toString();
  }

  private static String at(Element e, String n) { return e.hasAttribute(n) ? e.getAttribute(n) : null; }

  static EdbTuple fromXML(Element e) {
    EdbTuple t = EDB.newTuple(e.getAttribute("table"));
    t.eid = new EdbEID(Integer.parseInt(e.getAttribute("eid").trim()));
    t.mtime = e.hasAttribute("mtime") ? Long.parseLong(e.getAttribute("mtime").trim()) : 0;
    t.available = !"false".equals(e.getAttribute("available"));
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element) || !"column".equals(n.getNodeName())) continue;
      String xn = t.getTable().seek(((Element) n).getAttribute("xn"));
      EdbTC tc = t.seek(xn);
      if (tc == null) t.append(tc = new EdbTC(t, xn));
      for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
        if (!(m instanceof Element) || !"datum".equals(m.getNodeName())) continue;
        Element d = (Element) m;
        EdbEID r = d.hasAttribute("eid") ? new EdbEID(Integer.parseInt(d.getAttribute("eid").trim())) : EdbEID.NULL;
        tc.add(new EdbDatum(tc, r, at(d, "en"), at(d, "ja"), at(d, "pr")));
        tc.data.get(tc.data.size() - 1).mapped = "true".equals(d.getAttribute("mapped"));
      }
    }
    return t;
  }

  @Override public String toString() { return table + "[" + eid + "]"; }
}
