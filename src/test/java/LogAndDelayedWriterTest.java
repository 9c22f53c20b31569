/*
 * Tests two output helpers directly. A LogWriter built without a target buffers its lines until
 * flush hands them to another LogWriter. TextDelayedWriter holds its text until close, then writes
 * the file, or removes it when the text is blank. StringWriter sinks capture what reaches each
 * target, and NL is the platform line separator that the printed lines end with.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-task log buffering of LogWriter and the write-at-close rule of TextDelayedWriter. */
class LogAndDelayedWriterTest {
  static final String NL = System.lineSeparator();

  @Test
  void bufferedLogIsForwardedOnlyByFlushAndThenStartsEmpty() {
    StringWriter sink = new StringWriter();
    LogWriter target = new LogWriter(new PrintWriter(sink));
    LogWriter buffered = new LogWriter();
    buffered.print("PMID 1... ");
    buffered.println("found");
    // Printing an exception writes its toString form, class name and message, as one line.
    buffered.println(new IOException("boom"));
    assertEquals("", sink.toString(), "nothing reaches the target before flush");
    buffered.flush(target);
    assertEquals("PMID 1... found" + NL + "java.io.IOException: boom" + NL, sink.toString());
    // flush empties the buffer, so a repeated flush adds nothing.
    buffered.flush(target);
    assertEquals("PMID 1... found" + NL + "java.io.IOException: boom" + NL, sink.toString(), "a second flush forwards nothing");
    buffered.println("next");
    buffered.flush(target);
    assertTrue(sink.toString().endsWith("boom" + NL + "next" + NL), sink.toString());
    // A direct writer has no buffer to forward, and the null writer drops everything.
    StringWriter other = new StringWriter();
    // A LogWriter with a target buffers nothing, so flushing it forwards nothing; nullWriter drops
    // its input as well.
    target.flush(new LogWriter(new PrintWriter(other)));
    LogWriter.nullWriter.println("dropped");
    LogWriter.nullWriter.flush(new LogWriter(new PrintWriter(other)));
    assertEquals("", other.toString());
  }

  @Test
  void delayedWriterWritesNonBlankTextAtCloseOnly(@TempDir File dir) throws Exception {
    File f = new File(dir, "author.txt");
    Files.writeString(f.toPath(), "old");
    TextDelayedWriter w = new TextDelayedWriter(f);
    w.println("著者 Smith Anna");
    // flush on the delayed writer leaves the file alone; the old content stays until close.
    w.flush();
    assertEquals("old", Files.readString(f.toPath()), "the file is written at close, not before");
    w.close();
    // Read as UTF-8 so the Japanese text compares exactly.
    assertEquals("著者 Smith Anna" + NL, Files.readString(f.toPath(), StandardCharsets.UTF_8));
  }

  @Test
  void delayedWriterRemovesTheFileForBlankText(@TempDir File dir) throws Exception {
    File f = new File(dir, "author.txt");
    Files.writeString(f.toPath(), "stale");
    // A whitespace-only line counts as blank, so close deletes the existing file.
    try (TextDelayedWriter w = new TextDelayedWriter(f)) { w.println(" \t"); }
    assertFalse(f.exists(), "blank text removes the stale file");
    // Closing with no text at all also leaves no file.
    try (TextDelayedWriter w = new TextDelayedWriter(f)) { }
    assertFalse(f.exists(), "blank text creates no file");
  }
}
