// Working replacement for the maker's library: a textual progress display (a mark per some steps, a count per line).
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;

/** Prints '.' every `perMark` steps and ends the line with the count every `perLine` steps. */
public class TextProgress {
  private final PrintStream out;
  private final String label;
  private final int perMark, perLine, total;
  private long count;

  public TextProgress(PrintStream out, int perMark, int perLine) { this(out, null, perMark, perLine, -1); }

  public TextProgress(PrintStream out, String label, int perMark, int perLine, int total) {
    this.out = out; this.label = label; this.perMark = Math.max(1, perMark); this.perLine = Math.max(1, perLine); this.total = total;
  }

  public synchronized void begin() {
    count = 0;
    if (label != null) out.print(label + (total >= 0 ? " (" + total + ")" : "") + ": ");
    out.flush();
  }

  public synchronized long incrementAndGet() {
    count++;
    if (count % perMark == 0) out.print('.');
    if (count % perLine == 0) out.print(" " + counter() + "\n");
    out.flush();
    return count;
  }

  public synchronized void end() {
    out.println(" " + counter());
    out.flush();
  }

  private String counter() { return "[" + count + (total >= 0 ? "/" + total : "") + "]"; }
}
