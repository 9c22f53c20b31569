// Working replacement for the maker's library: a Scopus author profile (author-retrieval-response): author id, name, ORCID, current affiliation.
package jp.ac.tokushima_u.db.logistics.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class AuthorProfile extends Common {
  public static final Scopus.AuthorIdHandler<AuthorProfile> idHandler = new Scopus.AuthorIdHandler<>("author-profile");

  private String auid, orcid, surname, givenName, indexedName, afid, affiliation, country;
  private int documents = -1, citedBy = -1;

  public AuthorProfile(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    Element root = parseXML(u);
    if (root == null || !"author-retrieval-response".equals(root.getNodeName())) {
      // a list answer holds the profile as its first element
      List<Element> l = children(root, "author-retrieval-response");
      root = l.isEmpty() ? null : l.get(0);
    }
    if (root == null) return;
    Element core = child(root, "coredata");
    String ident = text(core, "dc:identifier");
    if (ident != null) auid = ident.replaceFirst("^AUTHOR_ID:", "");
    if (!Author.idHandler.checkIDText(auid)) auid = null;
    orcid = text(core, "orcid");
    documents = (int) number(text(core, "document-count"));
    citedBy = (int) number(text(core, "cited-by-count"));
    Element name = child(root, "author-profile/preferred-name");
    surname = text(name, "surname");
    givenName = text(name, "given-name");
    indexedName = text(name, "indexed-name");
    Element aff = child(root, "author-profile/affiliation-current/affiliation");
    if (aff == null) aff = child(root, "affiliation-current/affiliation");
    afid = attr(aff, "affiliation-id");
    affiliation = text(aff, "ip-doc/afdispname");
    if (affiliation == null) affiliation = text(aff, "ip-doc/preferred-name");
    country = text(aff, "ip-doc/address/country");
    print(wr, "Author ID", auid, "Name", getFullName(), "ORCID", orcid, "Affiliation", affiliation, "AFID", afid,
      "Country", country, "Documents", documents < 0 ? null : documents, "Cited by", citedBy < 0 ? null : citedBy);
  }

  public boolean isAvailable() { return auid != null; }

  /** The author id the profile states (the one it moved to, when Scopus merged the requested author). */
  public UTLFId getAuthorId() { return auid == null ? null : Author.idHandler.createId(auid); }

  public UTLFId getORCID() {
    return orcid != null && jp.ac.tokushima_u.db.logistics.orcid.ID.idHandler.checkIDText(orcid)
      ? jp.ac.tokushima_u.db.logistics.orcid.ID.idHandler.createId(orcid) : null;
  }

  public String getFullName() {
    if (surname != null) return givenName == null ? surname : givenName + " " + surname;
    return indexedName;
  }

  static final PgRDB.Column c_auid = new PgRDB.Column("auid"), c_eauid = new PgRDB.Column("current_auid"), c_name = new PgRDB.Column("name"),
    c_orcid = new PgRDB.Column("orcid"), c_afid = new PgRDB.Column("afid"), c_affiliation = new PgRDB.Column("affiliation"),
    c_country = new PgRDB.Column("country"), c_documents = new PgRDB.Column("documents", "integer"), c_citedby = new PgRDB.Column("citedby", "integer");
  static final PgRDB.Column[] columns = {c_eauid, c_name, c_orcid, c_afid, c_affiliation, c_country, c_documents, c_citedby};
  static final Mirror<AuthorProfile> mirror = new Mirror<AuthorProfile>(idHandler, c_auid, u -> new AuthorProfile(u, null), AuthorProfile::isAvailable)
    .table("scopus_author_profile", p -> List.of(row(columns, p.auid, p.getFullName(), p.orcid, p.afid, p.affiliation, p.country,
      p.documents < 0 ? null : p.documents, p.citedBy < 0 ? null : p.citedBy)), columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
  public static void extrdbDelete(UTLFId id, long lastModified) { mirror.delete(id); }
}
