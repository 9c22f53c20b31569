// Working replacement for the maker's library: mirror tables in an external PostgreSQL database (JDBC), written in buffered batches.
package jp.ac.tokushima_u.db.logistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jp.ac.tokushima_u.db.common.PgRDB;
import static jp.ac.tokushima_u.db.common.PgRDB.quote;

/** One member database of a cluster: a JDBC connection to the URL, opened on first use. */
public class ExtRDB {
  /** Every mirror row carries the record's last modification time and the time the row was written. */
  public static final String LASTMODIFIED = "lastmodified", REFRESHED = "refreshed";
  static final int MAX_PENDING = 500;

  final String url;
  private Connection conn;

  public ExtRDB(String url) { this.url = url; }

  synchronized Connection connection() throws SQLException {
    if (conn == null || conn.isClosed()) {
      conn = DriverManager.getConnection(url);
      conn.setAutoCommit(false);
    }
    return conn;
  }

  synchronized void disconnect() {
    try { if (conn != null) conn.close(); } catch (SQLException ex) {}
    conn = null;
  }

  @FunctionalInterface
  interface Work<T> { T run(Connection c) throws SQLException; }

  /** Statements applied together to one table, in one transaction. */
  static class Unit {
    final String table;
    final List<String> sqls = new ArrayList<>();
    final List<Object[]> params = new ArrayList<>();
    Unit(String table) { this.table = table; }
    Unit add(String sql, Object... ps) { sqls.add(sql); params.add(ps); return this; }
    void run(Connection c) throws SQLException {
      for (int i = 0; i < sqls.size(); i++) update(c, sqls.get(i), params.get(i));
    }
  }

  static int update(Connection c, String sql, Object... ps) throws SQLException {
    try (PreparedStatement st = c.prepareStatement(sql)) {
      for (int i = 0; i < ps.length; i++) st.setObject(i + 1, ps[i]);
      st.execute();
      return st.getUpdateCount();
    }
  }

  static OffsetDateTime time(long epochMs) { return OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneOffset.UTC); }

  /**
   * The members (n connections to one database). Table writes wait in a buffer; they are applied
   * when MAX_PENDING units are waiting, when the oldest is older than ms, and by flushAll().
   */
  public static class Cluster {
    final long ms;
    final BlockingQueue<ExtRDB> idle;
    final Set<String> tables = ConcurrentHashMap.newKeySet(), renewed = ConcurrentHashMap.newKeySet();
    private final Object flushLock = new Object();
    private ArrayList<Unit> pending = new ArrayList<>();
    private long oldest;

    public Cluster(Function<String, ? extends ExtRDB> factory, String url, int n, long ms) {
      this.ms = ms;
      idle = new ArrayBlockingQueue<>(Math.max(1, n));
      for (int i = 0; i < Math.max(1, n); i++) idle.add(factory.apply(url));
      try {
        idle.peek().connection();
      } catch (SQLException ex) {
        throw new IllegalStateException("ExtRDB: cannot connect to " + url.replaceAll("\\?.*", "") + ": " + ex.getMessage(), ex);
      }
    }

    /** Runs work on an idle member and commits; on failure rolls back (drops a broken connection) and throws. */
    <T> T run(Work<T> work) throws SQLException {
      ExtRDB m;
      try { m = idle.take(); } catch (InterruptedException ex) { throw new SQLException(ex); }
      try {
        Connection c = m.connection();
        try {
          T t = work.run(c);
          c.commit();
          return t;
        } catch (SQLException ex) {
          try { c.rollback(); } catch (SQLException ex2) { m.disconnect(); }
          throw ex;
        }
      } finally { idle.add(m); }
    }

    void add(Unit u) {
      boolean full;
      synchronized (this) {
        long now = System.currentTimeMillis();
        if (pending.isEmpty()) oldest = now;
        pending.add(u);
        full = pending.size() >= MAX_PENDING || now - oldest >= ms;
      }
      if (full) flushAll();
    }

    /** Applies every buffered write: each table's units in order, the tables in parallel on the members. */
    public void flushAll() {
      synchronized (flushLock) {
        ArrayList<Unit> units;
        synchronized (this) { units = pending; pending = new ArrayList<>(); }
        LinkedHashMap<String, List<Unit>> groups = new LinkedHashMap<>();
        for (Unit u : units) groups.computeIfAbsent(u.table, k -> new ArrayList<>()).add(u);
        groups.values().parallelStream().forEach(this::apply);
      }
    }

    /** All units in one transaction; if that fails, each unit on its own, reporting the ones that fail. */
    private void apply(List<Unit> units) {
      try {
        run(c -> { for (Unit u : units) u.run(c); return null; });
      } catch (SQLException ex) {
        for (Unit u : units) {
          try { run(c -> { u.run(c); return null; }); }
          catch (SQLException ex2) { System.err.println("ExtRDB: " + u.table + ": " + ex2.getMessage()); }
        }
      }
    }

    /** Deletes the rows of every table of this cluster that were not written since the limit (epoch ms). */
    public void sweepAll(long limit) {
      flushAll();
      for (String t : tables) {
        try { run(c -> update(c, "DELETE FROM " + quote(t) + " WHERE " + REFRESHED + " < ?", time(limit))); }
        catch (SQLException ex) { System.err.println("ExtRDB: sweep " + t + ": " + ex.getMessage()); }
      }
    }
  }

  /** The handle of an index made by createIndex. */
  public static class Idx {
    public final String name;
    Idx(String name) { this.name = name; }
  }

  /** One mirror table: the given columns plus lastmodified and refreshed. Without a cluster (no create) it does nothing. */
  public static class ExtRDBTable {
    public final String name;
    final PgRDB.Column[] columns;
    volatile Cluster cluster;

    public ExtRDBTable(String name, PgRDB.Column... columns) { this.name = name; this.columns = columns; }

    /** Makes the table (dropping it first when renew, once per run); true if it made it. */
    public boolean create(Cluster cluster, boolean renew) {
      if (cluster == null) return false;
      this.cluster = cluster;
      StringBuilder defs = new StringBuilder();
      for (PgRDB.Column col : columns) defs.append(col.definition()).append(", ");
      defs.append(LASTMODIFIED).append(" timestamptz NOT NULL, ").append(REFRESHED).append(" timestamptz NOT NULL");
      return ddl(c -> {
        update(c, "SELECT pg_advisory_xact_lock(hashtext(?))", name);
        if (renew && cluster.renewed.add(name)) update(c, "DROP TABLE IF EXISTS " + quote(name));
        try (PreparedStatement st = c.prepareStatement("SELECT to_regclass(?) IS NOT NULL")) {
          st.setString(1, quote(name));
          try (ResultSet rs = st.executeQuery()) { if (rs.next() && rs.getBoolean(1)) { cluster.tables.add(name); return false; } }
        }
        cluster.tables.add(name);
        update(c, "CREATE TABLE " + quote(name) + " (" + defs + ")");
        update(c, "CREATE INDEX ON " + quote(name) + " (" + REFRESHED + ")");
        return true;
      }, "create");
    }

    public Idx createIndex(PgRDB.Column column, boolean unique) {
      Idx idx = new Idx(name + "_" + column.name + (unique ? "_key" : "_idx"));
      ddl(c -> update(c, "CREATE " + (unique ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " + quote(idx.name)
        + " ON " + quote(name) + " (" + quote(column.name) + ")"), "createIndex");
      return idx;
    }

    public void setReplicaIdentity(Idx idx) {
      ddl(c -> update(c, "ALTER TABLE " + quote(name) + " REPLICA IDENTITY USING INDEX " + quote(idx.name)), "setReplicaIdentity");
    }

    /** Runs DDL at once; false if there is no cluster, the work said false, or it failed. */
    private boolean ddl(Work<?> work, String what) {
      if (cluster == null) return false;
      try { return !Boolean.FALSE.equals(cluster.run(work)); }
      catch (SQLException ex) { System.err.println("ExtRDB: " + what + " " + name + ": " + ex.getMessage()); return false; }
    }

    /** Replaces the rows matching where with one row stamped lastModified. */
    public void deleteAndInsert(long lastModified, PgRDB.Where where, Collection<? extends PgRDB.Value> values) {
      deleteAndMultipleInsert(lastModified, where, List.of(values));
    }

    /** Replaces the rows matching where with these rows (none if empty), stamped lastModified and refreshed now. */
    public void deleteAndMultipleInsert(long lastModified, PgRDB.Where where, Collection<? extends Collection<? extends PgRDB.Value>> rows) {
      Cluster cl = cluster;
      if (cl == null) return;
      Unit u = deleteUnit(where);
      for (Collection<? extends PgRDB.Value> row : rows) {
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        Object[] ps = new Object[row.size() + 1];
        int i = 0;
        for (PgRDB.Value v : row) {
          cols.append(quote(v.column.name)).append(", ");
          marks.append("?, ");
          ps[i++] = v.value;
        }
        ps[i] = time(lastModified);
        u.add("INSERT INTO " + quote(name) + " (" + cols + LASTMODIFIED + ", " + REFRESHED + ") VALUES (" + marks + "?, now())", ps);
      }
      cl.add(u);
    }

    /** Deletes the rows matching where. */
    public void delete(PgRDB.Where where) {
      Cluster cl = cluster;
      if (cl != null) cl.add(deleteUnit(where));
    }

    private Unit deleteUnit(PgRDB.Where where) {
      return new Unit(name).add("DELETE FROM " + quote(name) + " WHERE " + where.sql(), where.cond.value);
    }

    /** Applies the buffered writes (for the record classes' extrdbFlush). */
    public void flush() {
      Cluster cl = cluster;
      if (cl != null) cl.flushAll();
    }
  }

}
