// Stand-in for the Elsevier record APIs (api.elsevier.com/content/abstract, author, affiliation, serial): answers
// from the records in scopus-abstract/, scopus-author/ (alias records point merged authors to their new id),
// scopus-affiliation/ and scopus-serial/ (serial entries, searched by ISSN, answered in the ENHANCED or citescore view).
package webapi;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElsevierRecordService implements Service {
  static final String SERIAL_NS = " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:prism=\"http://prismstandard.org/namespaces/basic/2.0/\"";

  @Override
  public boolean accepts(String host, String path) {
    return "api.elsevier.com".equals(host) && path.matches("/content/(abstract/eid|author/author_id|affiliation/affiliation_id)/[^/]+|/content/serial/title(/issn/[^/]+)?/?");
  }

  @Override
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    String[] p = path.replaceAll("/+$", "").split("/");
    String id = p[p.length - 1];
    if (!id.matches("[0-9A-Za-z.-]+")) return null;
    switch (p[2]) {
      case "abstract": {
        Element e = record("scopus-abstract", id);
        if (e == null) return notFound(id);
        if (!"FULL".equalsIgnoreCase(query.getOrDefault("view", "FULL")))
          for (Element item : children(e, "item")) remove(item);
        return Answer.xml(xml(e));
      }
      case "author": {
        // A merged author's record is an alias naming the author id it moved to; the answer is that author's profile.
        Element e = record("scopus-author", id);
        for (int hops = 0; e != null && "alias".equals(e.getNodeName()) && hops < 5; hops++) {
          String to = ElsevierSearchService.child(e, "prism:url");
          e = to == null ? null : record("scopus-author", to.replaceFirst(".*/", ""));
        }
        return e == null ? notFound(id) : Answer.xml(xml(e));
      }
      case "affiliation": {
        Element e = record("scopus-affiliation", id);
        return e == null ? notFound(id) : Answer.xml(xml(e));
      }
      default: {
        // Only ISSN lookups are answered. A serial title search by title or any other field has no
        // ISSN here, so it ends in 404.
        String issn = p.length > 4 ? id : query.getOrDefault("issn", "");
        Element e = serial(issn);
        if (e == null) return notFound(issn);
        boolean cs = "citescore".equalsIgnoreCase(query.get("view"));
        return Answer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<serial-metadata-response" + SERIAL_NS + ">\n<link ref=\"self\" href=\""
          + ElsevierSearchService.esc("https://api.elsevier.com/content/serial/title/issn/" + issn) + "\" type=\"application/xml\"/>\n"
          + xml(cs ? citeScoreView(e) : enhancedView(e)) + "\n</serial-metadata-response>\n");
      }
    }
  }

  static Answer notFound(String id) { return ElsevierSearchService.error(404, "RESOURCE_NOT_FOUND", "The resource specified cannot be found: " + id); }

  static Element record(String dir, String id) throws IOException {
    File f = new File(Service.records(dir), id + ".xml");
    return f.isFile() ? ElsevierSearchService.parse(f) : null;
  }

  /** The serial entry whose print or electronic ISSN is issn (hyphens ignored). */
  static Element serial(String issn) throws IOException {
    String want = issn.replace("-", "").toUpperCase();
    File[] files = Service.records("scopus-serial").listFiles((d, n) -> n.endsWith(".xml"));
    if (want.isEmpty() || files == null) return null;
    for (File f : files) {
      Element e = ElsevierSearchService.parse(f);
      for (String t : new String[] {"prism:issn", "prism:eIssn"}) {
        String v = ElsevierSearchService.child(e, t);
        if (v != null && v.replace("-", "").equalsIgnoreCase(want)) return e;
      }
    }
    return null;
  }

  /** ENHANCED: the entry with its CiteScore years reduced to the current metric (latest complete year) and the tracker (year in progress). */
  static Element enhancedView(Element e) {
    Element list = first(e, "citeScoreYearInfoList");
    if (list == null) return e;
    String[] cur = null, trk = null;
    for (Element y : children(list, "citeScoreYearInfo")) {
      String[] v = {ElsevierSearchService.child(y, "citeScore"), y.getAttribute("year")};
      if ("Complete".equalsIgnoreCase(y.getAttribute("status"))) { if (cur == null || v[1].compareTo(cur[1]) > 0) cur = v; }
      else if (trk == null || v[1].compareTo(trk[1]) > 0) trk = v;
      remove(y);
    }
    if (cur != null) { add(list, "citeScoreCurrentMetric", cur[0]); add(list, "citeScoreCurrentMetricYear", cur[1]); }
    if (trk != null) { add(list, "citeScoreTracker", trk[0]); add(list, "citeScoreTrackerYear", trk[1]); }
    return e;
  }

  /** citescore view: the entry's identity and its CiteScore years only. */
  static Element citeScoreView(Element e) {
    for (Element c : children(e, "*"))
      if (!List.of("dc:title", "prism:issn", "prism:eIssn", "source-id", "citeScoreYearInfoList").contains(c.getNodeName())) remove(c);
    return e;
  }

  /** Removes the element with the blank text before it. */
  static void remove(Element e) {
    Node p = e.getPreviousSibling();
    if (p != null && p.getNodeType() == Node.TEXT_NODE && p.getTextContent().isBlank()) p.getParentNode().removeChild(p);
    e.getParentNode().removeChild(e);
  }

  static void add(Element parent, String name, String text) {
    Element c = parent.getOwnerDocument().createElement(name);
    c.setTextContent(text);
    parent.appendChild(c);
  }

  static Element first(Element e, String name) { List<Element> l = children(e, name); return l.isEmpty() ? null : l.get(0); }

  static List<Element> children(Element e, String name) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element c && ("*".equals(name) || name.equals(c.getNodeName()))) l.add(c);
    return l;
  }

  static String xml(Element e) throws IOException {
    try {
      StringWriter w = new StringWriter();
      var t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(e), new StreamResult(w));
      return e == e.getOwnerDocument().getDocumentElement() && !"entry".equals(e.getNodeName())
        ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + w + "\n" : w.toString();
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }
}
