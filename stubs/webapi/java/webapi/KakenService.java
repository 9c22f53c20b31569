// Stand-in for the KAKEN opensearch: answers the grantAwards of the award records in data/kaken/ whose members include the researcher number.
package webapi;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KakenService implements Service {
  public boolean accepts(String host, String path) {
    return "kaken.nii.ac.jp".equals(host) && path.startsWith("/opensearch");
  }

  /**
   * opensearch/?appid=A&format=xml&rw=N&qm=RID: the grantAward elements of the records (data/kaken/*.xml, each a grantAward
   * or a grantAwards of them) that have a member with eradCode RID, at most N, in a grantAwards document. No appid: 403.
   */
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    if (query.getOrDefault("appid", "").isBlank()) return new Answer(403, "text/plain", "appid is required".getBytes(StandardCharsets.UTF_8));
    if (!"xml".equals(query.getOrDefault("format", "xml"))) return new Answer(400, "text/plain", "format=xml only".getBytes(StandardCharsets.UTF_8));
    // Only qm is used as the search term, matched against the members' eradCode. Any other search
    // condition of the real KAKEN opensearch, such as keywords, is ignored.
    String rid = query.getOrDefault("qm", "").strip();
    int rw = query.getOrDefault("rw", "20").matches("[0-9]{1,4}") ? Integer.parseInt(query.getOrDefault("rw", "20")) : 20;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document out = f.newDocumentBuilder().newDocument();
      Element root = out.createElement("grantAwards");
      out.appendChild(root);
      File[] files = Service.records("kaken").listFiles((d, n) -> n.endsWith(".xml"));
      int found = 0;
      if (files != null && !rid.isEmpty())
        for (File file : files) {
          NodeList awards = f.newDocumentBuilder().parse(file).getElementsByTagName("grantAward");
          for (int i = 0; i < awards.getLength(); i++) {
            Element a = (Element) awards.item(i);
            if (!hasMember(a, rid)) continue;
            if (++found <= rw) root.appendChild(out.importNode(a, true));
          }
        }
      root.insertBefore(text(out, "totalResults", found), root.getFirstChild());
      root.insertBefore(text(out, "itemsPerPage", rw), root.getFirstChild().getNextSibling());
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(out), new StreamResult(w));
      return Answer.xml(w.toString());
    } catch (Exception ex) {
      throw new IOException("KAKEN stand-in: " + ex.getMessage(), ex);
    }
  }

  static boolean hasMember(Element award, String rid) {
    NodeList ms = award.getElementsByTagName("member");
    for (int i = 0; i < ms.getLength(); i++) if (rid.equals(((Element) ms.item(i)).getAttribute("eradCode"))) return true;
    return false;
  }

  static Element text(Document d, String name, int n) {
    Element e = d.createElement(name);
    e.setTextContent(String.valueOf(n));
    return e;
  }
}
