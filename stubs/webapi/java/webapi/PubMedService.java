// Stand-in for PubMed E-utilities: efetch answers the PubmedArticle records kept as data/pubmed/<PMID>.xml.
package webapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class PubMedService implements Service {
  public boolean accepts(String host, String path) {
    return "eutils.ncbi.nlm.nih.gov".equals(host) && path.startsWith("/entrez/eutils/efetch.fcgi");
  }

  /** efetch.fcgi?db=pubmed&id=P1,P2…: the known records in one PubmedArticleSet; none known is 404. */
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    // Only db=pubmed is answered, although the real efetch also serves other Entrez databases.
    if (!"pubmed".equals(query.getOrDefault("db", "pubmed"))) return null;
    StringBuilder sb = new StringBuilder();
    for (String id : query.getOrDefault("id", "").split(",")) {
      id = id.strip();
      if (!id.matches("[0-9]+")) continue;
      File f = new File(Service.records("pubmed"), id + ".xml");
      if (!f.isFile()) continue;
      sb.append(Files.readString(f.toPath()).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "")).append('\n');
    }
    if (sb.length() == 0) return null;
    return Answer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE PubmedArticleSet>\n<PubmedArticleSet>\n" + sb + "</PubmedArticleSet>\n");
  }
}
