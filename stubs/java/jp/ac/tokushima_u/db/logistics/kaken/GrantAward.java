// Working replacement for the maker's library: one KAKEN grant award read from a grantAward element, and its mirror table.
package jp.ac.tokushima_u.db.logistics.kaken;

import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.KAKEN;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/**
 * A grantAward element: attribute awardNumber, one summary per language (xml:lang) holding title,
 * institution (attribute niiCode), periodOfAward (attributes searchStartFiscalYear, searchEndFiscalYear)
 * and member elements (attributes eradCode, role; personalName/fullName).
 */
public class GrantAward {
  final String awardNumber;
  final Map<String, String> titles = new LinkedHashMap<>();
  String institutionCode, institution;
  int startYear, endYear;
  /** The members by researcher number (or by name when it has none), in document order. */
  final Map<String, Member> members = new LinkedHashMap<>();

  static class Member {
    String rid, role, name;
  }

  public GrantAward(XMLUtility.XMLElement element, PrintWriter log) throws UTLFException {
    if (!"grantAward".equals(element.getName())) throw new UTLFException("Not a grantAward: " + element.getName());
    awardNumber = element.getAttribute("awardNumber");
    if (awardNumber == null || awardNumber.isBlank()) throw new UTLFException("grantAward without awardNumber");
    for (XMLUtility.XMLElement s : element.getChildren("summary")) {
      String lang = s.element.getAttribute("xml:lang");
      String t = s.getChildText("title");
      if (t != null && !t.isEmpty()) titles.putIfAbsent(lang, t);
      XMLUtility.XMLElement in = s.getChild("institution");
      if (in != null) {
        if (institutionCode == null) institutionCode = in.getAttribute("niiCode");
        if (institution == null || "ja".equals(lang)) institution = in.getText();
      }
      XMLUtility.XMLElement p = s.getChild("periodOfAward");
      if (p != null && startYear == 0) {
        startYear = year(p.getAttribute("searchStartFiscalYear"), log);
        endYear = year(p.getAttribute("searchEndFiscalYear"), log);
      }
      for (XMLUtility.XMLElement m : s.getChildren("member")) {
        String rid = m.getAttribute("eradCode"), name = m.getChildText("personalName/fullName");
        Member mb = members.computeIfAbsent(rid != null && !rid.isBlank() ? rid : "name:" + name, k -> new Member());
        if (rid != null && !rid.isBlank()) mb.rid = rid;
        if (mb.role == null) mb.role = m.getAttribute("role");
        if (mb.name == null || "ja".equals(lang)) mb.name = name;
      }
    }
  }

  private static int year(String s, PrintWriter log) {
    if (s != null && s.strip().matches("[0-9]{4}")) return Integer.parseInt(s.strip());
    if (s != null && log != null) log.println("grantAward: bad fiscal year " + s);
    return 0;
  }

  /** The title in Japanese, else in English, else any. */
  String getTitle() {
    return titles.containsKey("ja") ? titles.get("ja") : titles.values().stream().findFirst().orElse(null);
  }

  /** The grantAward children of a grantAwards document (none when it is not one). */
  static List<GrantAward> parse(String xml) throws Exception {
    List<GrantAward> l = new ArrayList<>();
    if (xml == null || xml.isBlank()) return l;
    DocumentBuilder b;
    XMLUtility.xml_module_lock();
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      b = f.newDocumentBuilder();
    } finally {
      XMLUtility.xml_module_unlock();
    }
    b.setErrorHandler(new DefaultHandler());
    Element root = b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    if ("grantAwards".equals(root.getNodeName()))
      for (XMLUtility.XMLElement e : new XMLUtility.XMLElement(root).getChildren("grantAward")) l.add(new GrantAward(e, null));
    return l;
  }

  // The mirror: one row per award and member, for the researcher number whose search found the award.
  static final PgRDB.Column c_rid = new PgRDB.Column("rid"), c_award = new PgRDB.Column("award_number"),
    c_title = new PgRDB.Column("title"), c_title_en = new PgRDB.Column("title_en"),
    c_start = new PgRDB.Column("start_fiscal_year", "integer"), c_end = new PgRDB.Column("end_fiscal_year", "integer"),
    c_inst_code = new PgRDB.Column("institution_nii"), c_inst = new PgRDB.Column("institution"),
    c_member_rid = new PgRDB.Column("member_rid"), c_member_name = new PgRDB.Column("member_name"),
    c_member_role = new PgRDB.Column("member_role");
  static final ExtRDB.ExtRDBTable table = new ExtRDB.ExtRDBTable("kaken_grant_award", c_rid.notNull(), c_award.notNull(),
    c_title, c_title_en, c_start, c_end, c_inst_code, c_inst, c_member_rid, c_member_name, c_member_role);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) {
    if (table.create(cluster, renew)) table.createIndex(c_rid, false);
  }

  /** Mirrors the registered grant awards of the researcher number of the id (its UTLF timestamp when lastModified is 0). */
  public static void extrdbUpdate(UTLFId id, long lastModified) {
    Logistics.IdHandler<GrantAward> h = KAKEN.idHandler_API_GrantAwards_XML;
    String rid = h.getLocalId(id, 1);
    if (rid == null) return;
    List<GrantAward> l;
    try {
      UTLF u = h.resolve(id);
      if (u == null) return;
      if (lastModified == 0) lastModified = u.getTimestamp();
      l = parse(new Logistics.UTLFHandler(u).getUTLFDataAsString(StandardCharsets.UTF_8));
    } catch (Exception ex) {
      System.err.println("GrantAward.extrdbUpdate: " + id + ": " + ex);
      return;
    }
    ArrayList<ArrayList<PgRDB.Value>> rows = new ArrayList<>();
    for (GrantAward g : l)
      for (Member m : g.members.values()) {
        ArrayList<PgRDB.Value> r = new ArrayList<>();
        r.add(c_rid.createValue(rid));
        r.add(c_award.createValue(g.awardNumber));
        add(r, c_title, g.getTitle());
        add(r, c_title_en, g.titles.get("en"));
        if (g.startYear > 0) r.add(c_start.createValue(g.startYear));
        if (g.endYear > 0) r.add(c_end.createValue(g.endYear));
        add(r, c_inst_code, g.institutionCode);
        add(r, c_inst, g.institution);
        add(r, c_member_rid, m.rid);
        add(r, c_member_name, m.name);
        add(r, c_member_role, m.role);
        rows.add(r);
      }
    table.deleteAndMultipleInsert(lastModified, new PgRDB.Where(c_rid.eq(rid)), rows);
  }

  private static void add(List<PgRDB.Value> r, PgRDB.Column c, String v) {
    if (v != null && !v.isBlank()) r.add(c.createValue(v));
  }

  public static void extrdbDelete(UTLFId id, long lastModified) {
    String rid = KAKEN.idHandler_API_GrantAwards_XML.getLocalId(id, 1);
    if (rid != null) table.delete(new PgRDB.Where(c_rid.eq(rid)));
  }
}
