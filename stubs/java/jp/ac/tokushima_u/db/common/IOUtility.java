// Working replacement for the maker's library: UTF-8 file reading and writing helpers.
package jp.ac.tokushima_u.db.common;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtility {
  public static final Charset CS_UTF8 = StandardCharsets.UTF_8;

  /** The whole file as UTF-8 text. */
  public static StringBuilder fileToBuffer(File f) throws IOException {
    return new StringBuilder(Files.readString(f.toPath(), CS_UTF8));
  }

  /** Writes the text as the whole file (UTF-8), creating missing parent folders. */
  public static void bufferToFile(File f, CharSequence text) throws IOException {
    mkParent(f);
    Files.writeString(f.toPath(), text, CS_UTF8);
  }

  /** A UTF-8 writer creating or truncating the file; with null, a writer that discards everything. */
  public static PrintWriter openPrintWriter(File f) throws IOException {
    if (f == null) return new PrintWriter(Writer.nullWriter());
    return new PrintWriter(openWriter(f));
  }

  public static Writer openWriter(File f) throws IOException {
    mkParent(f);
    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), CS_UTF8));
  }

  public static Reader openReader(File f) throws IOException {
    return new BufferedReader(new InputStreamReader(new FileInputStream(f), CS_UTF8));
  }

  static void mkParent(File f) throws IOException {
    File p = f.getAbsoluteFile().getParentFile();
    if (p != null && !p.isDirectory() && !p.mkdirs() && !p.isDirectory()) throw new IOException("cannot create folder " + p);
  }
}
