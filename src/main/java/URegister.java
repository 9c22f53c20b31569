/*
 * Registers UTLF records with a repository on a pool of 24 worker threads and mirrors them in a
 * local cache tree. registToRepository queues a UTLFRegister whose regist compares the record with
 * the cache, then with the repository copy, registers it when changed, saves the cache, and
 * finally passes the id to RDB.addTask. checkAndDeleteOnRepository queues a deletion record
 * instead, capped by EdbInspector.deleteLimit; terminate waits for all queued work.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.grid.PPForRegister;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class URegister extends TaskWorkers {

  static final int THREADs = 24;
  private static final String REGISTRANT = "YOUR_REGISTRANT_ID";

  File cacheDir;
  int NumberOfSimultaneousRegister = THREADs;
  final int NumberOfRegisterRetries = 4;
  int NumberOfRegisterExecuters = NumberOfSimultaneousRegister / 3;

  UTLFRepositoryClient repository;

  LogWriter pLog;
  LogWriter eLog;

  URegister(UTLFRepositoryClient repo, File cdir, LogWriter plog, LogWriter elog) {
    super(THREADs);
    repository = repo;
    cacheDir = cdir;
    pLog = plog;
    eLog = elog;
    setWorkerKeepAlive(true);
    setWorkerAsDaemon(true);
    setTaskQueueSize(1024 * 16);
  }

  /**
   * Shared by all instances; counts progress marks so each hundredth one ends a log line.
   */
  static AtomicInteger cnt_marks = new AtomicInteger(0);
  class UTLFRegister {
    UTLFId utlfId;
    UTLF utlf;
    char mark;
    RDB.Register rdbRegister;
    long lastModified;
    ExtDBRetriever.Counters counters;
    UTLFRegister(UTLF u, char m, RDB.Register rr, long lm, ExtDBRetriever.Counters cnts) {
      utlf = u; mark = m; rdbRegister = rr; lastModified = lm; counters = cnts;
    }
    private void saveToCache(File file, UTLF utlf) throws UTLFException, IOException {
      // save content
      File parent = file.getParentFile();
      if (parent != null && !parent.exists()) parent.mkdirs();
      // The temporary file sits in the target directory and replaces the cache only after save
      // completes, so a failed save leaves the old cache intact; the finally removes the temporary
      // file when the move did not happen.
      File tmp = File.createTempFile("temp", null, file.getParentFile());
      try { utlf.save(tmp); Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
      finally { tmp.delete(); }
    }
    /**
     * Maps a UTLF id to cacheDir/systemId/XX/YY/encoded-id.utlf, XX and YY being the last four hex
     * digits of its hash (hash 0x12ABCD gives "AB/CD"); other URIs go under ETC, and a malformed
     * UTLF id yields null.
     */
    private File uri2CacheFile(URI uri) {
      File cFile = null;
      try {
        if (UTLFId.isUTLFId(uri)) {
          UTLFId id = new UTLFId(uri);
          String subdir = "0000" + Integer.toHexString(id.hashCode()).toUpperCase();
          subdir = subdir.substring(subdir.length() - 4, subdir.length() - 2)
            + "/" + subdir.substring(subdir.length() - 2);
          cFile = new File(new File(new File(cacheDir, id.getSystemId()), subdir),
            TextUtility.textURLEncode(id.toString()) + ".utlf");
        } else {
          cFile = new File(new File(cacheDir, "ETC"),
            TextUtility.textURLEncode(uri.toString()) + ".utlf");
        }
      } catch (UTLFException ex) {
        ;
      }
      return cFile;
    }
    public void regist() {
      File cacheFile = null;
      // A null UTLF is only flagged with "!"; neither counters nor the database task run.
      if (utlf == null) { eLog.print("!"); return; }
      try {
        URI uri = utlf.getID();
        if (UTLFId.isUTLFId(uri)) utlfId = new UTLFId(uri);
      } catch (UTLFException ex) {
        ;
      }
      if (cacheDir != null) cacheFile = uri2CacheFile(utlf.getID());
      boolean modified = false;
      boolean updated = false;
      boolean retrieved = false;
      try {
        if (cacheFile != null && cacheFile.exists()) retrieved = true;
        try {
          PPForRegister.Result r = UTLFFactory.preprocessForRegister(utlf, cacheFile);
          // Unchanged against the cache ends here, yet the finally still schedules the database
          // task with force false, leaving it to the refresh slot; a failed comparison counts as
          // changed.
          if (r != null && !r.changed) return;
        } catch (UTLFException | IOException ex) {
        }
        modified = true;
        if (cacheFile != null && cacheFile.exists()) updated = true;
        // check with registry
        if (utlfId != null) checkAndRegist(utlfId, utlf, cacheFile);
      } finally {
        if (counters != null) {
          if (retrieved) counters.cnt_retrieved.incrementAndGet();
          if (updated) counters.cnt_update.incrementAndGet();
        }
        // Runs on every exit after the null check, with modified telling RDB.addTask whether to
        // force the update.
        if (rdbRegister != null) RDB.addTask(rdbRegister, utlfId, lastModified, modified);
      }
    }
    /**
     * Compares with the repository copy. If that is unchanged, only the local cache is refreshed.
     * Otherwise, also when the copy cannot be read, registration is tried up to four times, and
     * the cache is saved on success.
     */
    private void checkAndRegist(UTLFId id, UTLF u, File cacheFile) {
      PPForRegister.Result r = null;
      try {
        UTLF r0 = repository.retrieve(id);
        r = UTLFFactory.preprocessForRegister(u, r0);
        if (r != null && !r.changed) { // registered
          // save content
          if (cacheFile != null && r0 != null) saveToCache(cacheFile, r0);
          return;
        }
      } catch (UTLFException | IOException ex) {
        eLog.println(ex);
        // An unreadable repository copy counts as changed, so u itself is registered.
        r = new PPForRegister.Result(true, u);
      }
      if (r != null && r.utlf != null) {
        // The lock keeps each increment with its print or println, so line breaks fall after every
        // hundredth mark even with many workers.
        synchronized (cnt_marks) {
          int cnt = cnt_marks.incrementAndGet();
          if (cnt % 100 == 0) { eLog.println("[" + mark + "]"); }
          else eLog.print("[" + mark + "]");
        }
        for (int re = 0; re < NumberOfRegisterRetries; re++) {
          try {
            if (repository.register(r.utlf, REGISTRANT, true)) {
              // save content
              if (cacheFile != null) saveToCache(cacheFile, r.utlf);
              return;
            }
          } catch (UTLFException | IOException ex) {
            eLog.println(ex);
            ex.printStackTrace(System.err);
          }
          eLog.println("Failed to register: " + id.toString());
        }
      } else eLog.print("!");
    }
  }
  /**
   * In StandAlone mode nothing happens unless onlyUpdateCache is set. A renewed record is queued
   * for full registration; otherwise, or with onlyUpdateCache, only the database task is
   * scheduled, forced exactly when onlyUpdateCache is set.
   */
  void registToRepository(UTLF utlf, boolean registRepository, char m, RDB.Register extdbRegister, long lm, ExtDBRetriever.Counters counters) {
    if (
      EdbInspector.retrieveMode == ExtDBRetriever.RetrieveMode.StandAlone
      && !EdbInspector.onlyUpdateCache
    ) return;
    if (!EdbInspector.onlyUpdateCache && registRepository) {
      // new registration
      this.startWorker((new UTLFRegister(utlf, m, extdbRegister, lm, counters))::regist);
    } else if (extdbRegister != null) {
        try {
          URI uri = utlf.getID();
          if (UTLFId.isUTLFId(uri))
            RDB.addTask(extdbRegister, new UTLFId(uri), lm, EdbInspector.onlyUpdateCache);
        } catch (UTLFException ex) { ; }
    }
  }
  void checkAndDeleteOnRepository(UTLF u, File cache, RDB.Register extdbRegister, ExtDBRetriever.Counters counters, LogWriter plog, LogWriter elog)
  throws UTLFException, IOException {
    // Records the resolver cannot find need no deletion. Otherwise, while doDelete is set and
    // deleteLimit is still positive, a content-less copy marked deleted is registered with mark
    // 'D' and lastModified 0 and the cache file is removed; past the limit only the disappearance
    // is logged.
    if (EdbInspector.utlfResolver.resolve(new UTLFId(u.getID())) == null) return;
    if (EdbInspector.doDelete && EdbInspector.deleteLimit.getAndDecrement() > 0) {
      u = u.duplicate();
      u.removeContent();
      u.setDeleted("true");
      this.startWorker((new UTLFRegister(u, 'D', extdbRegister, 0L, counters))::regist);
      cache.delete();
    } else {
      elog.println("Information has been VANISHED: " + cache);
    }
  }
  void checkAndDeleteOnRepository(UTLF u, File cache, ExtDBRetriever.Counters counters, LogWriter plog, LogWriter elog)
  throws UTLFException, IOException {
    checkAndDeleteOnRepository(u, cache, null, counters, plog, elog);
  }
  /**
   * Blocks until every queued registration has finished.
   */
  void terminate() { waitForWorkers(); }

}
