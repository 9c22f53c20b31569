// Stand-in for the Scopus web site (www.scopus.com, reached through the campus proxy): an article's
// record page (built from its abstract record in scopus-abstract/) and its metrics JSON (scopus-metrics/EID.json).
package webapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.w3c.dom.Element;

public class ScopusWebService implements Service {
  @Override
  public boolean accepts(String host, String path) {
    return "www.scopus.com".equals(host) && (path.equals("/record/display.url") || path.matches("/api/documents/[^/]+/metrics"));
  }

  @Override
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    if (path.equals("/record/display.url")) {
      String eid = query.getOrDefault("eid", "");
      Element a = eid.matches("[0-9A-Za-z.-]+") ? ElsevierRecordService.record("scopus-abstract", eid) : null;
      if (a == null) return null;
      Element core = ElsevierRecordService.first(a, "coredata");
      // The page holds only the title, the source title and the indexed author names, far less
      // than a real Scopus record page.
      StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><title>");
      String title = ElsevierSearchService.esc(String.valueOf(ElsevierSearchService.child(core, "dc:title")));
      sb.append(title).append(" - Scopus</title></head><body>\n<h1>").append(title).append("</h1>\n<p>")
        .append(ElsevierSearchService.esc(String.valueOf(ElsevierSearchService.child(core, "prism:publicationName")))).append("</p>\n<ul>\n");
      Element authors = ElsevierRecordService.first(a, "authors");
      if (authors != null)
        for (Element au : ElsevierRecordService.children(authors, "author"))
          sb.append("<li>").append(ElsevierSearchService.esc(String.valueOf(ElsevierSearchService.child(au, "ce:indexed-name")))).append("</li>\n");
      return Answer.html(sb.append("</ul>\n</body></html>\n").toString());
    }
    String eid = path.split("/")[3];
    File f = new File(Service.records("scopus-metrics"), eid + ".json");
    return eid.matches("[0-9A-Za-z.-]+") && f.isFile() ? Answer.json(Files.readString(f.toPath(), StandardCharsets.UTF_8)) : null;
  }
}
