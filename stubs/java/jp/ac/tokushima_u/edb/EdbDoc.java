// Working replacement for the maker's library: a document writer (the format is a subclass, e.g.
// edb.doc.XML) and the list items EdbPrint puts into it.
package jp.ac.tokushima_u.edb;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class EdbDoc {
  protected final PrintWriter out;

  protected EdbDoc(EDB edb, PrintWriter out) { this.out = out; }

  public static EdbDoc getInstance(EDB edb, Class<? extends EdbDoc> format, PrintWriter out) throws IOException {
    try {
      return format.getConstructor(EDB.class, PrintWriter.class).newInstance(edb, out);
    } catch (ReflectiveOperationException ex) {
      throw new IOException("no document format " + format.getName(), ex);
    }
  }

  public static class ItemLabel {
    public final int number;
    public ItemLabel(int number) { this.number = number; }
    @Override public String toString() { return Integer.toString(number); }
  }

  /** The content of a list item: a tuple. */
  public static class Content {
    public final EdbTuple tuple;
    Content(EdbTuple tuple) { this.tuple = tuple; }
  }

  public static class ListItem {
    public final ItemLabel label;
    public final List<Content> contents = new ArrayList<>();
    ListItem(ItemLabel label) { this.label = label; }
    public ListItem add(Content c) { contents.add(c); return this; }
  }

  public static ListItem createListItem(ItemLabel label) { return new ListItem(label); }

  protected abstract void documentStart(String mode);
  protected abstract void listStart(int start);
  protected abstract void listItem(ListItem item);
  protected abstract void listEnd();
  protected abstract void documentEnd();

  /** Flushes; IOException if the writer failed. */
  protected void flush() throws IOException {
    out.flush();
    if (out.checkError()) throw new IOException("document writer failed");
  }
}
