// Working replacement for the maker's library: a UTLF id, the URI utlf://SYSTEM/KIND/PART1/PART2...
package jp.ac.tokushima_u.db.utlf;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** Each local-id part is percent-encoded (UTF-8), so a part may hold '/' or any text. */
public class UTLFId {
  public static final String SCHEME = "utlf";
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]+");
  private final String system, kind;
  private final List<String> parts;
  private final String text;

  public UTLFId(String system, String kind, String... localIds) {
    if (system == null || !NAME.matcher(system).matches() || kind == null || !NAME.matcher(kind).matches())
      throw new IllegalArgumentException("bad UTLF system/kind: " + system + "/" + kind);
    List<String> l = new ArrayList<>();
    StringBuilder sb = new StringBuilder(SCHEME + "://" + system + "/" + kind);
    for (String p : localIds) {
      if (p == null) throw new IllegalArgumentException("null local id");
      l.add(p);
      sb.append('/').append(URLEncoder.encode(p, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    this.system = system; this.kind = kind; parts = Collections.unmodifiableList(l); text = sb.toString();
  }
  public UTLFId(String s) throws UTLFException { this(parse(s)); }
  public UTLFId(URI uri) throws UTLFException { this(parse(uri == null ? null : uri.toString())); }
  protected UTLFId(UTLFId o) { system = o.system; kind = o.kind; parts = o.parts; text = o.text; }

  private static UTLFId parse(String s) throws UTLFException {
    if (s == null) throw new UTLFException("No UTLF id");
    s = s.trim();
    String head = SCHEME + "://";
    if (!s.startsWith(head)) throw new UTLFException("Not a UTLF id: " + s);
    String[] f = s.substring(head.length()).split("/", -1);
    if (f.length < 2) throw new UTLFException("Not a UTLF id (no kind): " + s);
    String[] p = new String[f.length - 2];
    try {
      for (int i = 2; i < f.length; i++) {
        if (f[i].isEmpty()) throw new UTLFException("Empty local id in " + s);
        p[i - 2] = URLDecoder.decode(f[i].replace("+", "%2B"), StandardCharsets.UTF_8);
      }
      return new UTLFId(f[0], f[1], p);
    } catch (IllegalArgumentException ex) {
      throw new UTLFException("Not a UTLF id: " + s + ": " + ex.getMessage());
    }
  }
  public static boolean isUTLFId(String s) {
    try { parse(s); return true; } catch (UTLFException ex) { return false; }
  }
  public static boolean isUTLFId(URI uri) { return uri != null && isUTLFId(uri.toString()); }

  public String getSystemId() { return system; }
  public String getKind() { return kind; }
  /** Local-id part number n (1 = the first); null when there is no such part. */
  public String getLocalId(int n) { return n >= 1 && n <= parts.size() ? parts.get(n - 1) : null; }
  public int getLocalIdCount() { return parts.size(); }
  public URI toURI() { return URI.create(text); }
  @Override public String toString() { return text; }
  @Override public boolean equals(Object o) { return o instanceof UTLFId && text.equals(((UTLFId) o).text); }
  @Override public int hashCode() { return text.hashCode(); }
}
