// Working replacement for the maker's library: ids and id handlers of the outside systems, the repository link, equivalent ids.
package jp.ac.tokushima_u.db.logistics;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
  /** The external-RDB cluster; null unless setupExtRDBCluster ran. */
  public static ExtRDB.Cluster extrdbCluster;
  private static volatile UTLFResolver utlfResolver;

  public static void setupExtRDBCluster(Function<String, ? extends ExtRDB> factory, String url, int n, long ms) {
    extrdbCluster = new ExtRDB.Cluster(factory, url, n, ms);
  }
  /** The repository stand-in in the folder named by the setting utlf.repository (ssl: RMI over SSL, nothing to do here). */
  public static UTLFRepositoryClient createRepositoryClient(boolean connect, boolean ssl) throws IOException {
    String d = System.getProperty("utlf.repository");
    if (d == null || d.isBlank()) throw new IOException("The UTLF repository is not set (-Dutlf.repository=DIR)");
    return new UTLFRepositoryClient(new File(d));
  }
  public static void setUTLFResolver(UTLFResolver r) { utlfResolver = r; }
  public static UTLFResolver getUTLFResolver() { return utlfResolver; }

  private static final Pattern PEM = Pattern.compile("-----BEGIN CERTIFICATE-----.+?-----END CERTIFICATE-----", Pattern.DOTALL);
  /** The PEM blocks of the file named by the setting logistics.rootcerts (none when it is not set). */
  public static List<String> getRootCertificates() throws IOException {
    List<String> l = new ArrayList<>();
    String f = System.getProperty("logistics.rootcerts");
    if (f == null || f.isBlank()) return l;
    Matcher m = PEM.matcher(Files.readString(new File(f).toPath(), StandardCharsets.US_ASCII));
    while (m.find()) l.add(m.group() + "\n");
    if (l.isEmpty()) throw new IOException("No certificate in " + f);
    return l;
  }
  /** True for an id of its handler whose local id has the handler's form. */
  public static boolean isValid(Id<?> id) { return id != null && id.handler.isHandlerOf(id) && id.handler.checkIDText(id.getLocalId(1)); }
  public static long getUTLFTimestamp(UTLF u) { return u == null ? 0L : u.getTimestamp(); }

  /** A UTLF id known to be of one handler's system and kind. */
  public static class Id<H> extends UTLFId {
    private final IdHandler<?> handler;
    protected Id(IdHandler<?> handler, UTLFId id) { super(id); this.handler = handler; }
  }

  /**
   * The ids of one system and kind, utlf://SYSTEM/KIND/LOCALID: createId(local id) builds them, getLocalId(id, 1) gives the
   * local id back. checkIDText tests the local id against the pattern (after normalize) and checkLocalId (check digits).
   */
  public static class IdHandler<T> {
    protected final String system, kind;
    private final Pattern pattern;
    public IdHandler(String system, String kind, String localIdRegex) {
      new UTLFId(system, kind);
      this.system = system; this.kind = kind; pattern = Pattern.compile(localIdRegex);
    }
    public String getSystemId() { return system; }
    /** The local id as written in ids (trimmed; subclasses may fold case). */
    protected String normalize(String localId) { return localId.trim(); }
    /** A further check of a local id that matches the pattern (e.g. a check digit). */
    protected boolean checkLocalId(String localId) { return true; }
    public boolean checkIDText(String text) {
      if (text == null) return false;
      String s = normalize(text);
      return pattern.matcher(s).matches() && checkLocalId(s);
    }
    public UTLFId createId(String localId) {
      if (localId == null || localId.isBlank()) throw new IllegalArgumentException("No local id for " + system + "/" + kind);
      return new Id<T>(this, new UTLFId(system, kind, normalize(localId)));
    }
    /** The id as an Id of this handler, or null when it is not one. */
    public <H> Id<H> createId(UTLFId id) { return isHandlerOf(id) ? new Id<H>(this, id) : null; }
    public boolean isHandlerOf(UTLFId id) { return id != null && system.equals(id.getSystemId()) && kind.equals(id.getKind()); }
    /** Local-id part of an id of this handler; null for a foreign id. */
    public String getLocalId(UTLFId id, int part) { return isHandlerOf(id) ? id.getLocalId(part) : null; }
    /** The record of the id through the resolver set by setUTLFResolver (null when absent). */
    public UTLF resolve(UTLFId id) throws UTLFException, IOException {
      UTLFResolver r = utlfResolver;
      if (r == null) throw new IOException("No UTLF resolver is set");
      return r.resolve(id);
    }
    /** Resolves the id and wraps the record (createUTLFHandler); null when absent or failing (reported on log). */
    public UTLFHandler resolveAndCreateUTLFHandler(Id<?> id, PrintWriter log) {
      try {
        UTLF u = isHandlerOf(id) ? resolve(id) : null;
        return u == null ? null : createUTLFHandler(u, log);
      } catch (UTLFException | IOException | RuntimeException ex) {
        if (log != null) log.println(id + ": " + ex);
        return null;
      }
    }
    protected UTLFHandler createUTLFHandler(UTLF u, PrintWriter log) { return new UTLFHandler(u); }
    @Override public String toString() { return system + "/" + kind; }
  }

  /** A record wrapped for reading. */
  public static class UTLFHandler {
    protected final UTLF utlf;
    public UTLFHandler(UTLF u) { utlf = u; }
    public long getUTLFTimestamp() { return Logistics.getUTLFTimestamp(utlf); }
    /** The bytes of the record's first data object, or null. */
    public byte[] getUTLFData() {
      if (utlf == null) return null;
      List<UData> l = utlf.getAllObjects(UData.class);
      return l.isEmpty() ? null : l.get(0).getData();
    }
    /** Those bytes as text, or null. */
    public String getUTLFDataAsString(Charset cs) { byte[] b = getUTLFData(); return b == null ? null : new String(b, cs); }
  }

  /**
   * Equivalent ids: the record of an id holds references (utlf:reference, anywhere in its content) to the ids it is
   * equal to. With transitive, the records of those ids are followed too (each once).
   */
  public static class EqIdRetriever {
    private final UTLFResolver resolver;
    private final boolean transitive;
    public EqIdRetriever(UTLFResolver resolver, boolean transitive) { this.resolver = resolver; this.transitive = transitive; }
    /** The ids equivalent to id that handler handles (not id itself); unreadable records are skipped. */
    public List<Id<?>> retrieveEqIds(UTLFId id, IdHandler<?> handler) {
      Set<UTLFId> seen = new HashSet<>(), found = new LinkedHashSet<>();
      Deque<UTLFId> todo = new ArrayDeque<>();
      if (id != null) { todo.add(id); seen.add(id); }
      while (!todo.isEmpty()) {
        UTLF u;
        try { u = resolver.resolve(todo.poll()); } catch (UTLFException | IOException ex) { continue; }
        if (u == null) continue;
        for (UReference r : u.getAllObjects(UReference.class)) {
          UTLFId t = r.toUTLFId();
          if (!seen.add(t)) continue;
          if (handler.isHandlerOf(t)) found.add(t);
          if (transitive) todo.add(t);
        }
      }
      List<Id<?>> l = new ArrayList<>();
      for (UTLFId t : found) l.add(handler.createId(t));
      return l;
    }
  }
}
