// Working replacement for the maker's library: the caption (display text) of a datum or tuple.
package jp.ac.tokushima_u.edb;

public class EdbCaption {
  final String main;

  public EdbCaption(String main) { this.main = main == null ? "" : main; }

  public String getMain() { return main; }

  @Override public String toString() { return main; }
}
