// Working replacement for the maker's library: a Scopus affiliation (affiliation-retrieval-response): AFID, name, address.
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

public class Affiliation extends Common {
  public static final Scopus.AffiliationIdHandler<Affiliation> idHandler = new Scopus.AffiliationIdHandler<>("affiliation");

  private String afid, name, address, city, country;
  private int documents = -1;

  public Affiliation(UTLF u, PrintWriter wr) throws UTLFException, IOException {
    Element root = parseXML(u);
    if (root == null || !"affiliation-retrieval-response".equals(root.getNodeName())) return;
    Element core = child(root, "coredata");
    String ident = text(core, "dc:identifier");
    if (ident != null) afid = ident.replaceFirst("^AFFILIATION_ID:", "");
    if (!idHandler.checkIDText(afid)) afid = null;
    documents = (int) number(text(core, "document-count"));
    name = text(root, "affiliation-name");
    address = text(root, "address");
    city = text(root, "city");
    country = text(root, "country");
    print(wr, "AFID", afid, "Name", name, "Address", address, "City", city, "Country", country, "Documents", documents < 0 ? null : documents);
  }

  public boolean isAvailable() { return afid != null && name != null; }

  public String getName() { return name; }

  static final PgRDB.Column c_afid = new PgRDB.Column("afid"), c_name = new PgRDB.Column("name"), c_address = new PgRDB.Column("address"),
    c_city = new PgRDB.Column("city"), c_country = new PgRDB.Column("country"), c_documents = new PgRDB.Column("documents", "integer");
  static final PgRDB.Column[] columns = {c_name, c_address, c_city, c_country, c_documents};
  static final Mirror<Affiliation> mirror = new Mirror<Affiliation>(idHandler, c_afid, u -> new Affiliation(u, null), Affiliation::isAvailable)
    .table("scopus_affiliation", a -> List.of(row(columns, a.name, a.address, a.city, a.country, a.documents < 0 ? null : a.documents)), columns);

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { mirror.create(cluster, renew); }
  public static void extrdbFlush() { mirror.flush(); }
  public static void extrdbUpdate(UTLFId id, long lastModified) { mirror.update(id, lastModified); }
  public static void extrdbDelete(UTLFId id, long lastModified) { mirror.delete(id); }
}
