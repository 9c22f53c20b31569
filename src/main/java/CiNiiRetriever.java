/*
 * Retrieves CiNii article records by CRID, keeps raw RDF/XML, UTLF and text copies in hashed cache
 * subdirectories, and converts them to EdbArticle objects. The public retrieveArticle decides
 * whether network fetching is allowed and delegates to the package-level retrieveArticle. That
 * method refreshes the caches, imports the UTLF, and registers or removes the record through
 * URegister. The callbacks extdbUpdate and extdbDelete, handed to URegister, mirror each record
 * into the cinii_article_xml table keyed by crid.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.CiNii;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;

public class CiNiiRetriever extends ExtDBRetriever
implements ExtDBArticleRetriever {
	private static int IDLING=1;
	private static int MAX_ACCESS_COUNT=-1;
	private static int Fresh_DAYS=30;
	private static int TooOld_DAYS=60;
	private static int Retry_DAYS=30;
	static AccParam myAccParam=new AccParam(IDLING,Fresh_DAYS,TooOld_DAYS,Retry_DAYS);
	private static final String NAME="CiNii";
	@Override public String getName() { return NAME; }
	CiNii.ArticleIdHandler<?> idHdr_CRID_RDFXML=CiNii.idHandler_API_CRID_RDFXML;
	/**
	 * A single fair permit, held statically and handed to every retrieveToFile call in this class.
	 */
	static Semaphore sem_retrieve_CiNii=new Semaphore(1, true);
	private File cacheDir0;
	jp.ac.tokushima_u.edb.extdb.CiNii cinii_crid;
	URegister uregister;
	PgRDB.Column c_crid=new PgRDB.Column("crid");
	PgRDB.Column c_content=new PgRDB.Column("content");
	ExtRDB.ExtRDBTable rdbTable_xml=new ExtRDB.ExtRDBTable("cinii_article_xml",
		c_crid.notNull(),c_content);
	CiNiiRetriever(final EDB ec,File dir,URegister ureg) {
		super(ec,new AccessLimiter(MAX_ACCESS_COUNT));
		cacheDir0=dir;
		uregister=ureg;
		cinii_crid = new jp.ac.tokushima_u.edb.extdb.CiNii(edb, true);
		// ExtRDB
		if(rdbTable_xml.create(Logistics.extrdbCluster,RDB.RENEW)) {
			rdbTable_xml.setReplicaIdentity(rdbTable_xml.createIndex(c_crid, true));
		}
	}
	/**
	 * A CRID is counted and logged only the first time it is seen. Network access needs begin to
	 * succeed; otherwise, and on every later call for the same CRID, only StandAlone mode is used,
	 * which returns whatever the caches hold. An article without a valid CRID yields null.
	 */
	@Override public EdbArticle retrieveArticle(RetrCtxt rctxt, final EdbArticle article, final LogWriter plog, final LogWriter elog) {
		String ciniiid=null;
		EdbArticle narticle=null;
		if(TextUtility.textIsValid(ciniiid=article.getCRID())) {
			if(!triedIds.hasBeenTried(ciniiid)) {
				counters.cnt_all.incrementAndGet();
				if(begin(rctxt,"CRID="+ciniiid,plog,elog)) {
					narticle=retrieveArticle(cinii_crid,ciniiid,article.getDate(),EdbInspector.retrieveMode,plog,elog);
					plog.print((narticle!=null)?"ok.":"FAILURE! (EID="+article.eid()+")");
					if(narticle!=null) counters.cnt_found.incrementAndGet(); else counters.cnt_notfound.incrementAndGet();
				} else {
					// On this fallback path only hits are counted, so cnt_all can exceed cnt_found
					// plus cnt_notfound.
					narticle=retrieveArticle(cinii_crid,ciniiid,article.getDate(),RetrieveMode.StandAlone,plog,elog);
					if(narticle!=null) counters.cnt_found.incrementAndGet();
				}
				plog.println();
			} else {
				narticle=retrieveArticle(cinii_crid,ciniiid,article.getDate(),RetrieveMode.StandAlone,plog,elog);
			}
		}
		return narticle;
	}
	/**
	 * Picks a subdirectory named after the last plen uppercase hex digits of the id's hashCode,
	 * zero-padded. For example, a hashCode of 0x1A2B gives "000000001A2B" and, with plen 3, "A2B".
	 * Invalid ids and a plen of 0 or less return the parent.
	 */
	private File createHashCacheSubDir(File parent, String id, int plen) {
		if(!TextUtility.textIsValid(id)) return parent;
		String sub="00000000"+Integer.toHexString(id.hashCode()).toUpperCase();
		File dir=parent;
		if(plen>0) {
			if(sub.length()>=plen) sub=sub.substring(sub.length()-plen);
			dir=new File(parent,sub);
			if(!dir.exists()) dir.mkdir();
		}
		return dir;
	}
	TriedIds<DummyQueueInfo> triedIds=new TriedIds<>(null);
	EdbArticle retrieveArticle(
			jp.ac.tokushima_u.edb.extdb.CiNii cinii, String ciniiid, EdbDate date, RetrieveMode rmode,
			LogWriter plog, LogWriter elog) {
		// All three cache files share one subdirectory because each is hashed from the same id.
		final File utlfCache=new File(createHashCacheSubDir(cacheDir0,ciniiid,3),TextUtility.textURLEncode(ciniiid)+".utlf");
		final File rdfCache=new File(createHashCacheSubDir(cacheDir0,ciniiid,3),TextUtility.textURLEncode(ciniiid)+".xml");
		final File textCache=new File(createHashCacheSubDir(cacheDir0,ciniiid,3),TextUtility.textURLEncode(ciniiid)+".txt");
		try {
			final UTLFId utlfId=cinii.createRDFXMLId(ciniiid);
			boolean renew=false;
			UTLF u=null;
			EdbArticle article=null;
			// Fetching requires a first try for this id, a mode other than StandAlone, and, when
			// onlyNewcomer is set, no existing UTLF cache.
			if(triedIds.doTry(ciniiid)&&(!isStandAlone(rmode))&&(!EdbInspector.onlyNewcomer||!utlfCache.exists())) { // retrieval is enabled
				{
					boolean notfound=true;
					// The existing UTLF is imported only to decide notfound for needToRefresh; any
					// exception leaves notfound true.
					try {
						try(TextDelayedWriter wr=new TextDelayedWriter(textCache)) {
							if(utlfCache.exists()&&((article=cinii.importArticle(u=new UTLF(utlfCache),wr))==null)) notfound=true;
							else notfound=false;
						} 
					} catch (Exception ex) {
					}
					// Refetches when either cache file is missing or needToRefresh asks for it,
					// based on the RDF file's age, the article date and the import result.
					if(!(utlfCache.exists()&&rdfCache.exists())||needToRefresh(myAccParam,rdfCache.lastModified(),date,notfound)) {
						// fetching
						plog.print("RETR");
						idling(myAccParam,plog,elog);
						plog.print("... ");
						// Cleared so that the article is imported from the new UTLF below.
						article=null;
						if(!retrieveToFile(rdfCache,cinii.importURL(ciniiid),sem_retrieve_CiNii,plog,elog)) {
							plog.print("FAILURE. ("+cinii.getCiNiiIDName()+"="+ciniiid+")");
							// A failed download removes the RDF file, but an older UTLF cache, if
							// present, is still imported below.
							rdfCache.delete(); u=null;
						} else {
							u=saveAsUTLF(utlfCache,utlfId,ciniiid,IOUtility.fileToBuffer(rdfCache),"application/rdf+xml",plog,elog);
							plog.print("ok.");
						}
						plog.print("  ");
						// renew marks the record as freshly fetched for registToRepository, and it
						// is set on failure as well as on success.
						renew=true;
					}
				}
			}
			if(!utlfCache.exists()) return null;
			if(u==null) u=new UTLF(utlfCache);
			if(article==null)
				try(TextDelayedWriter wr=new TextDelayedWriter(textCache)) {
					article=cinii.importArticle(u,wr);
				}
			// A UTLF that imports to nothing is removed from the repository and from the cache, so
			// later calls find no cached copy.
			if(article==null) {
				uregister.checkAndDeleteOnRepository(u,utlfCache,this::extdbDelete,counters,plog,elog);
				utlfCache.delete();
				plog.print("FAILURE. ("+cinii.getCiNiiIDName()+"="+ciniiid+") ");
			} else
				uregister.registToRepository(u,renew,'c',this::extdbUpdate,rdfCache.lastModified(),counters);
			return article;
		} catch (UTLFException ex) {
			elog.println(ciniiid+":"+ex);
			// A UTLF parse error discards the cached UTLF, while an IOException leaves the caches
			// untouched.
			utlfCache.delete();
			return null;
		} catch (IOException ex) {
			elog.println(ciniiid+":"+ex);
			return null;
		}
	}
	//
	// RDB table
	//
	void extdbUpdate(UTLFId utlfid, long lastModified) {
		// Rebuilds the CiNii id from the UTLF id, prints to stderr and returns if the id is
		// invalid or cannot be resolved, and otherwise replaces the rows for that crid with the
		// UTLF content.
		final Logistics.Id<CiNii.ArticleIdHandler> id=idHdr_CRID_RDFXML.createId(utlfid);
		if(!Logistics.isValid(id)) {
			System.err.println("CiNiiRetriever.extrdbUpdate: invalid id: "+id+" : "+utlfid);
			return;
		}
		final Logistics.UTLFHandler uh=idHdr_CRID_RDFXML.resolveAndCreateUTLFHandler(id, null);
		if(uh==null) {
			System.err.println("CiNiiRetriever.extrdbUpdate: resolve failed: "+id+" : "+utlfid);
			return;
		}
		// A zero timestamp from the caller is replaced by the UTLF's own timestamp.
		if(lastModified==0) lastModified=uh.getUTLFTimestamp();
		final String crid=id.getLocalId(1);
		final ArrayList<PgRDB.Value> cvs=new ArrayList<>();
		cvs.add(c_crid.createValue(crid));
		String content=uh.getUTLFDataAsString(IOUtility.CS_UTF8);
		// Blank content stores only the crid column.
		if(TextUtility.textIsValid(content))
			cvs.add(c_content.createValue(content));
		rdbTable_xml.deleteAndInsert(lastModified,new PgRDB.Where(c_crid.eq(crid)),cvs);
	}
	void extdbDelete(UTLFId utlfid, long lastModified) {
		// Removes the rows for the crid; invalid ids are ignored without any message.
		final Logistics.Id<CiNii.ArticleIdHandler> id=idHdr_CRID_RDFXML.createId(utlfid);
		if(!Logistics.isValid(id)) return;
		final String crid=id.getLocalId(1);
		rdbTable_xml.delete(new PgRDB.Where(c_crid.eq(crid)));
	}
}
