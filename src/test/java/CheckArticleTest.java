/*
 * Runs check-article once over a copy of the sample EDB folder, in which chosen tuples are edited
 * to disagree with cached PubMed, CiNii and Scopus answers, then checks stdout, stderr and the
 * generated .jnlp lists. checkArticles prepares everything in one shared temp directory: it copies
 * and edits the tuple XML, writes a person-equality record into the UTLF repository, and fills the
 * work folder with encapsulated UTLF caches. fetch computes the cache bodies from the webapi
 * service classes, so no network is used. Both tests read the single ProgramRun held in run, so
 * every cache has to exist before that run starts.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.extdb.CiNii;
import jp.ac.tokushima_u.edb.extdb.PubMed;
import jp.ac.tokushima_u.edb.extdb.Scopus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * check-article on the sample EDB, edited to differ from the sources on purpose, with the caches
 * that retrieve-doi and retrieve-extdb leave (the stand-in's answers kept as UTLF records).
 */
class CheckArticleTest {
  @TempDir static File dir;
  static ProgramRun run;
  /**
   * Assigned by checkArticles before any call to cache, which writes under it.
   */
  static File work;

  @BeforeAll
  static void checkArticles() throws Exception {
    File edb = new File(dir, "edb"), repo = new File(dir, "repo");
    work = new File(dir, "work");
    edb.mkdirs();
    // Copied into a fresh temp folder so the sample data is never edited; Files.copy would fail if
    // a target file already existed.
    for (File f : new File("stubs/data/edb").listFiles())
      Files.copy(f.toPath(), new File(edb, f.getName()).toPath());
    // PubMed 30000001: page and DOI differ; "0" counts as no issue; a date 19999 (yyyymmdd) off passes.
    edit(edb, "3001", "\"311-318\"", "\"311-319\"", "<datum en=\"4\"/>", "<datum en=\"0\"/>", "2019-04-12", "2017-04-13",
      "</tuple>", "<column xn=\"article.doi\"><datum en=\"10.5555/edbi.2019.100\"/></column></tuple>");
    edit(edb, "3003", "2015-03-15", "2013-03-15");                 // CiNii: 20000 off
    edit(edb, "1004", "0915-0005", "1234-5679");                   // CiNii's ISSN not the magazine's
    // Scopus: an old eid that Scopus now answers with 2-s2.0-85100000001; volume differs; the rest
    // differs only in case, wording or precision.
    edit(edb, "3006", "2-s2.0-85100000001", "2-s2.0-85000000009", "\"63\"", "\"64\"", "\"145-152\"", "\"pp. 145-152\"",
      "10.1016/j.job", "10.1016/J.JOB");
    // Person 2003 is recorded as equal to 2001 (available) and 2007 (not available).
    UTLF eq = new UTLF();
    // The record's id is person 2003, and both references go under the one key "EDB"; the test
    // expects 2001 (available) to be reported and 2007 (not available) to be skipped.
    eq.setID(EID.idHandler.createId("2003"));
    UDict d = new UDict();
    d.put("EDB", new UReference(EID.idHandler.createId("2001")));
    d.put("EDB", new UReference(EID.idHandler.createId("2007")));
    eq.setContentDict(d);
    // The file path repeats the record id under the folder passed as utlf.repository.
    new File(repo, "EDB/EID").mkdirs();
    eq.save(new File(repo, "EDB/EID/2003.utlf"));

    // Each cache is keyed by the bare PMID, and its body is fetched from PubMed's own import URL,
    // so the cached text equals what the retriever would receive.
    for (String pmid : new String[] {"30000001", "30000002"})
      cache("pubmed", pmid, jp.ac.tokushima_u.db.logistics.PubMed.idHandler_API_PMID_XML.createId(pmid), fetch(new PubMed(null).importURL(pmid)), "application/xml");
    // The same CiNii object supplies both the record id and the import URL for each CRID.
    CiNii cinii = new CiNii(null, true);
    for (String crid : new String[] {"1390000000000000101", "1390000000000000202"})
      cache("cinii", crid, cinii.createRDFXMLId(crid), fetch(cinii.importURL(crid)), "application/rdf+xml");
    // Keyed by the old eid that tuple 3006 now holds, but the body is the search answer for the
    // new eid, so the checker sees the Scopus id as changed.
    cache("scopus/eid", "2-s2.0-85000000009", Scopus.createId_DetailsEID("2-s2.0-85000000009"), search("eid(2-s2.0-85100000001)"), "application/xml");
    // The DOI lookup cache sits under scopus/DOI and is keyed by the bare DOI.
    cache("scopus/DOI", "10.1111/jre.12736", Scopus.createId_SearchByDOI("10.1111/jre.12736"), search("DOI(\"10.1111/jre.12736\")"), "application/xml");

    // The check folder must exist before the run, because the .jnlp files asserted below are
    // written there.
    new File(work, "check").mkdirs();
    // Empty stdin; the settings point the program at the edited EDB and at the repository that
    // holds the equality record.
    run = ProgramRun.run(work, Map.of("edb.dir", edb.getPath(), "utlf.repository", repo.getPath()), "",
      "check-article", "-table", "article");
  }

  @Test
  void reportsMismatchesRetractionsAndChangedIds() throws Exception {
    // Mismatch lines go to stdout as field : EID : EDB value != source value (source); the ISSN
    // line carries only the EDB value.
    for (String s : new String[] {
        "Mismatch(@.page) : EID=3001 : \"311-319\"!=\"311-318\" (PubMed)",
        "Mismatch(DOI) : EID=3001 : \"10.5555/edbi.2019.100\"!=\"10.5555/edbi.2019.001\" (PubMed)",
        "Mismatch(DATE) : EID=3003 : \"2013-03-15\"!=\"2015-03-15\" (CiNii)",
        "Mismatch(magazine.ISSN) : EID=3004 : \"0915-0005\" (CiNii)",
        "Mismatch(@.volume) : EID=3006 : \"64\"!=\"63\" (ScopusArticle)"})
      assertTrue(run.out.contains(s), s + "\n" + run);
    // Retraction, changed-id, redirect and person-equality notices go to stderr, so each list is
    // checked against its own stream.
    for (String s : new String[] {
        "EID=3002 : PMID=30000002 is RETRACTED",
        "EID=3007 : ScopusID=2-s2.0-85100000002 is RETRACTED",
        "EID=3006 : ScopusID is CHANGED from =2-s2.0-85000000009 to 2-s2.0-85100000001",
        "EID=3004 : CRID=1390000000000000202 is REDIRECTED to 1390000000000000303",
        "checkPersonEqIds: 2003 2001"})
      assertTrue(run.err.contains(s), s + "\n" + run);
    assertFalse(run.err.contains("checkPersonEqIds: 2003 2007"), run.toString());
    // Six files are expected: one DOI list and one ISSN list for each of the three sources.
    for (String src : new String[] {"PubMed", "CiNii", "ScopusArticle"})
      for (String kind : new String[] {"DOI", "ISSN"})
        assertTrue(new File(work, "check/EdbCL-" + kind + "-" + src + ".jnlp").isFile(), kind + src + "\n" + run);
    assertTrue(Files.readString(new File(work, "check/EdbCL-DOI-PubMed.jnlp").toPath()).contains("3001"));
    assertTrue(Files.readString(new File(work, "check/EdbCL-ISSN-CiNii.jnlp").toPath()).contains("3004"));
    // 3006's DOI differs from the Scopus value only in case, so it must stay out of the Scopus DOI
    // list.
    assertFalse(Files.readString(new File(work, "check/EdbCL-DOI-ScopusArticle.jnlp").toPath()).contains("3006"));
  }

  /** Differences that ArticleChecker does not count: "0", case, non-digits, containment, under 20000 in date. */
  @Test
  void toleratedDifferencesAreNotReported() {
    for (String s : new String[] {"Mismatch(@.number) : EID=3001", "Mismatch(DATE) : EID=3001", "Mismatch(DOI) : EID=3006",
        "Mismatch(@.page) : EID=3006", "Mismatch(DATE) : EID=3006", "Mismatch(magazine.ISSN) : EID=3006",
        "EID=3007 : \""})
      assertFalse(run.out.contains(s), s + "\n" + run);
  }

  /**
   * Applies the replacement pairs in order to one tuple file. Each search text must be present, so
   * an edit that no longer matches the sample data fails setup instead of silently doing nothing;
   * String.replace changes every occurrence, not only the first.
   */
  static void edit(File edb, String eid, String... pairs) throws Exception {
    File f = new File(edb, eid + ".xml");
    String s = Files.readString(f.toPath());
    for (int i = 0; i < pairs.length; i += 2) {
      assertTrue(s.contains(pairs[i]), eid + ": " + pairs[i]);
      s = s.replace(pairs[i], pairs[i + 1]);
    }
    Files.writeString(f.toPath(), s);
  }

  /** Keeps an answer where the retrievers keep it: DIR/HHH/key.utlf (HHH: last 3 hex digits of the key's hash). */
  static void cache(String sub, String key, UTLFId id, String body, String mime) throws Exception {
    // The zero padding guarantees at least three hex digits: a hash of 0x1F gives "000000001F" and
    // the folder "01F". A negative hash already gives eight hex digits, and the last three still
    // come from the low 12 bits.
    String h = "00000000" + Integer.toHexString(key.hashCode()).toUpperCase();
    File d = new File(work, sub + "/" + h.substring(h.length() - 3));
    d.mkdirs();
    // The file name is the URL-encoded key, so a key with a slash, such as a DOI, still maps to a
    // single file.
    UTLFFactory.createEncapsulatedUTLF(id, key, body, mime, "public").save(new File(d, TextUtility.textURLEncode(key) + ".utlf"));
  }

  static String search(String query) throws Exception {
    // Builds the Scopus search URL that the retrievers use and resolves it locally through fetch.
    return fetch(new URL("https://api.elsevier.com/content/search/scopus?view=COMPLETE&query=" + TextUtility.textURLEncode(query)));
  }

  /** The web stand-in's answer to url, computed from its records (no server needed). */
  static String fetch(URL url) throws Exception {
    // A LinkedHashMap keeps the parameters in URL order; a repeated name keeps only its last
    // value.
    Map<String, String> q = new LinkedHashMap<>();
    if (url.getQuery() != null)
      for (String kv : url.getQuery().split("&")) {
        // The split limit of 2 keeps any later '=' inside the value, and a name with no '=' maps
        // to an empty string.
        String[] p = kv.split("=", 2);
        q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
      }
    // The first service whose accepts matches the host and path gives the answer, and its body
    // bytes are decoded as UTF-8.
    for (webapi.Service s : new webapi.Service[] {new webapi.PubMedService(), new webapi.CiNiiService(), new webapi.ElsevierSearchService()})
      if (s.accepts(url.getHost(), url.getPath()))
        return new String(s.answer(url.getHost(), url.getPath(), q).body(), StandardCharsets.UTF_8);
    // Reached when no service claims the URL, which aborts setup.
    throw new IllegalStateException("no record for " + url);
  }
}
