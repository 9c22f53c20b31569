// Stand-in for the ORCID public API v3.0: person, personal-details, biography and external-identifiers computed from the person records in data/orcid/<iD>.xml.
package webapi;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class OrcidService implements Service {
  /**
   * Only four v3.0 sections are served. The real ORCID public API has more, such as works and
   * employments, and those get 404 here.
   */
  static final Pattern PATH = Pattern.compile("/v3\\.0/([0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{3}[0-9X])/(person|personal-details|biography|external-identifiers)");
  static final String XMLNS = "http://www.w3.org/2000/xmlns/";

  public boolean accepts(String host, String path) {
    return "pub.oblevik.org".equals(host) && path.startsWith("/v3.0/");
  }

  /** The section of the iD's person record (person:person); null (404) for an unknown iD or section. */
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    Matcher m = PATH.matcher(path);
    if (!m.matches()) return null;
    String id = m.group(1), section = m.group(2);
    File f = new File(Service.records("orcid"), id + ".xml");
    if (!f.isFile()) return null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document rec = dbf.newDocumentBuilder().parse(f);
      Element person = rec.getDocumentElement();
      if (!"person:person".equals(person.getNodeName())) throw new IOException(f + ": not a person:person record");
      Document out = dbf.newDocumentBuilder().newDocument();
      switch (section) {
        case "person":
          out.appendChild(out.importNode(person, true));
          break;
        case "personal-details":
          Element pd = root(out, person, "personal-details:personal-details", id, section);
          copy(out, pd, child(person, "common:last-modified-date"), null);
          copy(out, pd, child(person, "person:name"), "personal-details:name");
          copy(out, pd, child(person, "other-name:other-names"), null);
          copy(out, pd, child(person, "person:biography"), "personal-details:biography");
          break;
        case "biography":
          rootFrom(out, person, child(person, "person:biography"), "personal-details:biography", id, section);
          break;
        default:
          rootFrom(out, person, child(person, "external-identifier:external-identifiers"), "external-identifier:external-identifiers", id, section);
      }
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(out), new StreamResult(w));
      return Answer.xml(w.toString());
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException("ORCID stand-in: " + f + ": " + ex.getMessage(), ex);
    }
  }

  static String ns(Element person, String qname) {
    String p = qname.substring(0, qname.indexOf(':')), u = person.lookupNamespaceURI(p);
    return u != null ? u : "http://www.orcid.org/ns/" + p;
  }

  /** A new root named qname with the record's namespace declarations and the section's path. */
  static Element root(Document out, Element person, String qname, String id, String section) {
    Element r = out.createElementNS(ns(person, qname), qname);
    NamedNodeMap am = person.getAttributes();
    for (int i = 0; i < am.getLength(); i++)
      if (am.item(i).getNodeName().startsWith("xmlns:")) r.setAttributeNS(XMLNS, am.item(i).getNodeName(), am.item(i).getNodeValue());
    r.setAttribute("path", "/" + id + "/" + section);
    out.appendChild(r);
    return r;
  }

  /** The section element (renamed to qname) as the root, or an empty root when the record has none. */
  static void rootFrom(Document out, Element person, Element section, String qname, String id, String name) {
    Element r = root(out, person, qname, id, name);
    if (section == null) return;
    NamedNodeMap am = section.getAttributes();
    for (int i = 0; i < am.getLength(); i++) if (!am.item(i).getNodeName().equals("path")) r.setAttributeNode((org.w3c.dom.Attr) out.importNode(am.item(i), true));
    for (Node n = section.getFirstChild(); n != null; n = n.getNextSibling()) r.appendChild(out.importNode(n, true));
  }

  static void copy(Document out, Element parent, Element e, String rename) {
    if (e == null) return;
    Node n = out.importNode(e, true);
    if (rename != null) n = out.renameNode(n, ns((Element) e.getOwnerDocument().getDocumentElement(), rename), rename);
    parent.appendChild(n);
  }

  static Element child(Element e, String qname) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && qname.equals(n.getNodeName())) return (Element) n;
    return null;
  }
}
