/*
 * Fetches PubMed article records by PMID and turns them into EdbArticle objects, keeping UTLF, XML
 * and text copies of each PMID in a hashed cache subdirectory. The public retrieveArticle picks a
 * retrieve mode from the tried-id set and begin, and keeps the counters. The inner retrieveArticle
 * downloads XML only when the cache is missing or stale, wraps it as UTLF and parses it, then
 * registers it through URegister or withdraws it when parsing fails. URegister later calls
 * extdbUpdate or extdbDelete, which keep the pubmed_article_xml table in step.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.PubMed;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;

public class PubMedRetriever extends ExtDBRetriever implements ExtDBArticleRetriever {

  private static int IDLING = 1;
  private static int MAX_ACCESS_COUNT = -1;
  private static int Fresh_DAYS = 30;
  private static int TooOld_DAYS = 60;
  private static int Retry_DAYS = 30;
  static ExtDBRetriever.AccParam myAccParam
    = new ExtDBRetriever.AccParam(IDLING, Fresh_DAYS, TooOld_DAYS, Retry_DAYS);

  private static final String NAME = "PubMed";
  public String getName() { return NAME; }

  PubMed.ArticleIdHandler<?> idHdr_PMID_XML = PubMed.idHandler_API_PMID_XML;

  private File cacheDir0;
  private jp.ac.tokushima_u.edb.extdb.PubMed pubmed;
  /**
   * One fair permit shared by every instance, handed to each retrieveToFile call for PubMed
   * downloads.
   */
  protected static Semaphore sem_retrieve_PubMed = new Semaphore(1, true);
  URegister uregister;

  PgRDB.Column c_pmid = new PgRDB.Column("pmid");
  PgRDB.Column c_content = new PgRDB.Column("content");
  ExtRDB.ExtRDBTable rdbTable_xml = new ExtRDB.ExtRDBTable(
    "pubmed_article_xml",
    c_pmid.notNull(),
    c_content
  );

  PubMedRetriever(EDB ec, File dir, URegister ureg) {
    super(ec, new ExtDBRetriever.AccessLimiter(MAX_ACCESS_COUNT));
    cacheDir0 = dir;
    uregister = ureg;
    pubmed = new jp.ac.tokushima_u.edb.extdb.PubMed(edb);
    // The table is created with RDB.RENEW; only when create reports true is an index on pmid built
    // and made the replica identity.
    if (rdbTable_xml.create(Logistics.extrdbCluster, RDB.RENEW)) {
      rdbTable_xml.setReplicaIdentity(rdbTable_xml.createIndex(c_pmid, true));
    }
  }

  public EdbArticle retrieveArticle(
    RetrCtxt rctxt,
    EdbArticle article,
    LogWriter plog, LogWriter elog
  ) {
    EdbArticle narticle = null;
    String pmid = article.getPMID();
    if (TextUtility.textIsValid(pmid)) {
      // Only the first request for a PMID in this run counts toward cnt_all and may use the
      // configured mode; repeats take the StandAlone branch below and touch no counter.
      if (!triedIds.hasBeenTried(pmid)) {
        counters.cnt_all.incrementAndGet();
        if (this.begin(rctxt, "PMID=" + pmid, plog, elog)) {
          narticle = retrieveArticle(pmid, article.getDate(), EdbInspector.retrieveMode, plog, elog);
          plog.print(narticle != null ? "ok." : "FAILURE! (EID=" + article.eid() + ")");
          if (narticle != null) counters.cnt_found.incrementAndGet();
          else counters.cnt_notfound.incrementAndGet();
        } else {
          // When begin declines, the article is still read in StandAlone mode; only a found
          // article is counted and no failure is logged.
          narticle = retrieveArticle(pmid, article.getDate(), RetrieveMode.StandAlone, plog, elog);
          if (narticle != null) counters.cnt_found.incrementAndGet();
        }
        plog.println();
      } else {
        narticle = retrieveArticle(pmid, article.getDate(), RetrieveMode.StandAlone, plog, elog);
      }
    }
    return narticle;
  }

  /**
   * Returns the subdirectory of parent named by the last plen hex digits of id's hash, made with
   * mkdir (one level only); an invalid id or plen of 0 or less returns parent itself.
   */
  private File createHashCacheSubDir(File parent, String id, int plen) {
    if (!TextUtility.textIsValid(id)) return parent;
    // Zero padding keeps at least eight digits for the substring: hashCode 0x1A2B gives
    // "000000001A2B" and plen 3 gives "A2B", while a negative hash printed as "FFFFFFFE" gives
    // "FFE".
    String sub = "00000000" + Integer.toHexString(id.hashCode()).toUpperCase();
    File dir = parent;
    if (plen > 0) {
      if (sub.length() >= plen) sub = sub.substring(sub.length() - plen);
      dir = new File(parent, sub);
      if (!dir.exists()) dir.mkdir();
    }
    return dir;
  }

  ExtDBRetriever.TriedIds<ExtDBRetriever.DummyQueueInfo> triedIds = new ExtDBRetriever.TriedIds<>(null);

  EdbArticle retrieveArticle(String pmid, EdbDate date, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
    File utlfCache = new File(createHashCacheSubDir(cacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) +".utlf");
    File xmlCache = new File(createHashCacheSubDir(cacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) +".xml");
    File textCache = new File(createHashCacheSubDir(cacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) +".txt");
    try {
      boolean renew = false;
      UTLFId utlfId = idHdr_PMID_XML.createId(pmid);
      UTLF u = null;
      EdbArticle article = null;
      // The download path runs only on the first doTry for this PMID, outside StandAlone mode,
      // and, when onlyNewcomer is set, only if no UTLF cache exists yet.
      if (triedIds.doTry(pmid) && !isStandAlone(rmode) && !(EdbInspector.onlyNewcomer && utlfCache.exists())) {
        boolean notfound = true;
        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
          // notfound ends true only if a cached UTLF exists and parses to null or throws; a
          // missing cache leaves it false, and a successful parse keeps the article so the later
          // parse is skipped.
          notfound = utlfCache.exists() && (article = pubmed.importArticle(u = new UTLF(utlfCache), wr)) == null;
        } catch (Exception x) {
          ;
        }
        if (!utlfCache.exists() || !xmlCache.exists() || needToRefresh(myAccParam, xmlCache.lastModified(), date, notfound)) {
          plog.print("RETR"); idling(myAccParam, plog, elog); plog.print("... ");
          article = null;
          if (!retrieveToFile(xmlCache, pubmed.importURL(pmid), sem_retrieve_PubMed, plog, elog)) {
            // After a failed download the partial XML is deleted, but an older UTLF cache, if
            // present, is still parsed below.
            plog.print("Retrieving FAILURE. (PMID=" + pmid + ")"); xmlCache.delete();
            u = null;
          } else {
            u = saveAsUTLF(
              utlfCache, utlfId, pmid, IOUtility.fileToBuffer(xmlCache), "application/xml", plog, elog
            );
            plog.print("ok.");
          }
          // renew is set even after a failed download, so a surviving older UTLF is still handed
          // over as a new registration.
          plog.print("  "); renew = true;
        }
      }
      if (!utlfCache.exists()) return null;
      if (u == null) { u = new UTLF(utlfCache); }
      if (article == null) {
        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
            article = pubmed.importArticle(u, wr);
        }
      }
      if (article == null) {
        // The unparsable record goes to checkAndDeleteOnRepository, which may withdraw it through
        // extdbDelete; the local UTLF is removed either way, so the next run must fetch it again.
        uregister.checkAndDeleteOnRepository(u, utlfCache, this::extdbDelete, counters, plog, elog); utlfCache.delete();
        plog.print("Parsing FAILURE. (PMID=" + pmid + ")");
      } else {
        // File.lastModified gives 0 when the XML is gone, and extdbUpdate then falls back to the
        // UTLF time stamp.
        uregister.registToRepository(u, renew, 'p', this::extdbUpdate, xmlCache.lastModified(), counters);
      }
      return article;
    } catch (UTLFException ex) {
      // A UTLF error drops the cached UTLF so it is rebuilt next time; an IO error keeps it.
      elog.println(pmid + ":" + ex); utlfCache.delete(); return null;
    } catch (IOException ex) {
      elog.println(pmid + ":" + ex); return null;
    }
  }

  /**
   * Replaces the pubmed_article_xml rows of the PMID (the local id at index 1) with one row
   * holding the UTLF data as UTF-8 text; blank content leaves only the pmid column set.
   */
  void extdbUpdate(UTLFId utlfid, long lastModified) {
    Logistics.Id<PubMed.ArticleIdHandler> id = idHdr_PMID_XML.createId(utlfid);
    if (!Logistics.isValid(id)) {
      System.err.println("PubMedRetriever.extrdbUpdate: invalid id: " + id + " : " + utlfid);
      return;
    }
    Logistics.UTLFHandler uh = idHdr_PMID_XML.resolveAndCreateUTLFHandler(id, null);
    if (uh == null) {
      System.err.println("PubMedRetriever.extrdbUpdate: resolve failed: " + id + " : " + utlfid);
      return;
    }
    if (lastModified == 0L) lastModified = uh.getUTLFTimestamp();
    String pmid = id.getLocalId(1);
    ArrayList<PgRDB.Value> cvs = new ArrayList<>();
    cvs.add(c_pmid.createValue(pmid));
    String content = uh.getUTLFDataAsString(IOUtility.CS_UTF8);
    if (TextUtility.textIsValid(content)) {
      cvs.add(c_content.createValue(content));
    }
    rdbTable_xml.deleteAndInsert(lastModified, new PgRDB.Where(c_pmid.eq(pmid)), cvs);
  }

  /**
   * Removes the PMID's rows; an invalid id is ignored without a message.
   */
  void extdbDelete(UTLFId utlfid, long lastModified) {
    Logistics.Id<PubMed.ArticleIdHandler> id = idHdr_PMID_XML.createId(utlfid);
    if (!Logistics.isValid(id)) return;
    String pmid = id.getLocalId(1);
    rdbTable_xml.delete(new PgRDB.Where(c_pmid.eq(pmid)));
  }

}
