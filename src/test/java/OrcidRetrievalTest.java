/*
 * Checks ORCID retrieval end to end and the full-name rule of ORCIDItems.PersonalDetails. The
 * first test writes three person tuples whose ORCID ids are known, unknown and invalid, and runs
 * retrieve-extdb with answers served from the data folder. It then checks the cached files, the
 * repository records and the mirrored rows, in a schema dropped afterwards. The second test builds
 * PersonalDetails directly from an encapsulated UTLF record around hand-written XML.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.oblevik.ORCIDItems;

/** The ORCID records of the persons, as retrieve-extdb fetches them, and the name rule of the personal details. */
class OrcidRetrievalTest {
  /**
   * BAD_CHECK differs from KNOWN only in its last character, the ORCID check digit, so it is
   * invalid and must never be requested.
   */
  static final String KNOWN = "0000-0002-1825-0097", UNKNOWN = "0000-0003-0000-0011", BAD_CHECK = "0000-0002-1825-0098";
  @TempDir File dir;

  void person(File edb, int eid, String orcid) throws Exception {
    Files.writeString(new File(edb, eid + ".xml").toPath(), "<tuple table=\"person\" eid=\"" + eid + "\" mtime=\"1700000000\" available=\"true\">"
      + "<column xn=\"person.name\"><datum en=\"P" + eid + "\"/></column><column xn=\"person.orcid\"><datum en=\"" + orcid + "\"/></column></tuple>");
  }

  @Test
  void retrieveExtdbFetchesRegistersAndMirrorsOrcidRecords() throws Exception {
    ProgramRun.webStandIn(new File("stubs/webapi/data").getAbsoluteFile());
    RdbMirrorTest db = new RdbMirrorTest();
    db.sql("CREATE SCHEMA " + db.schema);
    try {
      File edb = new File(dir, "edb"), repo = new File(dir, "repo"), work = new File(dir, "work");
      // The sample repository is copied, so registrations do not change it.
      RdbMirrorTest.copy(new File("stubs/data/repository"), repo);
      edb.mkdirs();
      person(edb, 1, KNOWN);
      person(edb, 2, UNKNOWN);
      person(edb, 3, BAD_CHECK);
      ProgramRun r = ProgramRun.run(work, Map.of("edb.dir", edb.getPath(), "utlf.repository", repo.getPath()), "",
        "retrieve-extdb", "-table", "article", "-rdb-url", RdbMirrorTest.URL + "&currentSchema=" + db.schema);
      assertEquals(0, r.exit, r.toString());
      // A found record prints the full name in parentheses on its RETR line.
      assertTrue(r.out.matches("(?s).*ORCID/Person[^\n]* ID=" + KNOWN + "\\.\\.\\. RETR[^\n]*\\(Aoki Haruka\\)\n.*"), r.toString());
      assertTrue(r.out.matches("(?s).*ORCID/Person[^\n]* ID=" + UNKNOWN + "\\.\\.\\. RETR[^\n]* not found\\.\n.*"), r.toString());
      // The external identifiers hold a Scopus author id, which is queued and tried in the same
      // run.
      assertTrue(r.out.contains("AUID=57200000033..."), "a Scopus author id of the external identifiers is queued\n" + r);
      // The invalid id appears neither in the output nor as a cache file.
      assertFalse(r.out.contains(BAD_CHECK) || new File(work, "orcid/person/FC4/" + BAD_CHECK + ".xml").exists(), r.toString());
      // The ORCID/Person summary counts two ids, the known and the unknown one; the invalid id is
      // not counted.
      assertTrue(r.out.matches("(?s).*\\[ORCID/Person\\]\n[^\n]*\n\tAll: 2, .*"), r.toString());
      for (String[] item : new String[][] {{"person", "Person"}, {"personal-details", "PersonalDetails"}, {"biography", "Biography"},
          {"external-identifiers", "ExternalIdentifiers"}}) {
        // Each item is cached in the work folder as both raw XML and UTLF, but only the found id
        // is registered in the repository.
        for (String ext : List.of(".xml", ".utlf")) assertTrue(new File(work, "orcid/" + item[0] + "/FC3/" + KNOWN + ext).isFile(), item[0] + ext);
        assertTrue(new File(repo, "ORCID/" + item[1] + "/" + KNOWN + ".utlf").isFile(), item[1]);
        assertFalse(new File(repo, "ORCID/" + item[1] + "/" + UNKNOWN + ".utlf").exists(), item[1]);
      }
      assertEquals(List.of(List.of(KNOWN, "Aoki Haruka", "青木 春香", "Works on sample oral biosciences.")),
        db.sql("SELECT orcid, full_name, other_names, biography FROM orcid_person"));
      // Both Scopus author ids from the external identifiers are mirrored, sorted by value.
      assertEquals(List.of(List.of("57200000011"), List.of("57200000033")),
        db.sql("SELECT id_value FROM orcid_person_external_id WHERE id_type = 'Scopus Author ID' ORDER BY 1"));
    } finally {
      db.sql("DROP SCHEMA " + db.schema + " CASCADE");
    }
  }

  static ORCIDItems.PersonalDetails details(String xml) throws Exception {
    // Prepends an XML declaration so each test body can be a bare element.
    return new ORCIDItems.PersonalDetails(UTLFFactory.createEncapsulatedUTLF(ORCIDItems.PersonalDetails.idHandler.createId(KNOWN), KNOWN,
      "<?xml version=\"1.0\"?>" + xml, "application/xml", "public"), null);
  }

  static String name(String names) {
    // Puts the given name parts inside a public name element of a personal-details document.
    return "<personal-details:personal-details xmlns:personal-details=\"http://www.orcid.org/ns/personal-details\" path=\"/x\">"
      + "<personal-details:name visibility=\"public\">" + names + "</personal-details:name></personal-details:personal-details>";
  }

  @Test
  void fullNameIsFamilyThenGivenOnOneLine() throws Exception {
    // The full name is the family name, a space, then the given names; the credit name is ignored.
    assertEquals("Aoki Haruka", details(name("<personal-details:given-names>Haruka</personal-details:given-names>"
      + "<personal-details:family-name>Aoki</personal-details:family-name><personal-details:credit-name>H. A.</personal-details:credit-name>")).getFullName());
    // Parts are trimmed and a blank family name is dropped, so no stray space is left.
    assertEquals("Haruka", details(name("<personal-details:given-names> Haruka </personal-details:given-names>"
      + "<personal-details:family-name>  </personal-details:family-name>")).getFullName());
    assertEquals("Aoki", details(name("<personal-details:family-name>Aoki</personal-details:family-name>")).getFullName());
    // An ORCID error document gives a record that is not available, whose full name is the empty
    // string rather than null.
    ORCIDItems.PersonalDetails other = details("<error:error xmlns:error=\"http://www.orcid.org/ns/error\"><error:response-code>404</error:response-code></error:error>");
    assertFalse(other.isAvailable());
    assertEquals("", other.getFullName());
  }
}
