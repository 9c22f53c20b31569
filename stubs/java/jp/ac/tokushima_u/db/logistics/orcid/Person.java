// Working replacement for the maker's library: an ORCID person record (/person) and its mirror tables.
package jp.ac.tokushima_u.db.logistics.orcid;

import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ORCID;
import jp.ac.tokushima_u.db.logistics.scopus.Author;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Person extends Item {
  public static final ORCID.ItemIdHandler<Person> idHandler = new ORCID.ItemIdHandler<>("Person", "person", "public", Person::new);

  private final ORCID_Text givenNames = new ORCID_Text(), familyName = new ORCID_Text(), creditName = new ORCID_Text();
  private final ORCID_ISO8601 lastModified = new ORCID_ISO8601();
  private final ORCID_Biography biography = new ORCID_Biography();
  private final XMLUtility.XMLListRetriever<ORCID_OtherName, XMLUtility.XMLRetrCtxt> otherNames = new XMLUtility.XMLListRetriever<>(ORCID_OtherName::new);
  private final XMLUtility.XMLListRetriever<ExternalId, XMLUtility.XMLRetrCtxt> externalIds = new XMLUtility.XMLListRetriever<>(ExternalId::new);

  public Person(UTLF u) { this(u, null); }

  public Person(UTLF u, PrintWriter log) {
    super(u, "person:person", log = validateLogger(log));
    if (root == null) return;
    XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> r = new XMLUtility.XMLUniversalRetriever<>();
    NamedNodeMap am = root.getAttributes();
    for (int i = 0; i < am.getLength(); i++)
      if (am.item(i).getNodeName().startsWith("xmlns")) r.addIgnoreAttributes(am.item(i).getNodeName());
    r.addIgnoreAttributes("path")
      .addNodeRetriever("common:last-modified-date", lastModified)
      .addNodeRetriever("person:name", new XMLUtility.XMLUniversalRetriever<>()
        .addIgnoreAttributes("path", "visibility")
        .addNodeRetriever("personal-details:given-names", givenNames)
        .addNodeRetriever("personal-details:family-name", familyName)
        .addNodeRetriever("personal-details:credit-name", creditName)
        .addIgnoreNodes("common:created-date", "common:last-modified-date"))
      .addNodeRetriever("other-name:other-names", new XMLUtility.XMLUniversalRetriever<>()
        .addIgnoreAttributes("path").addIgnoreNodes("common:last-modified-date")
        .addNodeRetriever("other-name:other-name", otherNames))
      .addNodeRetriever("person:biography", biography)
      .addIgnoreNodes("researcher-url:researcher-urls", "email:emails", "address:addresses", "keyword:keywords")
      .addNodeRetriever("external-identifier:external-identifiers", new XMLUtility.XMLUniversalRetriever<>()
        .addIgnoreAttributes("path").addIgnoreNodes("common:last-modified-date")
        .addNodeRetriever("external-identifier:external-identifier", externalIds))
      .retrieve(root, new XMLUtility.XMLRetrCtxt(root, log));
  }

  /** One external-identifier:external-identifier (type, value, url, relationship). */
  static class ExternalId implements XMLUtility.XMLNodeRetriever<XMLUtility.XMLRetrCtxt> {
    final ORCID_Text type = new ORCID_Text(), value = new ORCID_Text(), url = new ORCID_Text(), relationship = new ORCID_Text();
    public void retrieve(Element e, XMLUtility.XMLRetrCtxt ctx) {
      new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
        .addIgnoreAttributes("put-code", "visibility", "display-index", "path")
        .addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source")
        .addNodeRetriever("common:external-id-type", type).addNodeRetriever("common:external-id-value", value)
        .addNodeRetriever("common:external-id-url", url).addNodeRetriever("common:external-id-relationship", relationship)
        .retrieve(e, ctx);
    }
  }

  /** "Family Given" (the same rule as ORCIDItems.PersonalDetails); the credit name when neither is given. */
  public String getFullName() {
    StringBuilder sb = new StringBuilder();
    if (familyName.hasValidText()) sb.append(familyName.getText());
    if (givenNames.hasValidText()) sb.append(sb.length() > 0 ? " " : "").append(givenNames.getText());
    if (sb.length() == 0 && creditName.hasValidText()) sb.append(creditName.getText());
    return sb.toString().replaceAll("\\s+", " ").strip();
  }

  /** The Scopus author ids among the external identifiers (type "Scopus Author ID", a numeric value). */
  public Iterable<UTLFId> getScopusAuthorIds() {
    List<UTLFId> l = new ArrayList<>();
    for (ExternalId x : externalIds.getList())
      if (x.type.hasValidText() && x.type.getText().equalsIgnoreCase("Scopus Author ID") && x.value.hasValidText()
        && x.value.getText().matches("[0-9]+")) l.add(Author.idHandler.createId(x.value.getText()));
    return l;
  }

  // The mirror: one row per person, and one row per external identifier.
  static final PgRDB.Column c_orcid = new PgRDB.Column("orcid"), c_family = new PgRDB.Column("family_name"),
    c_given = new PgRDB.Column("given_names"), c_credit = new PgRDB.Column("credit_name"), c_full = new PgRDB.Column("full_name"),
    c_other = new PgRDB.Column("other_names"), c_bio = new PgRDB.Column("biography"), c_modified = new PgRDB.Column("record_modified"),
    c_type = new PgRDB.Column("id_type"), c_value = new PgRDB.Column("id_value"), c_url = new PgRDB.Column("id_url"),
    c_rel = new PgRDB.Column("id_relationship");
  static final ExtRDB.ExtRDBTable t_person = new ExtRDB.ExtRDBTable("orcid_person", c_orcid.notNull(), c_family, c_given,
    c_credit, c_full, c_other, c_bio, c_modified);
  static final ExtRDB.ExtRDBTable t_extid = new ExtRDB.ExtRDBTable("orcid_person_external_id", c_orcid.notNull(), c_type,
    c_value, c_url, c_rel);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) {
    if (t_person.create(cluster, renew)) t_person.setReplicaIdentity(t_person.createIndex(c_orcid.notNull(), true));
    if (t_extid.create(cluster, renew)) t_extid.createIndex(c_orcid, false);
  }

  /** Mirrors the registered person record of the id (its UTLF timestamp when lastModified is 0). */
  public static void extrdbUpdate(UTLFId id, long lastModified) {
    String orcid = idHandler.getLocalId(id, 1);
    if (orcid == null) return;
    Person p;
    try {
      UTLF u = idHandler.resolve(id);
      p = u == null ? null : new Person(u);
    } catch (Exception ex) {
      System.err.println("Person.extrdbUpdate: " + id + ": " + ex);
      return;
    }
    if (p == null || !p.isAvailable()) { extrdbDelete(id, lastModified); return; }
    if (lastModified == 0) lastModified = p.getUTLFTimestamp();
    ArrayList<PgRDB.Value> cvs = new ArrayList<>();
    cvs.add(c_orcid.createValue(orcid));
    add(cvs, c_family, p.familyName.getText());
    add(cvs, c_given, p.givenNames.getText());
    add(cvs, c_credit, p.creditName.getText());
    add(cvs, c_full, p.getFullName());
    List<String> others = new ArrayList<>();
    for (ORCID_OtherName o : p.otherNames.getList()) if (o.hasValidText()) others.add(o.getText());
    add(cvs, c_other, String.join("; ", others));
    add(cvs, c_bio, p.biography.getText());
    if (p.lastModified.getEpochMillisecond() >= 0) add(cvs, c_modified, Instant.ofEpochMilli(p.lastModified.getEpochMillisecond()).toString());
    PgRDB.Where where = new PgRDB.Where(c_orcid.eq(orcid));
    t_person.deleteAndInsert(lastModified, where, cvs);
    ArrayList<ArrayList<PgRDB.Value>> rows = new ArrayList<>();
    for (ExternalId x : p.externalIds.getList()) {
      ArrayList<PgRDB.Value> r = new ArrayList<>();
      r.add(c_orcid.createValue(orcid));
      add(r, c_type, x.type.getText());
      add(r, c_value, x.value.getText());
      add(r, c_url, x.url.getText());
      add(r, c_rel, x.relationship.getText());
      rows.add(r);
    }
    t_extid.deleteAndMultipleInsert(lastModified, where, rows);
  }

  private static void add(List<PgRDB.Value> cvs, PgRDB.Column c, String v) {
    if (v != null && !v.isBlank()) cvs.add(c.createValue(v));
  }

  public static void extrdbDelete(UTLFId id, long lastModified) {
    String orcid = idHandler.getLocalId(id, 1);
    if (orcid == null) return;
    t_person.delete(new PgRDB.Where(c_orcid.eq(orcid)));
    t_extid.delete(new PgRDB.Where(c_orcid.eq(orcid)));
  }

  public static void extrdbFlush() { t_person.flush(); }
}
