// Working replacement for the maker's library: builds UTLF records and compares them before registration.
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.grid.PPForRegister;

public class UTLFFactory {
  /** A record with the id (none for a transient record), title and scope (visibility), stamped now, whose content is the data (UTF-8 bytes of content). */
  public static UTLF createEncapsulatedUTLF(UTLFId id, String title, CharSequence content, String mimeType, String visibility)
  throws UTLFException, IOException {
    if (content == null) throw new UTLFException("No content for " + id);
    UTLF u = new UTLF();
    u.setID(id); u.setTitle(title); u.setScope(visibility); u.setDateNow();
    u.setContent(new UData(mimeType, content));
    return u;
  }
  /** Compares u with the cached copy in the file: unchanged when it holds the same record; changed when absent. */
  public static PPForRegister.Result preprocessForRegister(UTLF u, File cacheFile) throws UTLFException, IOException {
    UTLF cached = cacheFile != null && cacheFile.exists() ? new UTLF(cacheFile) : null;
    return preprocessForRegister(u, cached);
  }
  /** Compares u with the registered copy (null = none): the result's utlf is the record to register. */
  public static PPForRegister.Result preprocessForRegister(UTLF u, UTLF registered) throws UTLFException, IOException {
    if (u == null) throw new UTLFException("No record to register");
    if (u.getID() == null) throw new UTLFException("Record without an id");
    return new PPForRegister.Result(!u.sameAs(registered), u);
  }
  /** The single content object of class c, or null; several are reported on log and the first is given. */
  public static <T> T getSingleObject(Class<T> c, UTLF u, PrintWriter log) throws UTLFException {
    if (u == null) throw new UTLFException("No record");
    List<T> l = u.getObjectList(c);
    if (l.size() > 1 && log != null) log.println(u.getID() + ": " + l.size() + " objects of " + c.getSimpleName());
    return l.isEmpty() ? null : l.get(0);
  }
}
