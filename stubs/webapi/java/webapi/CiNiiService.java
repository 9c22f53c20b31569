// Stand-in for CiNii Research: RDF/XML of the records kept as data/cinii/<CRID>.rdf, by CRID and by NAID.
package webapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CiNiiService implements Service {
  static final Pattern PATH = Pattern.compile("/(crid|naid)/([0-9]+)\\.rdf");
  static final Pattern REPLACED = Pattern.compile("<dcterms:isReplacedBy\\s+rdf:resource=\"https://cir\\.nii\\.ac\\.jp/crid/([0-9]+)\"");

  public boolean accepts(String host, String path) {
    return "cir.nii.ac.jp".equals(host) && PATH.matcher(path).matches();
  }

  /** /crid/<CRID>.rdf looks the record up, /naid/<NAID>.rdf searches the records for that NAID; a record replaced by a newer CRID is answered with the newer one, as after a redirect. */
  public Answer answer(String host, String path, Map<String, String> query) throws IOException {
    Matcher m = PATH.matcher(path);
    if (!m.matches()) return null;
    String text = m.group(1).equals("crid") ? read(m.group(2)) : searchNAID(m.group(2));
    for (int hops = 0; text != null && hops < 8; hops++) {
      Matcher r = REPLACED.matcher(text);
      if (!r.find()) return new Answer(200, "application/rdf+xml; charset=UTF-8", text.getBytes("UTF-8"));
      text = read(r.group(1));
    }
    return null;
  }

  static String read(String crid) throws IOException {
    File f = new File(Service.records("cinii"), crid + ".rdf");
    return f.isFile() ? Files.readString(f.toPath()) : null;
  }

  static String searchNAID(String naid) throws IOException {
    File[] files = Service.records("cinii").listFiles((d, n) -> n.endsWith(".rdf"));
    if (files == null) return null;
    for (File f : files) {
      String text = Files.readString(f.toPath());
      if (text.contains("<cir:naid>" + naid + "</cir:naid>")) return text;
    }
    return null;
  }
}
