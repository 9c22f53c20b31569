/*
 * Exercises pronounce, load-tuir, load-scopus-authorid and the -user and -pkcs12 login options
 * against an EDB folder that each test builds from hand-written tuple XML. Tuple files go into the
 * edb folder and UTLF row tables into the work folder as command input; run then launches the
 * program with edb.dir set and the given stdin answers. Every test gets a fresh @TempDir, so tests
 * share no files. The assertions read the tuple files back to see what each command rewrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pronounce, load-tuir, load-scopus-authorid and the login options, on an EDB folder written here. */
class EdbCommandsTest {
  /**
   * An instance field, so each test method gets its own new directory.
   */
  @TempDir File dir;

  /**
   * mkdirs is harmless when the folder already exists, so the helpers can be called in any order.
   */
  File edb() { File f = new File(dir, "edb"); f.mkdirs(); return f; }
  File work() { File f = new File(dir, "work"); f.mkdirs(); return f; }

  /** One tuple file; cols alternate a column name and the attributes of its datum. */
  void tuple(String table, int eid, boolean available, String... cols) throws Exception {
    // mtime is fixed at 1000 so a rewrite can be detected: a tuple the program saved no longer
    // contains mtime="1000".
    StringBuilder b = new StringBuilder("<tuple table=\"" + table + "\" eid=\"" + eid + "\" mtime=\"1000\" available=\"" + available + "\">");
    // cols must have an even length, or cols[i + 1] throws ArrayIndexOutOfBoundsException. Each
    // column name gets the table prefix, so "name" becomes person.name.
    for (int i = 0; i < cols.length; i += 2)
      b.append("<column xn=\"").append(table).append('.').append(cols[i]).append("\"><datum ").append(cols[i + 1]).append("/></column>");
    write(new File(edb(), eid + ".xml"), b.append("</tuple>").toString());
  }

  /**
   * Written as UTF-8 explicitly so the Japanese names survive whatever the platform default is;
   * Files.readString reads UTF-8 as well.
   */
  static void write(File f, String s) throws Exception { Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8)); }
  static String read(File f) throws Exception { return Files.readString(f.toPath()); }

  /** A UTLF table: a dict whose Rows are dicts of the given key/value pairs, one row per array. */
  void rows(String name, String[]... rows) throws Exception {
    // Every table gets the same fixed header id; only the Rows array differs.
    StringBuilder b = new StringBuilder("<utlf:utlf xmlns:utlf=\"urn:utlf\"><utlf:header><utlf:id>utlf://TEST/ROWS/1</utlf:id></utlf:header>"
        + "<utlf:content><utlf:dict><utlf:key>Rows</utlf:key><utlf:array>");
    for (String[] r : rows) {
      b.append("<utlf:dict>");
      // Keys and values are inserted unescaped, so they must not contain XML markup characters.
      for (int i = 0; i < r.length; i += 2) b.append("<utlf:key>").append(r[i]).append("</utlf:key><utlf:string>").append(r[i + 1]).append("</utlf:string>");
      b.append("</utlf:dict>");
    }
    write(new File(work(), name), b.append("</utlf:array></utlf:dict></utlf:content></utlf:utlf>").toString());
  }

  ProgramRun run(String stdin, String... args) throws Exception {
    // Only edb.dir is set; these commands run without a repository setting.
    return ProgramRun.run(work(), Map.of("edb.dir", edb().getPath()), stdin, args);
  }

  @Test
  void pronounceReportsTwoReadings() throws Exception {
    // Two persons share the Japanese name but have different readings, and 2003 has no reading.
    tuple("person", 2001, true, "name", "en=\"Taro Yamada\" ja=\"山田 太郎\" pr=\"やまだ たろう\"");
    tuple("person", 2002, true, "name", "en=\"Taro Yamada\" ja=\"山田 太郎\" pr=\"さんだ たろう\"");
    tuple("person", 2003, true, "name", "ja=\"山田 太郎\"");
    // stdin would answer y to a fill prompt, yet 2003 must stay unfilled, because the conflicting
    // duplicate stops the fill.
    ProgramRun r = run("y\n", "pronounce", "-table", "person", "-column", "person.name", "-regist");
    assertEquals(0, r.exit, r.toString());
    assertTrue(r.out.contains("Duplicate: Japanese: 山田 太郎, Pronounce: やまだ たろう != Pronounce: さんだ たろう"), r.toString());
    assertFalse(read(new File(edb(), "2003.xml")).contains("pr="), "no fill after a duplicate");
  }

  @Test
  void pronounceFillsMissingReadingOnYes() throws Exception {
    tuple("person", 2001, true, "name", "en=\"Taro Yamada\" ja=\"山田 太郎\" pr=\"やまだ たろう\"");
    tuple("person", 2002, true, "name", "ja=\"山田 太郎\"");
    // A datum with an eid attribute refers to a person and must not be given a reading.
    tuple("person", 2003, true, "name", "ja=\"山田 太郎\" eid=\"2001\"");
    // The first run answers n: the offer is shown with a cross mark and 2002 is unchanged. The
    // second run answers y: the reading is added and the rewrite drops the fixed mtime.
    ProgramRun no = run("n\n", "pronounce", "-table", "person", "-column", "person.name", "-regist");
    assertTrue(no.out.contains("Registered: Japanese: 山田 太郎, Pronounce: やまだ たろう") && no.out.contains("×"), no.toString());
    assertFalse(read(new File(edb(), "2002.xml")).contains("pr="), no.toString());
    ProgramRun yes = run("y\n", "pronounce", "-table", "person", "-column", "person.name", "-regist");
    assertTrue(yes.out.contains("○"), yes.toString());
    String p = read(new File(edb(), "2002.xml"));
    assertTrue(p.contains("ja=\"山田 太郎\" pr=\"やまだ たろう\"") && !p.contains("mtime=\"1000\""), p);
    assertFalse(read(new File(edb(), "2003.xml")).contains("pr="), "a datum referring to a person is left alone");
  }

  @Test
  void pronounceRegistersAReadingAcceptedBeforeALaterRefusal() throws Exception {
    // Two name datums per tuple produce two prompts in order, so "y\nn\n" accepts the first name
    // and refuses the second.
    tuple("person", 2001, true, "name", "ja=\"山田 太郎\" pr=\"やまだ たろう\"", "name", "ja=\"佐藤 花子\" pr=\"さとう はなこ\"");
    tuple("person", 2002, true, "name", "ja=\"山田 太郎\"", "name", "ja=\"佐藤 花子\"");
    ProgramRun r = run("y\nn\n", "pronounce", "-table", "person", "-column", "person.name", "-regist");
    assertTrue(r.out.contains("Pronounce: さとう はなこ") && r.out.contains("○"), r.toString());
    String p = read(new File(edb(), "2002.xml"));
    // The accepted reading is saved even though the later one was refused.
    assertTrue(p.contains("ja=\"山田 太郎\" pr=\"やまだ たろう\"") && !p.contains("さとう"), p);
  }

  @Test
  void loadTuirSetsColumnAndReportsBadRows() throws Exception {
    tuple("article", 3001, true, "title", "en=\"A\"");
    tuple("article", 3002, false, "title", "en=\"B\"");
    // 3003 already holds TUIR 77, so the row giving 77 is reported as not changed and is left out
    // of result.xml.
    tuple("article", 3003, true, "title", "en=\"C\"", "tuir", "en=\"77\"");
    tuple("person", 2001, true, "name", "en=\"P\"");
    // The rows cover each rejection: a non-numeric EID, a non-numeric TUIR, an EID that is absent,
    // a person rather than an article, an unavailable article, and an unchanged value. Only the
    // first row is applied.
    rows("rows.utlf", new String[] {"EID", "3001", "TUIR", "55"}, new String[] {"EID", "x1", "TUIR", "1"},
        new String[] {"EID", "3001", "TUIR", "5a"}, new String[] {"EID", "3999", "TUIR", "2"}, new String[] {"EID", "2001", "TUIR", "3"},
        new String[] {"EID", "3002", "TUIR", "4"}, new String[] {"EID", "3003", "TUIR", "77"});
    ProgramRun r = run("", "load-tuir", "-table", "article", "-regist", "rows.utlf");
    assertEquals(0, r.exit, r.toString());
    for (String m : new String[] {"Invalid EID: x1 (TUIR=1)", "Invalid TUIR: 5a (EID=3001)", "Article not found: (EID=3999, TUIR=2)",
        "Article not found: (EID=2001, TUIR=3)", "Article not available: (EID=3002, TUIR=4)", "Article not changed: (EID=3003, TUIR=77)"})
      assertTrue(r.err.contains(m), m + "\n" + r);
    String a = read(new File(edb(), "3001.xml"));
    assertTrue(a.contains("<column xn=\"article.tuir\">") && a.contains("en=\"55\""), a);
    // result.xml in the work folder is checked by eid: 3001 with its new value is there, the
    // unchanged 3003 is not.
    String x = read(new File(work(), "result.xml"));
    assertTrue(x.contains("eid=\"3001\"") && x.contains("en=\"55\"") && !x.contains("eid=\"3003\""), x);
  }

  @Test
  void loadScopusAuthorIdAddsIdToPersons() throws Exception {
    tuple("person", 2001, true, "name", "en=\"P\"");
    tuple("person", 2002, true, "name", "en=\"Q\"", "scopus", "en=\"57200000022\"");
    tuple("person", 2003, false, "name", "en=\"R\"");
    rows("ids.utlf", new String[] {"EID", "utlf://EDB/EID/2001", "ScopusId", "57200000011"},
        new String[] {"EID", "utlf://EDB/EID/2002", "ScopusId", "57200000022"}, new String[] {"EID", "2001", "ScopusId", "1"},
        new String[] {"EID", "utlf://EDB/EID/2999", "ScopusId", "2"}, new String[] {"EID", "utlf://EDB/EID/2003", "ScopusId", "3"});
    ProgramRun r = run("", "load-scopus-authorid", "-table", "person", "-regist", "ids.utlf");
    assertEquals(0, r.exit, r.toString());
    assertTrue(r.err.contains("Invalid EID: 2001 (ScopusId=1)") && r.err.contains("Person not found: (EID=utlf://EDB/EID/2999, ScopusId=2)")
        && r.err.contains("Person not available: (EID=utlf://EDB/EID/2003, ScopusId=3)"), r.toString());
    String p = read(new File(edb(), "2001.xml"));
    assertTrue(p.contains("<column xn=\"person.scopus\">") && p.contains("en=\"57200000011\""), p);
    // 2002 already holds the same Scopus id, so its file keeps the fixed mtime.
    assertTrue(read(new File(edb(), "2002.xml")).contains("mtime=\"1000\""), "unchanged person is not rewritten");
    String x = read(new File(work(), "result.xml"));
    // Here result.xml includes the unchanged 2002, while the unavailable 2003 is absent.
    assertTrue(x.contains("eid=\"2001\"") && x.contains("eid=\"2002\"") && !x.contains("eid=\"2003\""), x);
  }

  @Test
  void loginOptions() throws Exception {
    tuple("person", 2001, true, "name", "en=\"P\"");
    // stdin supplies two passwords in prompt order: the user's first, then the staff one.
    ProgramRun u = run("secret\nstaff\n", "-user", "2001", "pronounce", "-table", "person", "-column", "person.name");
    assertEquals(0, u.exit, u.toString());
    assertTrue(u.out.contains("2001's password: ") && u.out.contains("Staff's password: "), u.toString());
    write(new File(work(), "client.p12"), "pkcs12");
    write(new File(work(), "pass.txt"), "secret\n");
    assertEquals(0, run("", "-pkcs12", "client.p12", "-pass", "pass.txt", "pronounce", "-table", "person", "-column", "person.name").exit);
    // A missing .p12 file makes the run exit with code 1 and report on stderr that EDB cannot be
    // reached.
    ProgramRun bad = run("", "-pkcs12", "missing.p12", "-pass", "pass.txt", "pronounce");
    assertEquals(1, bad.exit, bad.toString());
    assertTrue(bad.err.contains("Cannot connect to EDB"), bad.toString());
  }
}
