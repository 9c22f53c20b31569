// Working replacement for the maker's library: a UTLF record (XML: one header and the content objects).
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/**
 * <pre>
 * &lt;utlf:utlf xmlns:utlf="urn:utlf"&gt;
 *   &lt;utlf:header&gt;&lt;utlf:id&gt;utlf://S/K/L&lt;/utlf:id&gt;&lt;utlf:title/&gt;&lt;utlf:scope&gt;public&lt;/utlf:scope&gt;
 *     &lt;utlf:deleted&gt;false&lt;/utlf:deleted&gt;&lt;utlf:timestamp&gt;2024-01-02T03:04:05.678Z&lt;/utlf:timestamp&gt;&lt;/utlf:header&gt;
 *   &lt;utlf:content&gt; utlf:dict | utlf:array | utlf:string | utlf:date | utlf:reference | utlf:data &lt;/utlf:content&gt;
 * &lt;/utlf:utlf&gt;</pre>
 */
public class UTLF {
  private URI id;
  private String title = "", scope = "public";
  private boolean deleted;
  private long timestamp;
  private final List<UObject> contents = new ArrayList<>();

  public UTLF() {}
  public UTLF(File file) throws UTLFException, IOException {
    try (InputStream in = Files.newInputStream(file.toPath())) { read(in, file.toString()); }
  }

  private void read(InputStream in, String where) throws UTLFException, IOException {
    Document doc;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
      b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
      doc = b.parse(in);
    } catch (SAXException | ParserConfigurationException ex) {
      throw new UTLFException(where + ": not a UTLF document: " + ex.getMessage(), ex);
    }
    Element root = doc.getDocumentElement();
    if (!UObject.NS.equals(root.getNamespaceURI()) || !"utlf".equals(root.getLocalName())) throw new UTLFException(where + ": not a UTLF document");
    Element header = child(root, "header"), content = child(root, "content");
    if (header == null) throw new UTLFException(where + ": no utlf:header");
    String sid = text(header, "id");
    if (sid != null && !sid.isEmpty()) try { id = new URI(sid); } catch (java.net.URISyntaxException ex) { throw new UTLFException(where + ": bad utlf:id " + sid); }
    title = nz(text(header, "title")); scope = nz(text(header, "scope"));
    deleted = "true".equals(text(header, "deleted"));
    String ts = text(header, "timestamp");
    try { timestamp = ts == null || ts.isEmpty() ? 0L : Instant.parse(ts).toEpochMilli(); }
    catch (DateTimeParseException ex) { throw new UTLFException(where + ": bad utlf:timestamp " + ts); }
    if (content != null)
      for (Node n = content.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.getNodeType() == Node.ELEMENT_NODE) contents.add(UObject.fromElement((Element) n));
  }
  private static String nz(String s) { return s == null ? "" : s; }
  private static Element child(Element e, String name) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && UObject.NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) return (Element) n;
    return null;
  }
  private static String text(Element e, String name) { Element c = child(e, name); return c == null ? null : c.getTextContent().trim(); }

  public synchronized void save(File file) throws UTLFException, IOException {
    try (OutputStream out = Files.newOutputStream(file.toPath())) { write(out); }
  }
  private void write(OutputStream out) throws UTLFException {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElementNS(UObject.NS, "utlf:utlf");
      doc.appendChild(root);
      Element h = add(doc, root, "header", null);
      add(doc, h, "id", id == null ? "" : id.toString()); add(doc, h, "title", title); add(doc, h, "scope", scope);
      add(doc, h, "deleted", String.valueOf(deleted)); add(doc, h, "timestamp", Instant.ofEpochMilli(timestamp).toString());
      Element c = add(doc, root, "content", null);
      for (UObject o : contents) c.appendChild(o.toElement(doc));
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(doc), new StreamResult(out));
    } catch (ParserConfigurationException | TransformerException ex) {
      throw new UTLFException("Cannot write UTLF " + id + ": " + ex.getMessage(), ex);
    }
  }
  private static Element add(Document doc, Element parent, String name, String text) {
    Element e = doc.createElementNS(UObject.NS, "utlf:" + name);
    if (text != null) e.setTextContent(text);
    parent.appendChild(e);
    return e;
  }

  public synchronized UTLF duplicate() {
    UTLF u = new UTLF();
    u.id = id; u.title = title; u.scope = scope; u.deleted = deleted; u.timestamp = timestamp;
    for (UObject o : contents) u.contents.add(o.copy());
    return u;
  }
  /** Same id, title, scope, deleted flag and content (the timestamp is not compared). */
  public synchronized boolean sameAs(UTLF o) {
    return o != null && String.valueOf(id).equals(String.valueOf(o.id)) && title.equals(o.title) && scope.equals(o.scope)
      && deleted == o.deleted && contents.equals(o.getContents());
  }

  public URI getID() { return id; }
  public void setID(UTLFId i) { id = i == null ? null : i.toURI(); }
  public void setTitle(String t) { title = nz(t); }
  public void setScope(String s) { scope = nz(s); }
  public boolean isDeleted() { return deleted; }
  public void setDeleted(String flag) { deleted = "true".equalsIgnoreCase(flag == null ? "" : flag.trim()); }
  /** Epoch ms of the record. */
  public long getTimestamp() { return timestamp; }
  public void setDateNow() { timestamp = System.currentTimeMillis(); }

  public synchronized void removeContent() { contents.clear(); }
  public synchronized void setContent(UObject o) { contents.clear(); if (o != null) contents.add(o); }
  public void setContentArray(UArray a) { setContent(a); }
  public void setContentDict(UDict d) { setContent(d); }
  public synchronized List<UObject> getContents() { return new ArrayList<>(contents); }
  /** The first content object when it is a dict, else null. */
  public synchronized UDict getContentDict() { return !contents.isEmpty() && contents.get(0) instanceof UDict ? (UDict) contents.get(0) : null; }
  /** The content objects of class c; an array content gives its elements of class c. */
  public <T> List<T> getObjectList(Class<T> c) {
    List<T> r = new ArrayList<>();
    for (UObject o : getContents()) {
      if (c.isInstance(o)) r.add(c.cast(o));
      else if (o instanceof UArray) for (UObject e : ((UArray) o).getObjects()) if (c.isInstance(e)) r.add(c.cast(e));
    }
    return r;
  }
  /** The objects of class c the path reaches from the content. */
  public <T> List<T> getObjectList(Class<T> c, UPath path) { return path.select(c, getContents()); }
  public <T> List<T> getNodeObjectList(Class<T> c, UPath path) { return getObjectList(c, path); }
  /** Every object of class c anywhere in the content. */
  public <T> List<T> getAllObjects(Class<T> c) {
    List<UObject> all = new ArrayList<>();
    for (UObject o : getContents()) o.collect(all);
    List<T> r = new ArrayList<>();
    for (UObject o : all) if (c.isInstance(o)) r.add(c.cast(o));
    return r;
  }
  @Override public String toString() { return "UTLF[" + id + "]"; }
}
