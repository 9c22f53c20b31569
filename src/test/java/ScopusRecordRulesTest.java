import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsevier.scopus.ArticleAbstract;
import java.util.ArrayList;
import java.util.List;
import jp.ac.tokushima_u.db.logistics.scopus.ArticleMetrics;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import org.junit.jupiter.api.Test;

/** The record readings ScopusRetriever's queues rest on: which abstract authors are queued, from which date, and when metrics count. */
class ScopusRecordRulesTest {
  static UTLF record(String kind, String mime, String data) throws Exception {
    return UTLFFactory.createEncapsulatedUTLF(new jp.ac.tokushima_u.db.utlf.UTLFId("scopus", kind, "2-s2.0-1"), "t", data, mime, "public");
  }

  static ArticleAbstract abst(String head, String coverDate) throws Exception {
    return new ArticleAbstract(record("abstract", "application/xml", "<abstracts-retrieval-response><coredata><eid>2-s2.0-1</eid>"
      + "<prism:coverDate>" + coverDate + "</prism:coverDate></coredata><item><bibrecord><head>" + head
      + "</head></bibrecord></item></abstracts-retrieval-response>"), null);
  }

  static String group(String auids, String affiliation) {
    StringBuilder sb = new StringBuilder("<author-group>");
    for (String a : auids.split(" ")) sb.append("<author auid=\"").append(a).append("\"><ce:surname>S").append(a).append("</ce:surname></author>");
    return sb.append(affiliation).append("</author-group>").toString();
  }

  /** Only authors of groups whose affiliation is in Japan (by country code or by country name) are queued for profiles. */
  @Test
  void japaneseAuthorGroups() throws Exception {
    ArticleAbstract a = abst(group("1 2", "<affiliation afid=\"10\" country=\"jpn\"><organization>A</organization></affiliation>")
      + group("3", "<affiliation afid=\"20\" country=\"can\"><country>Canada</country></affiliation>")
      + group("4", "<affiliation><country>Japan</country></affiliation>") + group("5", ""), "2021-06-01");
    assertTrue(a.isAvailable());
    List<String> jp = new ArrayList<>(), all = new ArrayList<>();
    for (ArticleAbstract.SCOPUS_AuthorGroup g : a.item.bibrecord.head.l_authorGroups)
      for (Common.SCOPUS_Author au : g.l_authors) {
        all.add(au.auid.getText());
        if (g.affiliation.isInJapan()) jp.add(au.auid.getText());
      }
    assertEquals(List.of("1", "2", "3", "4", "5"), all);
    assertEquals(List.of("1", "2", "4"), jp);
  }

  /** The date compared with 2016-01-01: the source's publication date (month/day completed), else the cover date, else none. */
  @Test
  void abstractDate() throws Exception {
    assertEquals("2015-12-01", abst("<source><publicationdate><year>2015</year><month>12</month></publicationdate></source>", "2016-02-01").getDate());
    assertEquals("2016-02-01", abst("<source><publicationdate><year>n.d.</year></publicationdate></source>", "2016-02-01").getDate());
    assertNull(abst("", "").getDate());
    assertFalse(new ArticleAbstract(record("abstract", "application/xml", ""), null).isAvailable());
  }

  /** Metrics are registered only when FWCI or the benchmark is present; absent or null figures are negative, 0 is a value. */
  @Test
  void metricsFigures() throws Exception {
    ArticleMetrics m = new ArticleMetrics(record("metrics", "application/json",
      "{\"eid\":\"2-s2.0-1\",\"fwci\":{\"value\":null},\"citationBenchmark\":{\"value\":0}}"), null);
    assertTrue(m.isAvailable());
    assertTrue(m.v_fwci < 0);
    assertEquals(0.0, m.citationBenchmark.v_value);
    m = new ArticleMetrics(record("metrics", "application/json", "{\"eid\":\"2-s2.0-1\",\"fwci\":{\"value\":2.5e-1}}"), null);
    assertEquals(0.25, m.v_fwci);
    assertTrue(m.citationBenchmark.v_value < 0);
    assertFalse(new ArticleMetrics(record("metrics", "application/json", ""), null).isAvailable());
  }
}
