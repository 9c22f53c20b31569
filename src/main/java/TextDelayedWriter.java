/*
 * Buffers everything printed in memory and, on close, writes it to the file, or deletes the file
 * when nothing was printed.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;

// PrintWriter to perform actual output at close()
public class TextDelayedWriter extends PrintWriter implements AutoCloseable {
  File textFile;
  StringWriter stringWriter;

  private TextDelayedWriter(File file, StringWriter sw) {
    // No local can exist before super(), so the buffer is made inside the call and kept through
    // the otherwise unused parameter sw.
    super(sw = new StringWriter());
    textFile = file;
    stringWriter = sw;
  }

  TextDelayedWriter(File file) { this(file, null); }

  @Override
  public void close() {
    try {
      super.close();
      StringBuffer sb = stringWriter.getBuffer();
      if (TextUtility.textIsValid(sb)) {
        IOUtility.bufferToFile(textFile, sb);
      } else if (textFile.exists()) {
        textFile.delete();
      }
    } catch (IOException ex) {
      System.err.println("TextDelayedWriter.close(): " + textFile + " : " + ex);
    }
  }
}
