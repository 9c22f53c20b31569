// Working replacement for the maker's library: file helpers of the EDB client.
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.TreeSet;

public class EdbFile {
  public static InputStream openForRead(File f) throws IOException { return new FileInputStream(f); }

  /** Writes a JNLP launcher of the EDB client that opens these EIDs; creates the folder if missing. */
  public static void createEdbClientLauncher(File jnlp, Collection<EdbEID> eids) throws IOException {
    File parent = jnlp.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp spec=\"1.0+\">\n")
        .append("  <information><title>EDB client: ").append(EdbTuple.esc(jnlp.getName())).append("</title></information>\n")
        .append("  <application-desc>\n");
    for (EdbEID e : new TreeSet<>(eids)) if (e != null && e.isValid()) b.append("    <argument>").append(e).append("</argument>\n");
    b.append("  </application-desc>\n</jnlp>\n");
    Files.write(jnlp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
  }
}
