// Working replacement for the maker's library: the metrics of a Scopus article (the record page's metrics JSON): FWCI and citation benchmark.
package jp.ac.tokushima_u.db.logistics.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/** {"eid": E, "citedByCount": N, "fwci": {"value": V, "year": Y}, "citationBenchmark": {"value": P, "year": Y, "subject": S}}; absent figures are negative. */
public class ArticleMetrics extends Common {
  public static final Scopus.ArticleIdHandler<ArticleMetrics> idHandler = new Scopus.ArticleIdHandler<>("metrics");

  public double v_fwci = -1;
  public CitationBenchmark citationBenchmark = new CitationBenchmark();
  private String eid;
  private int citedBy = -1;

  public static class CitationBenchmark {
    public double v_value = -1;
    public String subject;
    public int year = -1;
  }

  public ArticleMetrics(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    String s = data(u);
    if (s.isBlank()) return;
    Object o;
    try { o = new Json(s).value(); } catch (RuntimeException ex) { throw new UTLFException(u.getID() + ": broken JSON: " + ex.getMessage(), ex); }
    if (!(o instanceof Map)) return;
    Map<?, ?> m = (Map<?, ?>) o;
    if (m.get("eid") instanceof String && idHandler.checkIDText((String) m.get("eid"))) eid = (String) m.get("eid");
    citedBy = (int) num(m.get("citedByCount"));
    if (m.get("fwci") instanceof Map) v_fwci = num(((Map<?, ?>) m.get("fwci")).get("value"));
    if (m.get("citationBenchmark") instanceof Map) {
      Map<?, ?> cb = (Map<?, ?>) m.get("citationBenchmark");
      citationBenchmark.v_value = num(cb.get("value"));
      citationBenchmark.year = (int) num(cb.get("year"));
      citationBenchmark.subject = cb.get("subject") instanceof String ? (String) cb.get("subject") : null;
    }
    print(wr, "EID", eid, "Cited by", citedBy < 0 ? null : citedBy, "FWCI", text(v_fwci), "Citation benchmark", text(citationBenchmark.v_value),
      "Benchmark subject", citationBenchmark.subject, "Benchmark year", citationBenchmark.year < 0 ? null : citationBenchmark.year);
  }

  private static double num(Object o) { return o instanceof Double && (Double) o >= 0 ? (Double) o : -1; }

  public boolean isAvailable() { return eid != null; }

  /** A JSON reader: objects as maps, arrays as lists, numbers as Double. */
  static class Json {
    final String s;
    int i;
    Json(String s) { this.s = s; }
    Object value() {
      Object v = read();
      ws();
      if (i < s.length()) throw new IllegalArgumentException("extra text at " + i);
      return v;
    }
    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    char next() { ws(); if (i >= s.length()) throw new IllegalArgumentException("unexpected end"); return s.charAt(i); }
    void expect(char c) { if (next() != c) throw new IllegalArgumentException("'" + c + "' expected at " + i); i++; }
    Object read() {
      char c = next();
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        if (next() == '}') { i++; return m; }
        do { String k = string(); expect(':'); m.put(k, read()); } while (comma());
        expect('}');
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        if (next() == ']') { i++; return l; }
        do l.add(read()); while (comma());
        expect(']');
        return l;
      }
      if (c == '"') return string();
      for (String w : new String[] {"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int b = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      return Double.valueOf(s.substring(b, i));
    }
    boolean comma() { if (next() == ',') { i++; return true; } return false; }
    String string() {
      expect('"');
      StringBuilder sb = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"';)
        if (c != '\\') sb.append(c);
        else {
          char e = s.charAt(i++);
          int k = "\"\\/bfnrt".indexOf(e);
          if (k >= 0) sb.append("\"\\/\b\f\n\r\t".charAt(k));
          else if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
          else throw new IllegalArgumentException("bad escape at " + i);
        }
      return sb.toString();
    }
  }

  static final PgRDB.Column c_eid = new PgRDB.Column("eid"), c_fwci = new PgRDB.Column("fwci"), c_cb = new PgRDB.Column("citation_benchmark"),
    c_cb_subject = new PgRDB.Column("benchmark_subject"), c_cb_year = new PgRDB.Column("benchmark_year", "integer"), c_citedby = new PgRDB.Column("citedby", "integer");
  static final PgRDB.Column[] columns = {c_fwci, c_cb, c_cb_subject, c_cb_year, c_citedby};
  static final Mirror<ArticleMetrics> mirror = new Mirror<ArticleMetrics>(idHandler, c_eid, u -> new ArticleMetrics(u, null),
    m -> m.isAvailable() && (m.v_fwci >= 0 || m.citationBenchmark.v_value >= 0))
    .table("scopus_metrics", m -> List.of(row(columns, text(m.v_fwci), text(m.citationBenchmark.v_value), m.citationBenchmark.subject,
      m.citationBenchmark.year < 0 ? null : m.citationBenchmark.year, m.citedBy < 0 ? null : m.citedBy)), columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
  public static void extrdbDelete(UTLFId id, long lastModified) { mirror.delete(id); }
}
