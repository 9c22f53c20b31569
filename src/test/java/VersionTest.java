/*
 * Runs the program with only -version in a temporary folder and expects "1.0" on standard output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {
  @Test
  void printsVersion(@TempDir File dir) throws Exception {
    ProgramRun r = ProgramRun.run(dir, Map.of(), "", "-version");
    assertEquals("1.0", r.out.trim(), r.toString());
  }
}
