/*
 * Checks that records saved in UTLF form are registered through URegister into a repository under
 * a temporary folder and copied into a cache folder. It also checks that unchanged records are not
 * sent again, that vanished records are deleted only up to a limit, that stand-alone mode stores
 * nothing, and that id handlers and equivalence lookups give the expected ids. setUp gives each
 * test a fresh repository and installs one resolver in both EdbInspector and Logistics, and reset
 * restores the static EdbInspector switches the tests change. Registrations are counted by the
 * "[P]" marks that appear in the error log.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.PubMed;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;

/** Fetched records saved as UTLF, registered through URegister into the repository folder and the -cachedir cache. */
class URegisterTest {
  /**
   * JUnit injects a fresh folder for each test, so the repository, the cache and the saved .utlf
   * files never carry over between tests.
   */
  @TempDir File tmp;
  UTLFRepositoryClient repo;
  File cache;
  /**
   * Receives everything elog writes; the tests count marks in it and pass it as the failure
   * message, so a failed assert shows the log.
   */
  StringWriter errs = new StringWriter();
  LogWriter elog = new LogWriter(new PrintWriter(errs, true));

  @BeforeEach
  void setUp() throws Exception {
    // Points the repository at a folder inside this test's temporary folder before the client is
    // created.
    System.setProperty("utlf.repository", new File(tmp, "repo").getPath());
    repo = Logistics.createRepositoryClient(true, false);
    // This field is static and shared, so every test replaces it; the deletion test and the
    // equivalence test resolve records through it.
    EdbInspector.utlfResolver = new UTLFRepositoryResolver(repo, 1);
    Logistics.setUTLFResolver(EdbInspector.utlfResolver);
    // The folder is not created here; cached() treats a missing folder as holding no files.
    cache = new File(tmp, "cache");
  }

  /**
   * The static switches outlive a test, so the deletion and stand-alone settings would otherwise
   * leak into later tests.
   */
  @AfterEach
  void reset() {
    EdbInspector.retrieveMode = ExtDBRetriever.RetrieveMode.DoRetrieve;
    EdbInspector.doDelete = false;
    EdbInspector.deleteLimit.set(0);
  }

  /** Saved as PubMedRetriever does after a download. */
  UTLF fetched(String pmid, String xml) {
    // An anonymous subclass is needed only to call saveAsUTLF, and it overrides just getName.
    ExtDBRetriever r = new ExtDBRetriever(null, new ExtDBRetriever.AccessLimiter(1)) { String getName() { return "test"; } };
    // Writes tmp/<pmid>.utlf, which the first test reads back from disk.
    return r.saveAsUTLF(new File(tmp, pmid + ".utlf"), PubMed.idHandler_API_PMID_XML.createId(pmid), pmid, xml,
      "application/xml", LogWriter.nullWriter, elog);
  }

  /**
   * Uses one URegister per call and terminates it before returning, so each assertion sees a
   * finished session.
   */
  void register(File cacheDir, UTLF u) {
    URegister reg = new URegister(repo, cacheDir, LogWriter.nullWriter, elog);
    reg.registToRepository(u, true, 'P', null, 0L, null);
    reg.terminate();
  }

  String stored(String pmid) {
    // The inner call turns the PMID into a UTLFId, and the outer overload turns that into the
    // handler's Id used for resolving.
    Logistics.Id<?> id = PubMed.idHandler_API_PMID_XML.createId(PubMed.idHandler_API_PMID_XML.createId(pmid));
    Logistics.UTLFHandler h = PubMed.idHandler_API_PMID_XML.resolveAndCreateUTLFHandler(id, null);
    // Gives null when nothing is registered, which standAloneRegistersNothing relies on.
    return h == null ? null : h.getUTLFDataAsString(StandardCharsets.UTF_8);
  }

  List<File> cached() throws Exception {
    // Files.walk would throw on a missing folder, so this returns an empty list instead.
    if (!cache.exists()) return List.of();
    // The files are sorted so that get(0) and get(1) name the same files on every call;
    // try-with-resources closes the directory stream.
    try (var s = Files.walk(cache.toPath())) { return s.filter(Files::isRegularFile).map(p -> p.toFile()).sorted().collect(Collectors.toList()); }
  }

  /**
   * The limit of -1 keeps trailing empty strings, so a mark at the very end is still counted:
   * "a[P]b[P]" splits into "a", "b" and "", giving 2.
   */
  int marks() { return errs.toString().split("\\[P\\]", -1).length - 1; }

  @Test
  void aRecordIsRegisteredOnceAndAgainOnlyWhenItChanges() throws Exception {
    // The ü checks that the text round-trips through the file as UTF-8.
    UTLF u = fetched("31452104", "<PubmedArticle>Müller</PubmedArticle>");
    UTLF back = new UTLF(new File(tmp, "31452104.utlf"));
    assertEquals(u.getID(), back.getID());
    assertEquals("<PubmedArticle>Müller</PubmedArticle>", new Logistics.UTLFHandler(back).getUTLFDataAsString(StandardCharsets.UTF_8));

    register(cache, u);
    assertEquals("<PubmedArticle>Müller</PubmedArticle>", stored("31452104"), errs.toString());
    File inRepo = repo.fileOf(new UTLFId(u.getID()));
    assertEquals(1, cached().size());
    assertEquals(1, marks());

    // The same content fetched again (new timestamp): nothing is sent, with or without the cache.
    inRepo.setLastModified(1000L);
    register(cache, fetched("31452104", "<PubmedArticle>Müller</PubmedArticle>"));
    // Without a cache folder, the unchanged record must still not be sent again.
    register(null, fetched("31452104", "<PubmedArticle>Müller</PubmedArticle>"));
    assertEquals(1, marks(), errs.toString());
    assertEquals(1000L, inRepo.lastModified());

    // A broken cache counts as changed; the repository already has the record, so only the cache is rewritten.
    Files.writeString(cached().get(0).toPath(), "broken");
    // The mark count stays at 1, yet the cache again holds a readable record with the same id.
    register(cache, fetched("31452104", "<PubmedArticle>Müller</PubmedArticle>"));
    assertEquals(1, marks());
    assertEquals(u.getID(), new UTLF(cached().get(0)).getID());

    // Changed content gives a second mark and updates both the repository and the cache.
    register(cache, fetched("31452104", "<PubmedArticle>Mueller</PubmedArticle>"));
    assertEquals(2, marks());
    assertEquals("<PubmedArticle>Mueller</PubmedArticle>", stored("31452104"));
    assertEquals("<PubmedArticle>Mueller</PubmedArticle>", new Logistics.UTLFHandler(new UTLF(cached().get(0))).getUTLFDataAsString(StandardCharsets.UTF_8));

    // A repository copy that cannot be read: the cause is logged and the record is registered over it.
    Files.writeString(inRepo.toPath(), "broken");
    // The unreadable repository copy leads to a third registration, and the new text is stored.
    register(cache, fetched("31452104", "<PubmedArticle>Meyer</PubmedArticle>"));
    assertEquals(3, marks(), errs.toString());
    assertEquals("<PubmedArticle>Meyer</PubmedArticle>", stored("31452104"), errs.toString());
  }

  @Test
  void vanishedRecordsAreDeletedUpToTheLimitThenOnlyReported() throws Exception {
    register(cache, fetched("100", "<a/>"));
    register(cache, fetched("200", "<b/>"));
    List<File> files = cached();
    assertEquals(2, files.size());
    // With deletion on and a limit of 1, only the first vanished record may be deleted.
    EdbInspector.doDelete = true;
    EdbInspector.deleteLimit.set(1);
    // The ids come from the sorted cache files, so first is the record expected to be deleted and
    // second the one only reported.
    UTLFId first = new UTLFId(new UTLF(files.get(0)).getID()), second = new UTLFId(new UTLF(files.get(1)).getID());
    URegister reg = new URegister(repo, cache, LogWriter.nullWriter, elog);
    for (File f : files) reg.checkAndDeleteOnRepository(new UTLF(f), f, null, LogWriter.nullWriter, elog);
    reg.terminate();
    assertNull(EdbInspector.utlfResolver.resolve(first), "deleted from the repository");
    // The resolver gives null, yet the repository keeps an entry marked deleted with empty
    // contents.
    assertTrue(repo.retrieve(first).isDeleted() && repo.retrieve(first).getContents().isEmpty());
    assertNotNull(EdbInspector.utlfResolver.resolve(second));
    assertTrue(new UTLF(files.get(0)).isDeleted(), "the cache holds the deleted record");
    // The record beyond the limit is named in the log rather than deleted.
    assertTrue(errs.toString().contains("Information has been VANISHED: " + files.get(1)), errs.toString());
  }

  @Test
  void standAloneRegistersNothing() throws Exception {
    EdbInspector.retrieveMode = ExtDBRetriever.RetrieveMode.StandAlone;
    register(cache, fetched("300", "<c/>"));
    assertNull(stored("300"));
    // Nothing is written to the cache either, so its folder may not exist at all.
    assertTrue(cached().isEmpty());
    assertEquals(0, marks());
  }

  @Test
  void idsRoundTripAndEquivalencesFollowReferences() throws Exception {
    UTLFId orcid = ID.idHandler.createId("0000-0002-1825-009x");
    // The lower-case check character is given back in upper case after a round trip through text.
    assertEquals("0000-0002-1825-009X", ID.idHandler.getLocalId(new UTLFId(orcid.toString()), 1));
    // Only the last character differs, so the check character alone decides validity.
    assertTrue(ID.idHandler.checkIDText("0000-0002-1825-0097") && !ID.idHandler.checkIDText("0000-0002-1825-0096"));
    // Handlers of other id kinds neither claim an ORCID id nor give a local id for it.
    assertFalse(RID.idHandler.isHandlerOf(orcid));
    assertNull(EID.idHandler.getLocalId(orcid, 1));
    // EID 12 -> ORCID iD -> (ERAD RID, EID 34): both found from EID 12, which itself is not.
    UTLFId e12 = EID.idHandler.createId("12"), e34 = EID.idHandler.createId("34"), rid = RID.idHandler.createId("12345678");
    saveTo(e12, new UDict().put("ORCID", new UReference(orcid)));
    saveTo(orcid, new UDict().put("Same", new UReference(e12)).put("Same", new UReference(e34)).put("ERAD", new UReference(rid)));
    Logistics.EqIdRetriever eq = new Logistics.EqIdRetriever(EdbInspector.utlfResolver, true);
    // The lookup reaches e34 through the ORCID record's Same references, and the starting id e12
    // is left out.
    assertEquals(List.of(e34), eq.retrieveEqIds(e12, EID.idHandler));
    assertEquals("12345678", eq.retrieveEqIds(e12, RID.idHandler).get(0).getLocalId(1));
    assertEquals(List.of(), new Logistics.EqIdRetriever(EdbInspector.utlfResolver, false).retrieveEqIds(e12, RID.idHandler));
  }

  void saveTo(UTLFId id, UDict d) throws Exception {
    UTLF u = new UTLF();
    u.setID(id);
    u.setContentDict(d);
    // Registers directly in the repository, bypassing URegister, and fails the test if
    // registration is refused.
    assertTrue(repo.register(u, "test", true));
  }
}
