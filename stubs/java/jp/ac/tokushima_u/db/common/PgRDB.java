// Working replacement for the maker's library: PostgreSQL column definitions, column=value pairs and WHERE clauses.
package jp.ac.tokushima_u.db.common;

public class PgRDB {

  /** Quotes an SQL identifier. */
  public static String quote(String name) { return "\"" + name.replace("\"", "\"\"") + "\""; }

  public static class Column {
    public final String name;
    public final String type;
    public final boolean notNull;

    public Column(String name) { this(name, "text"); }
    /** A column of the given SQL type (e.g. "integer"); plain columns are text. */
    public Column(String name, String type) { this(name, type, false); }
    Column(String name, String type, boolean notNull) { this.name = name; this.type = type; this.notNull = notNull; }

    public Column notNull() { return new Column(name, type, true); }
    public Value createValue(String value) { return new Value(this, value); }
    public Value createValue(int value) { return new Value(this, value); }
    public Cond eq(String value) { return new Cond(this, value); }
    /** The column's definition in CREATE TABLE. */
    public String definition() { return quote(name) + " " + type + (notNull ? " NOT NULL" : ""); }
  }

  public static class Value {
    public final Column column;
    public final Object value;
    Value(Column column, Object value) { this.column = column; this.value = value; }
  }

  public static class Cond {
    public final Column column;
    public final Object value;
    Cond(Column column, Object value) { this.column = column; this.value = value; }
  }

  public static class Where {
    public final Cond cond;
    public Where(Cond cond) { this.cond = cond; }
    /** The clause with one parameter marker, e.g. {@code "pmid" = ?}. */
    public String sql() { return quote(cond.column.name) + " = ?"; }
  }

}
