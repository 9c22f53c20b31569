// Working replacement for the maker's library: a UTLF string content object.
package jp.ac.tokushima_u.db.utlf.content;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UString extends UObject {
  private final String text;
  public UString(String text) { this.text = text == null ? "" : text; }
  public String getText() { return text; }
  @Override public Element toElement(Document doc) { Element e = element(doc, "string"); e.setTextContent(text); return e; }
  @Override public UObject copy() { return this; }
  @Override public String toString() { return text; }
}
