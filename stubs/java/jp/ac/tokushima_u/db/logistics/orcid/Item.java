// Working replacement for the maker's library: an ORCID API item (a UTLF holding the fetched XML) and its node retrievers.
package jp.ac.tokushima_u.db.logistics.orcid;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;

public class Item extends Logistics.UTLFHandler {
  /** The item's root element (rootQName), or null when the record holds no such document. */
  protected Element root;

  protected Item(UTLF u, String rootQName, PrintWriter log) {
    super(u);
    root = parseRoot(u == null ? null : getUTLFDataAsString(StandardCharsets.UTF_8), rootQName, validateLogger(log));
  }

  /** The document element of the XML when it is named rootQName; null (reported on log) otherwise. */
  static Element parseRoot(String xml, String rootQName, PrintWriter log) {
    if (xml == null || xml.isBlank()) return null;
    try {
      DocumentBuilder b;
      XMLUtility.xml_module_lock();
      try {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        b = f.newDocumentBuilder();
      } finally {
        XMLUtility.xml_module_unlock();
      }
      b.setErrorHandler(new DefaultHandler());
      Element e = b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
      if (e != null && rootQName.equals(e.getNodeName())) return e;
      log.println("ORCID: root " + (e == null ? null : e.getNodeName()) + " is not " + rootQName);
    } catch (Exception ex) {
      log.println("ORCID: " + ex.getMessage());
    }
    return null;
  }

  /** The log itself, or a writer that discards everything when it is null. */
  protected static PrintWriter validateLogger(PrintWriter log) {
    return log != null ? log : new PrintWriter(Writer.nullWriter());
  }

  public boolean isAvailable() { return root != null; }

  /** An element's whole text, trimmed. */
  public static class ORCID_Text implements XMLUtility.XMLNodeRetriever<XMLUtility.XMLRetrCtxt> {
    private String text;
    public void retrieve(Element e, XMLUtility.XMLRetrCtxt ctx) { text = e.getTextContent().strip(); }
    public boolean hasValidText() { return text != null && !text.isBlank(); }
    public String getText() { return text; }
  }

  /** An ISO 8601 date-time (e.g. common:last-modified-date); -1 when absent or malformed (reported on the log). */
  public static class ORCID_ISO8601 implements XMLUtility.XMLNodeRetriever<XMLUtility.XMLRetrCtxt> {
    private long epochMillisecond = -1;
    public void retrieve(Element e, XMLUtility.XMLRetrCtxt ctx) {
      String t = e.getTextContent().strip();
      try {
        epochMillisecond = OffsetDateTime.parse(t).toInstant().toEpochMilli();
      } catch (DateTimeParseException ex) {
        if (ctx.log != null) ctx.log.println("ORCID: bad date-time " + t + " in " + e.getNodeName());
      }
    }
    public long getEpochMillisecond() { return epochMillisecond; }
  }

  /** Reads the dates and one text child (contentQName) of an element with path/visibility attributes. */
  static abstract class ContentRetriever implements XMLUtility.XMLNodeRetriever<XMLUtility.XMLRetrCtxt> {
    private final ORCID_Text content = new ORCID_Text();
    public final ORCID_ISO8601 lastModified = new ORCID_ISO8601();
    abstract XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> retriever(ORCID_Text content);
    public void retrieve(Element e, XMLUtility.XMLRetrCtxt ctx) {
      retriever(content).addIgnoreAttributes("path", "visibility", "put-code", "display-index")
        .addIgnoreNodes("common:created-date", "common:source")
        .addNodeRetriever("common:last-modified-date", lastModified).retrieve(e, ctx);
    }
    public boolean hasValidText() { return content.hasValidText(); }
    public String getText() { return content.getText(); }
  }

  /** A biography (person:biography or personal-details:biography) and its text. */
  public static class ORCID_Biography extends ContentRetriever {
    XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> retriever(ORCID_Text content) {
      return new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("personal-details:content", content);
    }
  }

  /** One other-name:other-name and its text. */
  public static class ORCID_OtherName extends ContentRetriever {
    XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> retriever(ORCID_Text content) {
      return new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("other-name:content", content);
    }
  }
}
