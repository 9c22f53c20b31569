/*
 * Runs retrieve-grant-awards, check-grant-awards and kaken-master as whole program runs. persons
 * writes one person tuple per ERAD researcher number, a repository record linking each person to
 * that number, and a KAKEN configuration record, so the commands can find the RIDs. The retrieval
 * test answers web requests from files given to ProgramRun.webStandIn and mirrors the results into
 * a schema created for the test and dropped in finally. The check test preloads the caches and
 * compares request counts to prove none are made, and the master test feeds kaken-master several
 * XML files, one of them broken.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import jp.ac.tokushima_u.db.logistics.KAKEN;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** retrieve-grant-awards, check-grant-awards and kaken-master, on persons whose repository records give ERAD researcher numbers. */
class KakenGrantAwardsTest {
  @TempDir File dir;

  /**
   * mkdirs on every call makes the work folder available whichever helper runs first.
   */
  File work() { File w = new File(dir, "work"); w.mkdirs(); return w; }
  /**
   * The edb and repo folders are not created here; persons writes into them, and the kaken-master
   * test creates them itself.
   */
  Map<String, String> settings() { return Map.of("edb.dir", new File(dir, "edb").getPath(), "utlf.repository", new File(dir, "repo").getPath()); }

  /**
   * Creates the parent folders first, so nested paths such as repo/EDB/EID/1.utlf can be written
   * directly.
   */
  static void write(File f, String s) throws Exception { f.getParentFile().mkdirs(); Files.writeString(f.toPath(), s); }

  /** Person tuples 1..n, the KAKEN AppId record, and for person i the ERAD researcher number rids[i-1]. */
  void persons(String... rids) throws Exception {
    write(new File(dir, "repo/KAKEN/Configuration/@.utlf"), utlf("utlf://KAKEN/Configuration", "<utlf:key>AppId</utlf:key><utlf:string>test</utlf:string>"));
    for (int i = 1; i <= rids.length; i++) {
      write(new File(dir, "edb/" + i + ".xml"), "<tuple table=\"person\" eid=\"" + i + "\" mtime=\"1000\" available=\"true\"><column xn=\"person.name\"><datum en=\"P" + i + "\"/></column></tuple>");
      write(new File(dir, "repo/EDB/EID/" + i + ".utlf"), utlf("utlf://EDB/EID/" + i, "<utlf:key>ERAD</utlf:key><utlf:reference>utlf://ERAD/RID/" + rids[i - 1] + "</utlf:reference>"));
    }
  }

  /**
   * Wraps a raw dict body in a minimal UTLF document with the given id; dict is inserted
   * unescaped.
   */
  static String utlf(String id, String dict) {
    return "<utlf:utlf xmlns:utlf=\"urn:utlf\"><utlf:header><utlf:id>" + id + "</utlf:id></utlf:header><utlf:content><utlf:dict>" + dict + "</utlf:dict></utlf:content></utlf:utlf>";
  }

  @Test
  void retrieveGrantAwardsFetchesRegistersAndMirrors() throws Exception {
    // Points the web answers at the data folder before any request is made.
    ProgramRun.webStandIn(new File("stubs/webapi/data").getAbsoluteFile());
    persons("12345678", "23456789");
    RdbMirrorTest db = new RdbMirrorTest();
    // A fresh schema keeps the mirrored rows apart, and the finally block drops it even when an
    // assertion fails.
    db.sql("CREATE SCHEMA " + db.schema);
    try {
      ProgramRun r = ProgramRun.run(work(), settings(), "", "retrieve-grant-awards", "-rdb-url", RdbMirrorTest.URL + "&currentSchema=" + db.schema);
      assertEquals(0, r.exit, r.toString());
      // (?s) lets .* span lines: the first RID line must end in "ok." and the second must carry
      // "not found.".
      assertTrue(r.out.matches("(?s).*RID=12345678\\.\\.\\. RETR[^\n]* ok\\.\n.*") && r.out.matches("(?s).*RID=23456789\\.\\.\\. RETR[^\n]*not found\\.[^\n]*\n.*"), r.toString());
      assertTrue(r.out.contains("[KAKEN]") && r.out.contains("All: 2, Found: 1, NotFound: 1"), r.toString());
      // Both the found and the not-found answers are cached in the work folder, but only the found
      // one is registered in the repository.
      for (String f : new String[] {"kaken/12345678.xml", "kaken/12345678.utlf", "kaken/23456789.utlf", "../repo/KAKEN/API_GrantAwards_XML/12345678.utlf"})
        assertTrue(new File(work(), f).isFile(), f);
      assertFalse(new File(dir, "repo/KAKEN/API_GrantAwards_XML/23456789.utlf").exists());
      // Rows are ordered by award number, then member RID; one award lists two members, so it
      // yields two rows.
      assertEquals(List.of(List.of("21H00002", "12345678", "2021", "鳴門試料大学"), List.of("21H00002", "34567890", "2021", "鳴門試料大学"),
          List.of("23K00001", "12345678", "2023", "徳島大学")),
        db.sql("SELECT award_number, member_rid, start_fiscal_year, institution FROM kaken_grant_award WHERE rid = '12345678' ORDER BY 1, 2"));
    } finally {
      db.sql("DROP SCHEMA " + db.schema + " CASCADE");
    }
  }

  @Test
  void checkGrantAwardsWorksFromTheCachesWithoutRequests() throws Exception {
    ProgramRun.webStandIn(new File("stubs/webapi/data").getAbsoluteFile());
    persons("12345678", "23456789", "45678901");
    // The XML declaration is stripped so the award can be embedded inside a new grantAwards
    // document.
    String award = Files.readString(new File("stubs/webapi/data/kaken/23K00001.xml").toPath()).replaceFirst("<\\?xml[^>]*>", "");
    // Person 3 (45678901) gets no cache at all, yet it must still be reported as not found with no
    // request.
    cache("12345678", "<?xml version=\"1.0\"?><grantAwards><totalResults>1</totalResults>" + award + "</grantAwards>");
    cache("23456789", "<?xml version=\"1.0\"?><grantAwards><totalResults>0</totalResults></grantAwards>");
    // Comparing the request counts before and after shows the command reads only the caches.
    int requests = webapi.WebStandIn.requestCount();
    ProgramRun r = ProgramRun.run(work(), settings(), "", "check-grant-awards");
    assertEquals(requests, webapi.WebStandIn.requestCount(), r.toString());
    assertTrue(r.out.contains("RID=12345678... ok.") && r.out.contains("RID=23456789...  not found.") && r.out.contains("RID=45678901...  not found."), r.toString());
    assertTrue(r.out.contains("All: 3, Found: 1, NotFound: 2"), r.toString());
    assertFalse(new File(dir, "repo/KAKEN/API_GrantAwards_XML").exists(), "stand-alone: nothing registered");
  }

  void cache(String rid, String xml) throws Exception {
    write(new File(work(), "kaken/" + rid + ".xml"), xml);
    // Each cache is a pair: the raw XML, and the same body encapsulated in UTLF under the KAKEN
    // grant-awards id for the rid.
    UTLFFactory.createEncapsulatedUTLF(KAKEN.idHandler_API_GrantAwards_XML.createId(rid), rid, xml, "application/xml", "public").save(new File(work(), "kaken/" + rid + ".utlf"));
  }

  @Test
  void kakenMasterMergesInstitutionsAcrossFilesPastOneThatFailsToParse() throws Exception {
    String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><master><institutions>";
    write(new File(work(), "a.xml"), head + "<institution><code type=\"nii\">16101</code><code type=\"mext\">01</code><name lang=\"en\">Tokushima University</name>"
      + "<name lang=\"ja\">徳島大学</name><name_yomi>とくしまだいがく</name_yomi><established>1949</established></institution></institutions></master>");
    write(new File(work(), "b.xml"), head + "<institution><code type=\"nii\">16101</code><code type=\"mext\">02</code><name lang=\"en\">Tokushima University</name>"
      + "<name lang=\"ja\">徳島大学</name></institution><institution><code type=\"nii\">16301</code><code type=\"jsps\">77</code><name lang=\"en\">Naruto U</name>"
      + "<name lang=\"ja\">鳴門大学</name></institution></institutions></master>");
    // Truncated XML, passed first on the command line, must not stop the files after it from being
    // merged.
    write(new File(work(), "broken.xml"), head + "<institution>");
    new File(dir, "repo").mkdirs();
    new File(dir, "edb").mkdirs();
    ProgramRun r = ProgramRun.run(work(), settings(), "", "kaken-master", "broken.xml", "a.xml", "b.xml");
    assertEquals(0, r.exit, r.toString());
    // Counts the tag as it is spelled in the output: splitting with -1 keeps trailing empties, so
    // the piece count minus one is the number of occurrences. The two are 16101, merged across
    // a.xml and b.xml, and 16301.
    assertEquals(2, r.out.split("<instutution>", -1).length - 1, r.toString());
    // The merged 16101 entry keeps MEXT 01 and the reading from a.xml, and the conflicting 02 is
    // reported on stderr.
    assertTrue(r.out.contains("<utlf:key>NII</utlf:key><utlf:string>16101</utlf:string>\n\t\t<utlf:key>MEXT</utlf:key><utlf:string>01</utlf:string>\n"
      + "\t\t<utlf:key>EN</utlf:key><utlf:string>Tokushima University</utlf:string>\n\t\t<utlf:key>JA</utlf:key><utlf:string>徳島大学</utlf:string>\n"
      + "\t\t<utlf:key>YOMI</utlf:key><utlf:string>とくしまだいがく</utlf:string>"), r.toString());
    assertTrue(r.out.contains("<utlf:string>16301</utlf:string>\n\t\t<utlf:key>JSPS</utlf:key><utlf:string>77</utlf:string>"), r.toString());
    assertTrue(r.err.contains("duplicate mextCode: (01)(02)"), r.toString());
  }
}
