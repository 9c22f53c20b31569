// Working replacement for the maker's library: a UTLF data content object (a mimetype and the encapsulated bytes).
package jp.ac.tokushima_u.db.utlf.content;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jp.ac.tokushima_u.db.utlf.UTLFException;

/** Written base64-encoded (encoding="base64"); read also as plain UTF-8 text when there is no encoding attribute. */
public class UData extends UObject {
  private final String mimetype;
  private final byte[] data;
  public UData(String mimetype, byte[] data) { this.mimetype = mimetype == null ? "application/octet-stream" : mimetype; this.data = data.clone(); }
  public UData(String mimetype, CharSequence text) { this(mimetype, text.toString().getBytes(StandardCharsets.UTF_8)); }
  static UData read(Element e) throws UTLFException {
    String enc = e.getAttribute("encoding"), t = e.getTextContent();
    try {
      return new UData(e.getAttribute("mimetype"), "base64".equals(enc) ? Base64.getMimeDecoder().decode(t.trim()) : t.getBytes(StandardCharsets.UTF_8));
    } catch (IllegalArgumentException ex) { throw new UTLFException("Broken utlf:data: " + ex.getMessage()); }
  }
  public byte[] getData() { return data.clone(); }
  @Override public Element toElement(Document doc) {
    Element e = element(doc, "data");
    e.setAttribute("mimetype", mimetype); e.setAttribute("encoding", "base64");
    e.setTextContent(Base64.getMimeEncoder(76, new byte[] {10}).encodeToString(data));
    return e;
  }
  @Override public UObject copy() { return this; }
  @Override public boolean equals(Object o) { return o instanceof UData && mimetype.equals(((UData) o).mimetype) && Arrays.equals(data, ((UData) o).data); }
  @Override public int hashCode() { return Arrays.hashCode(data); }
  @Override public String toString() { return mimetype + ":" + Base64.getEncoder().encodeToString(data); }
}
