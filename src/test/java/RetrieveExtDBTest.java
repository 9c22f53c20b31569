/*
 * Runs retrieve-extdb against the local web service and a private PostgreSQL schema, then checks
 * the console lines, the cache and repository folders and the mirrored tables. A second run with
 * -stand-alone must send no request, and a third without -rdb-url must print the usage. The test
 * borrows RdbMirrorTest's schema name, sql() and copy() by creating an instance directly. That
 * class's setUp and tearDown never run here, so the schema is created and dropped in this test's
 * own try/finally. The work folder and settings are shared by all three runs, so the second run
 * finds the first run's caches.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** retrieve-extdb end to end on a small EDB with the sample subject/source lists and CSV inputs, then again -stand-alone. */
class RetrieveExtDBTest {
  @TempDir File dir;

  /**
   * A missing folder counts as 0 rather than letting Files.walk throw NoSuchFileException.
   */
  static long files(File d) throws Exception {
    if (!d.isDirectory()) return 0;
    try (Stream<Path> s = Files.walk(d.toPath())) { return s.filter(Files::isRegularFile).count(); }
  }

  @Test
  void crawlsMirrorsAndReruns() throws Exception {
    ProgramRun.webStandIn(new File("stubs/webapi/data").getAbsoluteFile());
    // A new instance also brings a fresh, unique schema name.
    RdbMirrorTest db = new RdbMirrorTest();
    db.sql("CREATE SCHEMA " + db.schema);
    try {
      File edb = new File(dir, "edb"), repo = new File(dir, "repository"), work = new File(dir, "work"), csv = new File("stubs/data/scival");
      // Unlike RdbMirrorTest.setUp this copies unconditionally, so stubs/data/repository must
      // exist.
      RdbMirrorTest.copy(new File("stubs/data/repository"), repo);
      edb.mkdirs();
      // persons 2003 (Scopus) and 2006 (Scopus, ORCID, researchmap; mapped to 2007), 2001 (ERAD); five articles (3005 dated by its year alone), their magazines
      for (String e : List.of("1001", "1003", "1005", "2001", "2003", "2006", "2007", "3001", "3003", "3005", "3006", "3007"))
        Files.copy(new File("stubs/data/edb", e + ".xml").toPath(), new File(edb, e + ".xml").toPath());
      Map<String, String> settings = Map.of("edb.dir", edb.getPath(), "utlf.repository", repo.getPath());
      // The CSV paths are made absolute because the child runs with work as its current folder;
      // the authors folder serves both -affiliation-authors-dir and -extra-authors-dir.
      String[] args = {"retrieve-extdb", "-table", "article", "-rdb-url", RdbMirrorTest.URL + "&currentSchema=" + db.schema,
        "-affiliation-afids", new File(csv, "AFIDs.csv").getAbsolutePath(), "-affiliation-authors-dir", new File(csv, "authors").getAbsolutePath(),
        "-scopus-article-ids-dir", new File(csv, "publications").getAbsolutePath(), "-extra-authors-dir", new File(csv, "authors").getAbsolutePath()};
      ProgramRun r = ProgramRun.run(work, settings, "", args);
      assertEquals(0, r.exit, r.toString());
      // Each message may appear on either stream.
      for (String s : List.of("[3 Subjects] done.", "[4 ISSNs] done.", "AffiliationAuthors: All_Authors_Tokushima_University.csv : 2 authors.",
          "year>=2021... 2 are queued.", "Load Publications: Publications_Tokushima_University.csv : 2 IDs.", "ExtraAuthors: depth=(13) year>=2016... 1 are queued."))
        assertTrue(r.err.contains(s) || r.out.contains(s), s + "\n" + r);
      // Each search starts where the previous match was found, so the list also fixes the order:
      // if [CiNii] came before [PubMed], indexOf would return -1.
      int at = 0;
      for (String s : List.of("Waiting for threads termination (1)", "Waiting for threads termination (2)", "[PubMed]", "[CiNii]", "[ScopusArticle]",
          "[ScopusAuthorProfile]", "[ScopusAffiliation]", "[ScopusAbstract]", "[ScopusMetrics]", "[ScopusSerial]", "[ScopusSerialCiteScore]", "[ORCID/Person]")) {
        at = r.out.indexOf(s, at);
        assertTrue(at >= 0, s + "\n" + r);
      }
      // Cache folders under work use lower-case names, while repository folders below are named
      // differently.
      for (String c : List.of("pubmed", "cinii", "scopus/abstract", "scopus/metrics", "scopus/issn", "scopus/author-article", "orcid/person"))
        assertTrue(files(new File(work, c)) > 0, c);
      for (String c : List.of("PubMed", "CiNii", "scopus/abstract", "scopus/affiliation", "scopus/serial", "scopus/author-article", "ORCID/Person"))
        assertTrue(files(new File(repo, c)) > 0, c);

      // Only person 2001 has an ERAD id, so only it gets a row here.
      assertEquals(List.of(List.of("2001", "12345678")), db.sql("SELECT eid, erad FROM edb_person_erad"));
      // Sorted by eid so the two Scopus persons compare in a fixed order.
      assertEquals(List.of(List.of("2003", "57200000022"), List.of("2006", "57200000011")), db.sql("SELECT eid, scopus_auid FROM edb_person_scopus ORDER BY eid"));
      assertEquals(List.of(List.of("2006", "0000-0002-1825-0097")), db.sql("SELECT eid, orcid FROM edb_person_orcid"));
      assertEquals(List.of(List.of("2006", "7000012345", "haruka.aoki")), db.sql("SELECT eid, rmap, rmap_plink FROM edb_person_rmap"));
      // The last column is PostgreSQL's boolean returned as text, t when the stored XML is that of
      // tuple 3006.
      assertEquals(List.of(List.of("3006", "2021", "Haruka Aoki / Takeshi Mori", "2-s2.0-85100000001", "t")),
        db.sql("SELECT eid, year, author, scopusid, content LIKE '%eid=\"3006\"%' FROM edb_article JOIN edb_article_xml USING (eid) WHERE eid='3006'"));
      // One row per author position and EDB person: position 1 holds both 2006 and 2007.
      assertEquals(List.of(List.of("1", "2006"), List.of("1", "2007"), List.of("2", "2003")), db.sql("SELECT au_nth, au_eid FROM edb_article_author WHERE eid='3006' ORDER BY 1, 2"));
      // DISTINCT folds the one row per author into one row per article; for 3005 the year is 2015
      // while both fyear columns are 2014.
      assertEquals(List.of(List.of("2004", "2004", "2004"), List.of("2015", "2014", "2014")),
        db.sql("SELECT DISTINCT a.year, a.fyear, au.fyear FROM edb_article a JOIN edb_article_author au USING (eid) WHERE eid IN ('3003', '3005') ORDER BY 1"));
      assertEquals(List.of(List.of("3500", "DENT", "General Dentistry")), db.sql("SELECT code, abbrev, name FROM scopus_subject WHERE code='3500'"));
      // A source with two subjects gives two rows through the join, sorted by source_id and
      // subject.
      assertEquals(List.of(List.of("15557", "0022-3484", "1600-0765", "3504"), List.of("19700188320", "1349-8533", "1881-7963", "2700"),
          List.of("19700188320", "1349-8533", "1881-7963", "3500")),
        db.sql("SELECT source_id, issn, eissn, subject FROM scopus_source JOIN scopus_source_subject USING (source_id) ORDER BY 1, 4"));
      // AFID rows without a name belong to the affiliation above; a row without an AFID is dropped
      assertEquals(List.of(List.of("Osaka University", "大阪大学", "60000202"), List.of("Tokushima University", "徳島大学", "60000101"),
          List.of("Tokushima University", "徳島大学", "60000303")), db.sql("SELECT id, name, afid FROM jnu_name JOIN jnu_afid USING (id) ORDER BY 1, 3"));
      assertEquals(List.of(List.of("Tokushima University", "57200000011", "Aoki, Haruka"), List.of("Tokushima University", "57200000022", "Mori, Takeshi")),
        db.sql("SELECT id, auid, comment FROM jnu_auid ORDER BY 2"));
      // Every mirror table must have at least one row after the first run.
      for (String t : List.of("pubmed_article_xml", "cinii_article_xml", "scopus_abstract", "scopus_metrics", "scopus_affiliation", "scopus_serial",
          "scopus_author_profile", "scopus_author_article", "orcid_person"))
        assertTrue(!db.sql("SELECT 1 FROM " + t).isEmpty(), t);

      // from the caches alone
      int before = webapi.WebStandIn.requestCount();
      // Shifts args one place right to put -stand-alone first, before the job name.
      String[] sa = new String[args.length + 1];
      System.arraycopy(args, 0, sa, 1, args.length);
      sa[0] = "-stand-alone";
      r = ProgramRun.run(work, settings, "", sa);
      assertEquals(0, r.exit, r.toString());
      assertTrue(r.out.contains("Waiting for threads termination (2)"), r.toString());
      // An unchanged counter proves that the rerun worked from the caches alone.
      assertEquals(before, webapi.WebStandIn.requestCount(), r.toString());
      // Still two rows, so rerunning does not add person rows twice.
      assertEquals(2, db.sql("SELECT 1 FROM edb_person_scopus").size());

      // without -rdb-url there is nothing to mirror into: the usage, not a run that never ends
      r = ProgramRun.run(work, settings, "", Arrays.copyOfRange(args, 0, 3));
      assertEquals(1, r.exit, r.toString());
      assertTrue(r.err.contains("Usage: EdbInspector"), r.toString());
    } finally {
      // The schema is dropped even when an assertion fails, since RdbMirrorTest's tearDown does
      // not run for this instance.
      db.sql("DROP SCHEMA " + db.schema + " CASCADE");
    }
  }
}
