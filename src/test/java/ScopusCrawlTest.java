/*
 * Runs retrieve-extdb on an EDB of two person tuples with Scopus author ids, one of them an id
 * merged into another. It checks that the crawl follows author profiles, article lists, abstracts,
 * metrics, affiliations and serials: in the console output, in the cache files under work/scopus
 * and in the mirrored tables. Like RetrieveExtDBTest, it uses an RdbMirrorTest instance only for
 * its schema name and sql(), and it creates and drops the schema itself.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** retrieve-extdb on persons with Scopus author ids: profiles, article lists, abstracts, metrics, affiliations, serials, mirrored. */
class ScopusCrawlTest {
  @TempDir File dir;

  /**
   * Name and author id go into attributes unescaped, so they must not hold quotes, ampersands or
   * angle brackets.
   */
  static String person(String eid, String name, String auid) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tuple table=\"person\" eid=\"" + eid + "\" mtime=\"1700000000\" available=\"true\">\n"
      + "<column xn=\"person.name\"><datum en=\"" + name + "\"/></column>\n<column xn=\"person.scopus\"><datum en=\"" + auid + "\"/></column>\n</tuple>\n";
  }

  /**
   * Returns null rather than throwing when no file has that name, but Files.walk throws if the
   * kind folder itself is missing; callers split names at their one slash, so a DOI's slash is
   * written as %2F.
   */
  File find(String kind, String name) throws Exception {
    try (Stream<Path> s = Files.walk(new File(dir, "work/scopus/" + kind).toPath())) {
      return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().map(Path::toFile).orElse(null);
    }
  }

  @Test
  void authorCrawl() throws Exception {
    ProgramRun.webStandIn(new File("stubs/webapi/data").getAbsoluteFile());
    RdbMirrorTest db = new RdbMirrorTest();
    db.sql("CREATE SCHEMA " + db.schema);
    try {
      File edb = new File(dir, "edb"), repo = new File(dir, "repository");
      // The repository starts from the sample copy; the EDB gets only the two persons written
      // below.
      RdbMirrorTest.copy(new File("stubs/data/repository"), repo);
      edb.mkdirs();
      // 57200000033 was merged into 57200000011 (an alias record in the stand-in).
      Files.writeString(new File(edb, "2003.xml").toPath(), person("2003", "Takeshi Mori", "57200000022"));
      // This person carries the merged id, so the output must show the move to 57200000011.
      Files.writeString(new File(edb, "2008.xml").toPath(), person("2008", "Haruka Aoki", "57200000033"));
      ProgramRun r = ProgramRun.run(new File(dir, "work"), Map.of("edb.dir", edb.getPath(), "utlf.repository", repo.getPath()), "",
        "retrieve-extdb", "-table", "article", "-rdb-url", RdbMirrorTest.URL + "&currentSchema=" + db.schema);
      assertEquals(0, r.exit, r.toString());
      String all = r.out + r.err;
      for (String s : List.of("(Takeshi Mori)", "[moveto: 57200000011] (Haruka Aoki)", "FWCI: 1.52, CB: 88.0", "FWCI: null, CB: 0.0",
          "(Tokushima University)", "(Osaka University)", "[ScopusAuthorProfile]", "[ScopusAbstract]", "[ScopusMetrics]", "[ScopusSerialCiteScore]"))
        assertTrue(all.contains(s), s + "\n" + r);
      // Japanese authors of an abstract are queued for their profiles (a 2019 article: depth 12), the others are not
      assertTrue(r.out.matches("(?s).*ScopusAuthorProfile[^\\n]*\\(12\\) AUID=57200000044[^\\n]*\\(Kenji Sato\\).*"), r.out);
      // Author 57200000055 is in neither stream, so no group outside Japan is queued.
      assertTrue(!all.contains("57200000055"), r.out);
      // the profile and article caches: every page entry reaches the eid, PMID and DOI caches; the summary lists the articles
      for (String f : List.of("author-profile/57200000022.utlf", "author-profile/57200000011.utlf", "author-article/57200000022.utlf",
          "eid/2-s2.0-85100000003.xml", "PMID/33812345.xml", "DOI/10.1111%2Fjre.12736.xml", "abstract/2-s2.0-85100000001.utlf"))
        assertTrue(find(f.split("/")[0], f.split("/")[1]) != null, f);
      // mirrored rows: the retracted article (85100000002) is left out of the author's list and not fetched
      assertEquals(List.of(List.of("57200000022", "Takeshi Mori", "60000101")), db.sql("SELECT auid, name, afid FROM scopus_author_profile WHERE auid='57200000022'"));
      // Sorted by eid, so the list compares in a fixed order.
      assertEquals(List.of(List.of("2-s2.0-85100000001"), List.of("2-s2.0-85100000003")),
        db.sql("SELECT eid FROM scopus_author_article WHERE auid='57200000022' ORDER BY eid"));
      assertEquals(List.of(List.of("2-s2.0-85100000001", "2021-06-01"), List.of("2-s2.0-85100000003", "2019-03-01")),
        db.sql("SELECT eid, date FROM scopus_abstract ORDER BY eid"));
      // Only one article has an FWCI; getString gives the numeric benchmark as 88, where the
      // console prints 88.0.
      assertEquals(List.of(List.of("2-s2.0-85100000001", "1.52", "88")), db.sql("SELECT eid, fwci, citation_benchmark FROM scopus_metrics WHERE fwci IS NOT NULL"));
      // Both affiliations, Tokushima and Osaka, are mirrored.
      assertEquals(List.of(List.of("60000101"), List.of("60000202")), db.sql("SELECT afid FROM scopus_affiliation ORDER BY afid"));
      assertEquals(List.of(List.of("1349-8533", "3.6")), db.sql("SELECT issn, citescore FROM scopus_serial WHERE issn='1349-8533'"));
      // The CiteScore of one year, with its percentile, goes to a table of its own.
      assertEquals(List.of(List.of("2023", "3.6", "69")), db.sql("SELECT year, citescore, percentile FROM scopus_citescore WHERE issn='1349-8533' AND year=2023"));
    } finally {
      // Runs even when an assertion fails, since RdbMirrorTest's tearDown does not run for this
      // instance.
      db.sql("DROP SCHEMA " + db.schema + " CASCADE");
    }
  }
}
