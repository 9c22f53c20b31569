// Stand-in for the Elsevier Scopus search API (api.elsevier.com/content/search/scopus): answers
// DOI("…"), PMID(…), eid(…) and AU-ID(…) queries over the article records (Atom <entry> files)
// in scopus-search/, paged by start and count, as the Atom search-results document.
package webapi;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElsevierSearchService implements Service {
  static final Pattern QUERY = Pattern.compile("\\s*([A-Za-z-]+)\\s*\\((.*)\\)\\s*");
  static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cto=\"http://www.elsevier.com/xml/cto/dtd\""
    + " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:prism=\"http://prismstandard.org/namespaces/basic/2.0/\""
    + " xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"";

  @Override
  public boolean accepts(String host, String path) {
    return "api.elsevier.com".equals(host) && path.replaceAll("/+$", "").equals("/content/search/scopus");
  }

  @Override
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    String q = query.getOrDefault("query", "");
    Matcher m = QUERY.matcher(q);
    if (!m.matches())
      return error(400, "INVALID_INPUT", "Error translating query");
    String field = m.group(1).toUpperCase(), value = m.group(2).trim().replaceAll("^\"|\"$", "").trim();
    // Only these four field codes are answered. The real Scopus search also takes many other
    // fields and boolean combinations of them, which give 400 here.
    if (!List.of("DOI", "PMID", "EID", "AU-ID").contains(field))
      return error(400, "INVALID_INPUT", "Unsupported field " + m.group(1));
    int start = number(query.get("start"), 0), count = Math.min(number(query.get("count"), 25), 200);
    if (start < 0 || count <= 0)
      return error(400, "INVALID_INPUT", "Invalid start or count");
    File[] files = Service.records("scopus-search").listFiles((d, n) -> n.endsWith(".xml"));
    if (files == null) files = new File[0];
    Arrays.sort(files);
    List<String> hits = new ArrayList<>();
    for (File f : files) {
      Element e = parse(f);
      if (matches(e, field, value))
        hits.add(Files.readString(f.toPath(), StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", "").trim());
    }
    int total = hits.size(), end = Math.min(total, start + count);
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<search-results" + NS + ">\n");
    sb.append("<opensearch:totalResults>").append(total).append("</opensearch:totalResults>\n");
    sb.append("<opensearch:startIndex>").append(start).append("</opensearch:startIndex>\n");
    sb.append("<opensearch:itemsPerPage>").append(Math.max(0, end - start)).append("</opensearch:itemsPerPage>\n");
    sb.append("<opensearch:Query role=\"request\" searchTerms=\"").append(esc(q)).append("\" startPage=\"").append(start).append("\"/>\n");
    link(sb, "self", q, start, count);
    link(sb, "first", q, 0, count);
    if (start > 0) link(sb, "prev", q, Math.max(0, start - count), count);
    if (end < total) link(sb, "next", q, end, count);
    if (total > 0) link(sb, "last", q, (total - 1) / count * count, count);
    if (total == 0)
      sb.append("<entry><error>Result set was empty</error></entry>\n");
    for (int i = start; i < end; i++)
      sb.append(hits.get(i)).append('\n');
    return Answer.xml(sb.append("</search-results>\n").toString());
  }

  static boolean matches(Element e, String field, String value) {
    switch (field) {
      case "DOI": return value.equalsIgnoreCase(child(e, "prism:doi"));
      case "PMID": return value.equals(child(e, "pubmed-id"));
      case "EID": return value.equals(child(e, "eid"));
      default:
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
          if (n instanceof Element a && "author".equals(a.getNodeName()) && value.equals(child(a, "authid")))
            return true;
        return false;
    }
  }

  static String child(Element e, String name) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element c && name.equals(c.getNodeName()))
        return c.getTextContent().trim();
    return null;
  }

  static Element parse(File f) throws IOException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
    } catch (Exception ex) {
      throw new IOException(f + ": " + ex.getMessage(), ex);
    }
  }

  static void link(StringBuilder sb, String ref, String q, int start, int count) {
    String href = "https://api.elsevier.com/content/search/scopus?start=" + start + "&count=" + count
      + "&query=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&view=COMPLETE";
    sb.append("<link ref=\"").append(ref).append("\" href=\"").append(esc(href)).append("\" type=\"application/xml\"/>\n");
  }

  static Answer error(int status, String code, String text) {
    String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<service-error><status><statusCode>" + code
      + "</statusCode><statusText>" + esc(text) + "</statusText></status></service-error>\n";
    return new Answer(status, "application/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
  }

  static int number(String s, int dflt) {
    try {
      return s == null || s.isBlank() ? dflt : Integer.parseInt(s.trim());
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
