// Working replacement for the maker's library: the XML document format of EdbDoc.
package jp.ac.tokushima_u.edb.doc;

import java.io.PrintWriter;

import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;

public class XML extends EdbDoc {
  public XML(EDB edb, PrintWriter out) { super(edb, out); }

  @Override protected void documentStart(String mode) {
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<edb-document mode=\"" + mode + "\">\n");
  }

  @Override protected void listStart(int start) { out.print("<list start=\"" + start + "\">\n"); }

  @Override protected void listItem(ListItem item) {
    out.print("<item label=\"" + item.label + "\">\n");
    for (Content c : item.contents) out.print(c.tuple.toXML());
    out.print("</item>\n");
  }

  @Override protected void listEnd() { out.print("</list>\n"); }
  @Override protected void documentEnd() { out.print("</edb-document>\n"); }
}
