// Working replacement for the maker's library: prints listings of tuples into an EdbDoc.
package jp.ac.tokushima_u.edb;

import java.io.IOException;

public class EdbPrint {
  final String mode;
  final EdbDoc doc;

  EdbPrint(String mode, EdbDoc doc) { this.mode = mode; this.doc = doc; }

  /** A printer; mode "CATALOGUE" lists whole tuples. */
  public static EdbPrint getInstance(EDB edb, String mode, EdbDoc doc) throws IOException {
    if (!"CATALOGUE".equals(mode)) throw new IOException("unsupported print mode: " + mode);
    return new EdbPrint(mode, doc);
  }

  public void printStart() { doc.documentStart(mode); }
  public void listingStart(int start) { doc.listStart(start); }
  public EdbDoc.Content createContent(EdbTuple t) { return new EdbDoc.Content(t); }
  public void print(EdbDoc.ListItem item) { doc.listItem(item); }
  public void listingEnd() { doc.listEnd(); }

  public void printEnd() throws IOException {
    doc.documentEnd();
    doc.flush();
  }
}
