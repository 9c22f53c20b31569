// Working replacement for the maker's library: a global JAXP lock, DOM writing, and DOM walkers
// that dispatch child elements and attributes to handlers by qualified name.
package jp.ac.tokushima_u.db.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.*;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class XMLUtility {
  private static final ReentrantLock moduleLock = new ReentrantLock();

  public static void xml_module_lock() { moduleLock.lock(); }
  public static void xml_module_unlock() { moduleLock.unlock(); }

  /** Writes the document as UTF-8 XML (with a declaration), indented when asked. */
  public static void xml_write(Document doc, Writer w, boolean indent) throws IOException {
    try {
      Transformer t;
      xml_module_lock();
      try { t = TransformerFactory.newInstance().newTransformer(); } finally { xml_module_unlock(); }
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
      if (indent) t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      t.transform(new DOMSource(doc), new StreamResult(w));
      w.flush();
    } catch (TransformerException ex) {
      throw new IOException(ex);
    }
  }

  /** The retrieval context: the document root and the log of unexpected content (may be null). */
  public static class XMLRetrCtxt {
    public final PrintWriter log;
    public XMLRetrCtxt(Element root, PrintWriter log) { this.log = log; }
    void report(String s) { if (log != null) log.println(s); }
  }

  /** A handler of one element (and its content). */
  public interface XMLNodeRetriever<C extends XMLRetrCtxt> { void retrieve(Element e, C ctx); }

  /** A handler of one attribute value. */
  public interface XMLAttrRetriever<C extends XMLRetrCtxt> { void retrieve(String value, C ctx); }

  /** Dispatches the attributes and child elements of an element to the handlers registered for their qualified names. */
  public static class XMLUniversalRetriever<C extends XMLRetrCtxt> implements XMLNodeRetriever<C> {
    private final Map<String, XMLAttrRetriever<? super C>> attrs = new HashMap<>();
    private final Map<String, XMLNodeRetriever<? super C>> nodes = new HashMap<>();

    /** A null handler accepts the attribute and drops its value. */
    public XMLUniversalRetriever<C> addAttributeRetriever(String qname, XMLAttrRetriever<? super C> r) { attrs.put(qname, r); return this; }
    /** A null handler accepts the element and skips its content. */
    public XMLUniversalRetriever<C> addNodeRetriever(String qname, XMLNodeRetriever<? super C> r) { nodes.put(qname, r); return this; }
    public XMLUniversalRetriever<C> addIgnoreAttributes(String... qnames) { for (String q : qnames) attrs.put(q, null); return this; }
    public XMLUniversalRetriever<C> addIgnoreNodes(String... qnames) { for (String q : qnames) nodes.put(q, null); return this; }

    /** Unknown attributes and elements are reported on the context's log and skipped. */
    public void retrieve(Element e, C ctx) {
      if (e == null) return;
      NamedNodeMap am = e.getAttributes();
      for (int i = 0; i < am.getLength(); i++) {
        Node a = am.item(i);
        String q = a.getNodeName();
        if (!attrs.containsKey(q)) { ctx.report("XMLUniversalRetriever: unknown attribute " + q + " in " + e.getNodeName()); continue; }
        XMLAttrRetriever<? super C> r = attrs.get(q);
        if (r != null) r.retrieve(a.getNodeValue(), ctx);
      }
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() != Node.ELEMENT_NODE) continue;
        String q = n.getNodeName();
        if (!nodes.containsKey(q)) { ctx.report("XMLUniversalRetriever: unknown element " + q + " in " + e.getNodeName()); continue; }
        XMLNodeRetriever<? super C> r = nodes.get(q);
        if (r != null) r.retrieve((Element)n, ctx);
      }
    }
  }

  /** Collects one new T (made by the factory and fed the element) per matching element, in document order. */
  public static class XMLListRetriever<T extends XMLNodeRetriever<? super C>, C extends XMLRetrCtxt> implements XMLNodeRetriever<C> {
    private final Supplier<T> factory;
    private final List<T> list = new ArrayList<>();
    public XMLListRetriever(Supplier<T> factory) { this.factory = factory; }
    public void retrieve(Element e, C ctx) { T t = factory.get(); t.retrieve(e, ctx); list.add(t); }
    public List<T> getList() { return list; }
  }

  /** A DOM element with handy access to its attributes, text and children by name or path ("a/b"). */
  public static class XMLElement {
    public final Element element;

    public XMLElement(Node node) {
      if (!(node instanceof Element)) throw new IllegalArgumentException("not an element: " + node);
      element = (Element)node;
    }

    public String getName() { return element.getNodeName(); }
    /** The attribute value, or null when absent. */
    public String getAttribute(String name) { return element.hasAttribute(name) ? element.getAttribute(name) : null; }
    /** The trimmed text content ("" when empty). */
    public String getText() { return element.getTextContent().strip(); }

    public List<XMLElement> getChildren() {
      List<XMLElement> l = new ArrayList<>();
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add(new XMLElement(n));
      return l;
    }

    /** The elements reached by the path; each step matches a child's qualified or local name. */
    public List<XMLElement> getChildren(String path) {
      List<XMLElement> cur = List.of(this);
      for (String step : path.split("/")) {
        List<XMLElement> next = new ArrayList<>();
        for (XMLElement x : cur) for (XMLElement c : x.getChildren()) if (step.equals(c.getName()) || step.equals(c.element.getLocalName())) next.add(c);
        cur = next;
      }
      return cur;
    }

    public XMLElement getChild(String path) { List<XMLElement> l = getChildren(path); return l.isEmpty() ? null : l.get(0); }
    public String getChildText(String path) { XMLElement c = getChild(path); return c == null ? null : c.getText(); }
  }
}
