// Stand-in for the EDB server and its client session: a file-backed EDB. Each tuple is one XML
// file "<eid>.xml" in the folder named by the setting edb.dir (format: see EdbTuple.toXML).
// Sign-in is a plain stand-in: any password is accepted.
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbMagazine;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

public class EDB {
  /** The last connected session; tuples built outside the EDB resolve references through it. */
  public static volatile EDB current;
  private static final Pattern QUERY = Pattern.compile("([\\w-]+)(?:\\.\\{(@\\.[\\w.-]+|[\\w-]+\\.[\\w.-]+)=([^}]*)\\})?");
  private final File dir;
  private final Map<EdbEID, EdbTuple> cache = new ConcurrentHashMap<>();
  private boolean connected, staff;
  private EdbEID operator = EdbEID.NULL;
  private EdbTrace tracer;

  public EDB() {
    String d = System.getProperty("edb.dir");
    dir = d == null ? null : new File(d);
  }

  public static EdbTuple newTuple(String table) {
    switch (table) {
      case "article": return new EdbArticle();
      case "person": return new EdbPerson();
      case "magazine": return new EdbMagazine();
      default: return new EdbTuple(table);
    }
  }

  /** Anonymous connection: the data folder must exist. */
  public boolean connect() {
    if (dir == null || !dir.isDirectory()) {
      trace("EDB data folder (edb.dir) not found: " + dir);
      return false;
    }
    connected = true;
    current = this;
    return true;
  }

  public boolean connect(EdbEID user, char[] password) {
    if (user == null || !user.isValid() || password == null || !connect()) return false;
    operator = user;
    return true;
  }

  /** Connection by a PKCS#12 client certificate file; the stand-in needs only a readable file. */
  public boolean connect(String pkcs12File, char[] password) {
    if (pkcs12File == null || !new File(pkcs12File).canRead() || password == null) {
      trace("PKCS#12 file not readable: " + pkcs12File);
      return false;
    }
    return connect();
  }

  public EdbEID operator() { return operator; }

  public boolean loginAsStaff(char[] password) {
    staff = connected && password != null;
    return staff;
  }

  public boolean isStaff() { return staff; }
  public void purgeObjects() { cache.clear(); }
  public void setTrace(EdbTrace t) { tracer = t; }
  public void setTextOperationVerbose(boolean b) { }
  public void egBegin() { }
  public void egEnd() { }

  public void egClose() {
    connected = false;
    cache.clear();
    if (current == this) current = null;
  }

  public void trace(String s) {
    if (tracer != null) tracer.edbTraceWarningPrint(s);
    else System.err.println(s);
  }

  public void trace(Throwable ex) { trace(String.valueOf(ex)); }

  private File fileOf(EdbEID eid) { return new File(dir, eid + ".xml"); }

  private EdbTuple load(EdbEID eid) {
    File f = fileOf(eid);
    if (!f.isFile()) return null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      EdbTuple t = EdbTuple.fromXML(dbf.newDocumentBuilder().parse(f).getDocumentElement());
      if (!t.eid.equals(eid)) throw new IOException("EID " + t.eid + " in " + f);
      t.edb = this;
      return t;
    } catch (Exception ex) {
      trace("EDB: cannot read " + f + ": " + ex);
      return null;
    }
  }

  /** The tuple with this EID, or null if it does not exist. */
  public EdbTuple getTuple(EdbEID eid) {
    if (!connected || eid == null || !eid.isValid()) return null;
    EdbTuple t = cache.get(eid);
    if (t == null && (t = load(eid)) != null) cache.put(eid, t);
    return t;
  }

  public <T extends EdbTuple> T getTuple(Class<T> cls, EdbEID eid) {
    EdbTuple t = getTuple(eid);
    return cls.isInstance(t) ? cls.cast(t) : null;
  }

  public EdbArticle getArticle(EdbEID eid) { return getTuple(EdbArticle.class, eid); }
  public EdbPerson getPerson(EdbEID eid) { return getTuple(EdbPerson.class, eid); }
  public EdbPerson getPerson(EdbDatum d) { return d != null && d.eidIsValid() ? getPerson(d.eid()) : null; }

  /** All EIDs stored in the data folder, ascending. */
  private List<EdbEID> allEIDs() {
    List<EdbEID> l = new ArrayList<>();
    String[] names = connected ? dir.list() : null;
    if (names != null) for (String n : names) if (n.matches("[1-9]\\d{0,8}\\.xml")) l.add(new EdbEID(Integer.parseInt(n.substring(0, n.length() - 4))));
    Collections.sort(l);
    return l;
  }

  /**
   * The catalogue of a table ("article"), or of its tuples matching a condition:
   * "article.{@.crid=ANY}" (having the column) or "article.{@.crid=TEXT}" (a datum with that text).
   */
  public EdbCatalogue egLook(String query) {
    EdbCatalogue ca = new EdbCatalogue(this);
    Matcher m = QUERY.matcher(query == null ? "" : query.trim());
    if (!m.matches()) {
      trace("EDB: bad query: " + query);
      return ca;
    }
    for (EdbEID eid : allEIDs()) {
      EdbTuple t = getTuple(eid);
      if (t == null || !t.table.equals(m.group(1))) continue;
      if (m.group(2) != null && !matches(t, m.group(2), m.group(3).trim())) continue;
      ca.add(eid, t);
    }
    return ca;
  }

  private static boolean matches(EdbTuple t, String xn, String v) {
    for (EdbDatum d : t.iterable(xn))
      if ("ANY".equals(v) ? d.EnglishIsUsable() || d.JapaneseIsUsable() || d.eidIsValid() : v.equals(d.getUsableEnglish()) || v.equals(d.getUsableJapanese()) || v.equals(d.eid().toString())) return true;
    return false;
  }

  /** The catalogue of the tuples of table txn that have data in column cxn. */
  public EdbCatalogue egLook(String txn, String cxn) {
    return egLook(txn + ".{" + (cxn.startsWith("@.") || !cxn.contains(".") ? cxn : "@" + cxn.substring(cxn.indexOf('.'))) + "=ANY}");
  }

  /** True when the session is connected and the tuple is a stored one of the same table. */
  public boolean egUpdatable(EdbTuple t) {
    if (!connected || t == null || !t.eid.isValid()) return false;
    EdbTuple s = getTuple(t.eid);
    return s != null && s.table.equals(t.table);
  }

  /** Writes the tuple back to its file with a new mtime; null on failure. */
  public synchronized EdbGate.ResEETX egUpdate(EdbTuple t) {
    if (!egUpdatable(t)) return null;
    EdbTuple s = getTuple(t.eid);
    long mtime = Math.max(System.currentTimeMillis() / 1000L, s.mtime + 1);
    EdbTuple n = t.duplicate();
    n.mtime = mtime;
    n.edb = this;
    File f = fileOf(t.eid), tmp = new File(dir, t.eid + ".xml.tmp");
    try {
      Files.write(tmp.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + n.toXML()).getBytes(StandardCharsets.UTF_8));
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException ex) {
      trace(ex);
      return null;
    }
    cache.put(t.eid, n);
    t.mtime = mtime;
    return new EdbGate.ResEETX(t.eid, mtime);
  }

  /** A UTLF record from the repository (the utlf.repository folder); null if absent. */
  public UTLF egRepGet(UTLFId id) {
    try {
      return new UTLFRepositoryResolver(Logistics.createRepositoryClient(true, false), 1).resolve(id);
    } catch (Exception ex) {
      trace(ex);
      return null;
    }
  }
}
