import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs EdbInspector as a user does: a child JVM in a working folder, with the settings, reading stdin. */
final class ProgramRun {
  final int exit;
  final String out, err;

  private ProgramRun(int exit, String out, String err) { this.exit = exit; this.out = out; this.err = err; }

  static final File KEYS = new File("stubs/webapi/keys").getAbsoluteFile();

  /** Starts the web stand-in in this JVM (once), answering from the records under data. */
  static void webStandIn(File data) throws Exception { webapi.WebStandIn.start(data, KEYS); }

  private static File rootCert() throws IOException {
    try {
      return webapi.WebStandIn.rootCert(KEYS);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /** settings: edb.dir, utlf.repository, ... (the root certificates are always set). */
  static ProgramRun run(File workDir, Map<String, String> settings, String stdin, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
      "-Dlogistics.rootcerts=" + rootCert()));
    settings.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
    cmd.add("EdbInspector");
    cmd.addAll(List.of(args));
    workDir.mkdirs();
    File out = new File(workDir, "stdout.txt"), err = new File(workDir, "stderr.txt");
    Process p = new ProcessBuilder(cmd).directory(workDir).redirectOutput(out).redirectError(err).start();
    try (OutputStream in = p.getOutputStream()) { in.write(stdin.getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { }
    if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly().waitFor();
    return new ProgramRun(p.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
  }

  @Override
  public String toString() { return "exit " + exit + "\n--- stdout\n" + out + "\n--- stderr\n" + err; }
}
