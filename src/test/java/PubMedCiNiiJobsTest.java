/*
 * Runs EdbInspector's retrieve-doi, update-crid-from-naid and chase-CRID-redirection jobs end to
 * end. The job tests write article tuple XML files into a temporary EDB folder, may register a
 * CiNii record in the UTLF repository, and start the program as a child JVM through ProgramRun.
 * They then check its stdout and the rewritten tuple files. settings() points edb.dir and
 * utlf.repository into the per-test TempDir, so tuples, repository and caches start empty in each
 * test method. The last test reads PubMed record files directly through PubMed.importArticle, with
 * no child process.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jp.ac.tokushima_u.db.logistics.CiNii;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** retrieve-doi, update-crid-from-naid and chase-CRID-redirection on the PubMed and CiNii records of stubs/webapi/data. */
class PubMedCiNiiJobsTest {
  /**
   * A relative path, so it resolves against this test JVM's working folder; it is only read here
   * and handed to webStandIn, which runs in this JVM, never to the child process that runs in its
   * own work folder.
   */
  static final File RECORDS = new File("stubs/webapi/data");
  /**
   * JUnit gives each test method a new folder, so tuples written by one test never reach another.
   */
  @TempDir File tmp;

  File edb() { return new File(tmp, "edb"); }
  /**
   * The repository folder is the same one register() writes to, so records registered there are
   * visible to the child run.
   */
  Map<String, String> settings() { return Map.of("edb.dir", edb().getPath(), "utlf.repository", new File(tmp, "repo").getPath()); }

  /** An article tuple file; cols are pairs of column name and value. */
  void article(int eid, String... cols) throws Exception {
    // Each tuple gets the same fixed mtime and available="true"; values are spliced into the en
    // attribute without XML escaping, so they must not hold quotes, ampersands or angle brackets.
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tuple table=\"article\" eid=\"" + eid + "\" mtime=\"1700000000\" available=\"true\">\n");
    // Steps by two, so an odd count of cols throws ArrayIndexOutOfBoundsException at cols[i + 1];
    // ("pmid", "30000001") gives one column article.pmid with en="30000001".
    for (int i = 0; i < cols.length; i += 2) b.append("<column xn=\"article.").append(cols[i]).append("\"><datum en=\"").append(cols[i + 1]).append("\"/></column>\n");
    edb().mkdirs();
    // Overwrites any file already there for the eid, which the retrieve-doi test relies on to put
    // articles 1 and 2 back without their DOIs.
    Files.writeString(new File(edb(), eid + ".xml").toPath(), b + "</tuple>\n");
  }

  /**
   * Returns the raw file text, so equality checks catch any rewrite at all, not only a changed
   * DOI.
   */
  String tuple(int eid) throws Exception { return Files.readString(new File(edb(), eid + ".xml").toPath()); }

  /** Registers a CiNii record file of the web stand-in under a repository id. */
  void register(Logistics.IdHandler<?> h, String id, String record) throws Exception {
    // The record file is named by the record argument, which may differ from id: the NAID test
    // stores the RDF of a CRID record under a NAID.
    String rdf = Files.readString(new File(RECORDS, "cinii/" + record + ".rdf").toPath());
    // The UTLF id comes from the handler, so the program finds the record under that handler's
    // kind of id.
    new UTLFRepositoryClient(new File(tmp, "repo")).register(UTLFFactory.createEncapsulatedUTLF(h.createId(id), id, rdf, "application/rdf+xml", "public"), "test", true);
  }

  @Test
  void retrieveDoiFillsDoisFromPubMedAndCiNiiAndLaterFromTheCaches() throws Exception {
    // Needed before the first run, which fetches PubMed and CiNii records over the web API.
    ProgramRun.webStandIn(RECORDS);
    article(1, "pmid", "30000001");
    article(2, "crid", "1390000000000000101");
    // This PMID must fail retrieval, and article 3 must come through unchanged.
    article(3, "pmid", "39999999");
    // The record of this PMID carries a value that is not a DOI, so nothing is written to article
    // 4.
    article(4, "pmid", "30000003");
    // Snapshots taken before the run, to prove that the failing and the non-DOI articles are not
    // rewritten.
    String before3 = tuple(3), before4 = tuple(4);
    File work = new File(tmp, "work");
    // With -regist the found DOIs are written into the tuple files; the run without it below
    // writes nothing.
    ProgramRun r = ProgramRun.run(work, settings(), "", "retrieve-doi", "-table", "article", "-regist");
    assertTrue(r.out.contains("-> DOI: \"10.5555/edbi.2019.001\"") && r.out.contains("-> DOI: \"10.5555/cinii.2015.45\""), r.toString());
    assertTrue(r.out.contains("Retrieving FAILURE. (PMID=39999999)"), r.toString());
    assertTrue(r.out.contains("S0022-3018(20)30003-1 is not DOI pattern!"), r.toString());
    assertTrue(tuple(1).contains("<column xn=\"article.doi\">") && tuple(1).contains("10.5555/edbi.2019.001"), tuple(1));
    assertTrue(tuple(2).contains("10.5555/cinii.2015.45"), tuple(2));
    assertEquals(before3, tuple(3));
    assertEquals(before4, tuple(4));
    // Paths are relative to work, so the ../repo entries reach tmp/repo, the repository set in
    // settings().
    for (String f : new String[] {"pubmed/E9E/30000001.xml", "pubmed/E9E/30000001.utlf", "cinii/419/1390000000000000101.utlf",
        "../repo/PubMed/API_PMID_XML/30000001.utlf", "../repo/CiNii/API_CRID_RDFXML/1390000000000000101.utlf"})
      assertTrue(new File(work, f).isFile(), f);

    // The same articles without their DOIs, with no access to the web: the caches answer, and without -regist nothing is written.
    article(1, "pmid", "30000001");
    article(2, "crid", "1390000000000000101");
    String before1 = tuple(1), before2 = tuple(2);
    // The request counter of the local web service, to prove that the next run asks it nothing.
    int requests = webapi.WebStandIn.requestCount();
    // -stand-alone keeps the run off the web; the DOIs still appear because the caches under work
    // answer.
    r = ProgramRun.run(work, settings(), "", "retrieve-doi", "-table", "article", "-stand-alone");
    assertTrue(r.out.contains("-> DOI: \"10.5555/edbi.2019.001\"") && r.out.contains("-> DOI: \"10.5555/cinii.2015.45\""), r.toString());
    assertEquals(requests, webapi.WebStandIn.requestCount());
    assertEquals(before1, tuple(1));
    assertEquals(before2, tuple(2));

    // An impossible date (February 30) weighs as no date when an older cache is considered for refreshing.
    article(1, "pmid", "30000001", "date", "2021-02-30");
    // Backdates the cache by 40 days in milliseconds: 40 × 24 × 3600 × 1000 = 3,456,000,000, which
    // exceeds the int maximum of 2,147,483,647, hence the long literal 40L.
    new File(work, "pubmed/E9E/30000001.xml").setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
    r = ProgramRun.run(work, settings(), "", "retrieve-doi", "-table", "article", "-regist");
    assertEquals(0, r.exit, r.toString());
    assertTrue(tuple(1).contains("10.5555/edbi.2019.001") && tuple(2).contains("10.5555/cinii.2015.45"), r.toString());
  }

  @Test
  void updateCridFromNaidTakesTheCridOfTheNaidRecord() throws Exception {
    // Only a NAID column, so the CRID can come only from the registered NAID record.
    article(5, "naid", "110000000404");
    // Registered under the NAID id, with the RDF of CRID record 1390000000000000404, which the job
    // reads the CRID from.
    register(CiNii.idHandler_API_NAID_RDFXML, "110000000404", "1390000000000000404");
    ProgramRun r = ProgramRun.run(new File(tmp, "work"), settings(), "", "update-crid-from-naid", "-table", "article", "-regist");
    assertTrue(r.out.contains("NAID=110000000404 -> CRID=1390000000000000404"), r.toString());
    assertTrue(tuple(5).contains("<column xn=\"article.crid\">") && tuple(5).contains("1390000000000000404"), tuple(5));
  }

  @Test
  void chaseCridRedirectionReplacesTheCridAndDropsTheNaid() throws Exception {
    article(6, "crid", "1390000000000000202", "naid", "110000000202", "doi", "10.5555/cinii.2016.12");
    // The registered record of this CRID leads to 1390000000000000303, which the job puts in place
    // of the old CRID.
    register(CiNii.idHandler_API_CRID_RDFXML, "1390000000000000202", "1390000000000000202");
    ProgramRun r = ProgramRun.run(new File(tmp, "work"), settings(), "", "chase-CRID-redirection", "-table", "article", "-regist");
    assertTrue(r.out.contains("EID=6 CRID = 1390000000000000202 -> 1390000000000000303"), r.toString());
    String t = tuple(6);
    // Both the old CRID and the whole article.naid column must be gone from the rewritten tuple.
    assertTrue(t.contains("1390000000000000303") && !t.contains("1390000000000000202") && !t.contains("article.naid"), t);
  }

  /** What check-article compares: retraction (PublicationType and RetractionIn), MedlineDate months, shortened last pages. */
  @Test
  void pubMedRecordsGiveRetractionDatesAndFullPages() throws Exception {
    // Record 30000002 is the retracted one and 30000003 the one that is not.
    EdbArticle a = pubmed("30000002"), b = pubmed("30000003");
    assertTrue(a.hasBeenRetracted());
    List<String> notes = new ArrayList<>();
    // Collects the English text of each note datum, where the retraction is recorded.
    for (EdbDatum d : a.iterable("@.note")) notes.add(d.getEnglish());
    assertTrue(notes.contains("Article.PublicationTypeList.PublicationType: Retracted Publication"), notes.toString());
    assertEquals("2018-01", a.getDate().toISO8601());
    assertEquals("e17", a.getText("@.page"));
    assertFalse(b.hasBeenRetracted());
    assertEquals("1022-1029", b.getText("@.page"));
    assertEquals("2020-02", b.getDate().toISO8601());
  }

  /**
   * Each record file holds one article, so it is wrapped in PubmedArticleSet before import; the
   * null arguments are passed as they stand.
   */
  EdbArticle pubmed(String pmid) throws Exception {
    String xml = "<PubmedArticleSet>" + Files.readString(new File(RECORDS, "pubmed/" + pmid + ".xml").toPath()) + "</PubmedArticleSet>";
    return new jp.ac.tokushima_u.edb.extdb.PubMed(null).importArticle(
      UTLFFactory.createEncapsulatedUTLF(new UTLFId("PubMed", "API_PMID_XML", pmid), pmid, xml, "application/xml", "public"), null);
  }
}
