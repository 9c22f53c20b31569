/*
 * Checks that retrieve-doi with -rdb-url mirrors fetched PubMed and CiNii records into PostgreSQL
 * tables, and that later runs replace, sweep and delete those rows. Each test gets a schema of its
 * own, created in setUp and dropped with CASCADE in tearDown. Every statement goes through sql(),
 * which opens a fresh connection with currentSchema set to that schema. retrieveDoi copies the
 * sample EDB afresh on each call, while the repository and the work folder's caches persist, so a
 * second call in one test sees the first call's caches. RetrieveExtDBTest and ScopusCrawlTest
 * reuse URL, schema, sql and copy.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PostgreSQL mirror behind -rdb-url (server started by .ci/run / stubs/postgres.sh), in a schema of its own. */
class RdbMirrorTest {
  /**
   * The server must already listen on localhost:5432 before any test here runs.
   */
  static final String URL = "jdbc:postgresql://localhost:5432/edb?user=edb&password=edb";
  static final String PMID = "30000001", CRID = "1390000000000000101";
  @TempDir File dir;
  /**
   * Process id plus nanoTime keeps names apart across parallel JVMs and instances, and holds only
   * letters, digits and underscores, so it can be spliced into SQL unquoted.
   */
  final String schema = "test_" + ProcessHandle.current().pid() + "_" + System.nanoTime();

  @BeforeEach
  void setUp() throws Exception {
    // Made absolute because the web service resolves the record files itself.
    ProgramRun.webStandIn(new File("stubs/webapi/data").getAbsoluteFile());
    sql("CREATE SCHEMA " + schema);
    File repo = new File("stubs/data/repository");
    // The sample repository is copied only if present; the mkdirs below makes the folder exist
    // either way.
    if (repo.isDirectory()) copy(repo, new File(dir, "repository"));
    new File(dir, "repository").mkdirs();
  }

  @AfterEach
  void tearDown() throws Exception { sql("DROP SCHEMA " + schema + " CASCADE"); }

  /**
   * Files.walk visits a directory before its contents, so each target directory exists before
   * files are copied into it.
   */
  static void copy(File from, File to) throws Exception {
    try (Stream<Path> s = Files.walk(from.toPath())) {
      for (Path p : s.toList()) {
        // Each source path is mapped to the same relative path under to: from/a/b.xml becomes
        // to/a/b.xml.
        Path t = to.toPath().resolve(from.toPath().relativize(p).toString());
        // REPLACE_EXISTING lets a copy overwrite earlier files; files present only in the target
        // are left in place.
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  List<List<String>> sql(String sql) throws Exception {
    List<List<String>> rows = new ArrayList<>();
    // URL already carries a query string, hence the ampersand before currentSchema.
    try (Connection c = DriverManager.getConnection(URL + "&currentSchema=" + schema); Statement st = c.createStatement()) {
      // execute returns false for DDL and updates, so those give an empty list, just as a query
      // with no rows does.
      if (!st.execute(sql)) return rows;
      try (ResultSet rs = st.getResultSet()) {
        while (rs.next()) {
          List<String> r = new ArrayList<>();
          // JDBC columns are 1-based, and getString returns every value as text, so tests compare
          // numbers and booleans as strings.
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) r.add(rs.getString(i));
          rows.add(r);
        }
      }
    }
    return rows;
  }

  /** retrieve-doi on a fresh copy of the sample EDB, the repository and caches kept between runs. */
  ProgramRun retrieveDoi(String... options) throws Exception {
    File edb = new File(dir, "edb");
    // The fresh copy resets tuples that an earlier run has written DOIs into.
    copy(new File("stubs/data/edb"), edb);
    List<String> args = new ArrayList<>(List.of(options));
    // Options from the caller come before the job name, as -stand-alone does later.
    args.addAll(List.of("retrieve-doi", "-table", "article", "-rdb-url", URL + "&currentSchema=" + schema));
    ProgramRun r = ProgramRun.run(new File(dir, "work"), Map.of("edb.dir", edb.getPath(), "utlf.repository",
      new File(dir, "repository").getPath()), "", args.toArray(new String[0]));
    // Every call must exit 0, so the tests need not check it again.
    assertEquals(0, r.exit, r.toString());
    return r;
  }

  File cache(String name) throws Exception {
    try (Stream<Path> s = Files.walk(new File(dir, "work").toPath())) {
      // Finds the first file of that name anywhere under work; orElseThrow raises
      // NoSuchElementException if the record was never cached.
      return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElseThrow().toFile();
    }
  }

  /** key, content holds the record's XML, lastmodified (epoch ms) */
  List<List<String>> rows(String table, String key) throws Exception {
    // Epoch seconds × 1000 cast to bigint gives milliseconds, the unit of File.lastModified: 1.5 s
    // becomes 1500.
    return sql("SELECT " + key + ", content, (extract(epoch from lastmodified) * 1000)::bigint FROM " + table + " ORDER BY 1");
  }

  @Test
  void retrieveDoiMirrorsFetchedRecordsReplacesThemAndSweepsOldRows() throws Exception {
    ProgramRun r = retrieveDoi();
    List<List<String>> pubmed = rows("pubmed_article_xml", "pmid"), cinii = rows("cinii_article_xml", "crid");
    assertEquals(List.of(PMID), pubmed.stream().map(x -> x.get(0)).toList(), r.toString());
    assertTrue(pubmed.get(0).get(1).contains("<PubmedArticle") && pubmed.get(0).get(1).contains(PMID), pubmed.toString());
    assertEquals(String.valueOf(cache(PMID + ".xml").lastModified()), pubmed.get(0).get(2), "the row carries the record's lastModified");
    assertTrue(cinii.stream().anyMatch(x -> x.get(0).equals(CRID) && x.get(1).contains(CRID)), cinii + "\n" + r);
    assertEquals(cinii.size(), cinii.stream().map(x -> x.get(0)).distinct().count(), "one row per CRID");
    // The EDB tables are created even though retrieve-doi puts no rows in them.
    assertTrue(sql("SELECT 1 FROM edb_article").isEmpty(), "the EDB tables are made (and left to retrieve-extdb)");

    // A later run replaces the row of each record it sees and sweeps rows not written within the limit.
    sql("UPDATE pubmed_article_xml SET content = 'stale', lastmodified = now() - interval '20 days', refreshed = now() - interval '400 days'");
    // Values are positional: pmid, content, lastmodified, refreshed; 39999999 was written now but
    // refreshed 400 days ago, while 39999998 was written 900 days ago but refreshed now.
    sql("INSERT INTO pubmed_article_xml VALUES ('39999999', 'old', now(), now() - interval '400 days'), ('39999998', 'kept', now() - interval '900 days', now())");
    r = retrieveDoi();
    List<List<String>> after = rows("pubmed_article_xml", "pmid");
    // Only the first two columns of the kept row are compared; the PMID row is back to its first
    // content and lastmodified.
    assertEquals(List.of(pubmed.get(0), List.of("39999998", "kept")), List.of(after.get(0), after.get(1).subList(0, 2)), r.toString());
    // So the row refreshed 400 days ago goes, while the one written 900 days ago stays.
    assertEquals(2, after.size(), "the row not written for 400 days is swept");
  }

  @Test
  void recordDeletedFromRepositoryLosesItsRow() throws Exception {
    retrieveDoi();
    // The cached record no longer holds a PubMed article: with -do-delete it is deleted from the
    // repository, and so is its row.
    File utlf = cache(PMID + ".utlf");
    String u = Files.readString(utlf.toPath());
    // (?s) lets . match newlines, so the whole content element, however many lines, becomes a
    // plain string.
    Files.writeString(utlf.toPath(), u.replaceAll("(?s)<utlf:content>.*</utlf:content>", "<utlf:content><utlf:string>withdrawn</utlf:string></utlf:content>"));
    // -stand-alone keeps the run on the edited cache, with no new fetch to restore the record.
    ProgramRun r = retrieveDoi("-stand-alone", "-do-delete", "-delete-limit", "5");
    assertTrue(rows("pubmed_article_xml", "pmid").isEmpty(), r.toString());
    assertTrue(rows("cinii_article_xml", "crid").stream().anyMatch(x -> x.get(0).equals(CRID)), "other records keep their rows");
  }
}
