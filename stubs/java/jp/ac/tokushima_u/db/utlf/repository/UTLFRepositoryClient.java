// Stand-in for the UTLF repository server: records kept as files in a folder (setting utlf.repository).
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/** Layout: DIR/SYSTEM/KIND/NAME.utlf, NAME = the id's encoded local-id parts joined by ',' ("@" when it has none). */
public class UTLFRepositoryClient {
  private final File dir;
  public UTLFRepositoryClient(File dir) throws IOException {
    if (dir == null) throw new IOException("No UTLF repository folder (set -Dutlf.repository=DIR)");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create the UTLF repository folder " + dir);
    this.dir = dir;
  }
  /** The file that holds the record of the id. */
  public File fileOf(UTLFId id) {
    String s = id.toString(), head = UTLFId.SCHEME + "://" + id.getSystemId() + "/" + id.getKind();
    String name = s.length() > head.length() ? s.substring(head.length() + 1).replace('/', ',') : "@";
    return new File(new File(new File(dir, id.getSystemId()), id.getKind()), name + ".utlf");
  }
  /** The stored record (also one registered as deleted), or null. */
  public UTLF retrieve(UTLFId id) throws UTLFException, IOException {
    File f = fileOf(id);
    return f.isFile() ? new UTLF(f) : null;
  }
  /** Stores the record under its id (replacing an older one only when replace is set); true when stored. */
  public synchronized boolean register(UTLF u, String registrant, boolean replace) throws UTLFException, IOException {
    if (u == null || !UTLFId.isUTLFId(u.getID())) throw new UTLFException("Cannot register a record without a UTLF id: " + u);
    if (registrant == null || registrant.isBlank()) throw new UTLFException("No registrant for " + u.getID());
    File f = fileOf(new UTLFId(u.getID()));
    if (f.exists() && !replace) return false;
    f.getParentFile().mkdirs();
    File tmp = File.createTempFile("reg", ".tmp", f.getParentFile());
    try {
      u.save(tmp);
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally { tmp.delete(); }
    return true;
  }
}
