/*
 * Cross-checks every article in a catalogue against PubMed, CiNii and Scopus records, logging
 * field mismatches, retractions and changed identifiers. checkArticle looks up the catalogue,
 * starts one Article1Checker task per EID on the worker pool and waits for all of them. Each task
 * fetches the external copies through the three ExtDBArticleRetriever instances held by
 * EdbInspector and compares them field by field. Mismatched DOIs and ISSNs are collected into each
 * retriever's checked sets, which checkArticle turns into client launcher files only after every
 * worker has finished.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbMagazine;

class ArticleChecker extends TaskWorkers {
	/**
	 * Pool size, passed both to the TaskWorkers constructor and to every startWorker call.
	 */
	static final int WORKERs=32;
	EDB edb;
	/**
	 * pLog receives mismatch reports and each task's buffered progress output; eLog receives
	 * retractions, changed or redirected IDs and I/O errors. Both are shared by all worker
	 * threads.
	 */
	LogWriter pLog, eLog;
	ArticleChecker(EDB ec,LogWriter p, LogWriter e) {
		super(WORKERs);
		setWorkerKeepAlive(true);
		edb=ec;
		pLog=p;
		eLog=e;
	}
	/**
	 * A single retrieval context shared by every Article1Checker task running on the pool.
	 */
	ExtDBRetriever.RetrCtxt rctxt=new ExtDBRetriever.RetrCtxt(0);
	void checkArticle(final String txn) {
		final EdbCatalogue ca=edb.egLook(txn);
		ca.prefetchObjects(edb);
		boolean p_yes=false;
		// The retrieve mode is a static field of EdbInspector, so setting it here affects every
		// retriever call made by the tasks below.
		EdbInspector.retrieveMode=ExtDBRetriever.RetrieveMode.StandAlone;
		edb.setTextOperationVerbose(false);
		// The counter is reset and then raised once per EID, so it ends equal to the number of
		// tasks started, including EIDs that later turn out not to be articles.
		EdbInspector.number.set(0);
		for(EdbEID eid:ca.eidList()) {
			EdbInspector.number.incrementAndGet();
			// Each task receives this instance as its mgr argument; the method reference is bound
			// to a fresh Article1Checker that holds only the EID.
			startWorker((new Article1Checker(eid))::check,this,WORKERs);
		}
		// The checked sets read below are filled by the tasks, so the launcher files must be
		// written only after every worker has finished.
		waitForWorkers();
		for(ExtDBArticleRetriever ret:new ExtDBArticleRetriever[] {
			EdbInspector.pubmedr,
			EdbInspector.ciniir,
			EdbInspector.scopusr.articleRetriever}) {
			try {
				// One launcher file is written per retriever and per set; an IOException is logged
				// and the loop goes on with the next retriever.
				EdbFile.createEdbClientLauncher(new File("check/EdbCL-DOI-"+ret.getName()+".jnlp"), ret.getCheckedSet_DOI());
				EdbFile.createEdbClientLauncher(new File("check/EdbCL-ISSN-"+ret.getName()+".jnlp"), ret.getCheckedSet_ISSN());
			} catch (IOException ex) {
				eLog.println(ex);
			}
		}
		pLog.println();
	}
	/**
	 * Per-EID task. Its plog and elog are private buffers, so one article's retrieval output
	 * reaches the shared logs in a single flush at the end of check.
	 */
	class Article1Checker {
		EdbEID eid;
		LogWriter plog, elog;
		static final int DATE_DIFF_MAX=20000;
		Article1Checker(EdbEID e) {
			eid=e;
		}
		void check(ArticleChecker mgr) {
			final EdbTuple tuple=mgr.edb.getTuple(eid);
			// Missing tuples and non-article tuples are skipped without any log output.
			if(tuple==null||(!tuple.isArticle()))
				return;
			// The comparisons work on a duplicate, not on the tuple object returned by the EDB.
			final EdbArticle article=(EdbArticle)tuple.duplicate();
			if(!article.getAvailable())
				return;
			plog=new LogWriter();
			elog=new LogWriter();
			compareArticle(article, EdbInspector.pubmedr);
			compareArticle(article, EdbInspector.ciniir);
			compareArticle(article, EdbInspector.scopusr.articleRetriever);
			EdbArticle narticle=null;
			// PubMed is queried again here for the retraction check, after compareArticle has
			// already queried it for the field comparison.
			if((narticle=EdbInspector.pubmedr.retrieveArticle(rctxt,article,plog,elog))!=null)
				checkRetracted(article,narticle);
			if((narticle=EdbInspector.scopusr.articleRetriever.retrieveArticle(rctxt,article,plog,elog))!=null) {
				final String edb_scoid=article.getScopus();
				// A Scopus ID change is reported only when the EDB article already has a valid
				// Scopus ID.
				if(TextUtility.textIsValid(edb_scoid)) {
					final String sco_scoid=narticle.getScopus();
					if(!edb_scoid.equals(sco_scoid))
						eLog.println("EID="+article.eid()+" : ScopusID is CHANGED from ="+edb_scoid+" to "+sco_scoid);
				}
				if(narticle.hasBeenRetracted())
					eLog.println("EID="+article.eid()+" : ScopusID="+narticle.getScopus()+" is RETRACTED");
				// When Scopus supplies a PMID, the Scopus-derived article carrying that PMID is
				// passed to PubMed and checked for retraction as well.
				if(narticle.getPMID()!=null) {
					if((narticle=EdbInspector.pubmedr.retrieveArticle(rctxt,narticle,plog,elog))!=null)
						checkRetracted(article,narticle);
				}
			}
			if((narticle=EdbInspector.ciniir.retrieveArticle(rctxt,article,plog,elog))!=null) {
				final String crid1=article.getCRID();
				final String crid2=narticle.getCRID();
				// A CRID redirect needs both identifiers to be valid; if either is missing,
				// nothing is reported.
				if(TextUtility.textIsValid(crid1)&&TextUtility.textIsValid(crid2)) {
					if(!crid1.equals(crid2))
						eLog.println("EID="+article.eid()+" : CRID="+crid1+" is REDIRECTED to "+crid2);
				}
			}
			plog.flush(pLog);
			elog.flush(eLog);
		}
		/**
		 * Compares the first datum of field cxn in both articles as text. The value "0" counts as
		 * absent, and commas and hyphens become spaces. The values match when either contains the
		 * other or they are equal ignoring case; for example "1234-5678" becomes "1234 5678",
		 * which is contained in "1234 5678 9", so nothing is reported.
		 */
		void compareText(final ExtDBArticleRetriever retriever,final EdbArticle article1, final EdbArticle article2, final String cxn) {
			final EdbDatum d1=EdbTC.getFirstDatum(article1.seek(cxn));
			final EdbDatum d2=EdbTC.getFirstDatum(article2.seek(cxn));
			String s1=(d1!=null)?d1.getEnglish():null;
			String s2=(d2!=null)?d2.getEnglish():null;
			if("0".equals(s1)) s1=null;
			if("0".equals(s2)) s2=null;
			if(TextUtility.textIsValid(s1)) s1=s1.replaceAll("[,\\-]"," ");
			if(TextUtility.textIsValid(s2)) s2=s2.replaceAll("[,\\-]"," ");
			if(TextUtility.textIsValid(s1)&&TextUtility.textIsValid(s2)) {
				s1=TextUtility.textToOneLine(s1);
				s2=TextUtility.textToOneLine(s2);
				if(s1.indexOf(s2)<0&&s2.indexOf(s1)<0) {
					// The containment test is case-sensitive, so this catches values that differ
					// only in letter case.
					if(!s1.equalsIgnoreCase(s2))
						pLog.println("\tMismatch("+cxn+") : EID="+article1.eid()+" : \""+s1+"\"!=\""+s2+"\" ("+retriever.getName()+")");
				}
			}
		}
		/**
		 * Replaces every non-digit character with a space and passes the result through
		 * textToOneLine; for example "pp.12-15" becomes "   12 15" before that call.
		 */
		String extractNumeral(final CharSequence cs) {
			final int length=cs.length();
			final StringBuilder sb=new StringBuilder();
			for(int i=0;i<length;i++) {
				char c=cs.charAt(i);
				if(!TextUtility.textIsDigit(c)) {
					c=' ';
				}
				sb.append(c);
			}
			return TextUtility.textToOneLine(sb);
		}
		/**
		 * Works like compareText but compares only the digit groups, and reports the original
		 * values t1 and t2. For example "12" against "12-15" gives digit groups "12" and "12 15",
		 * one contains the other, so nothing is reported; "12" against "13" is reported.
		 */
		void compareNumeral(final ExtDBArticleRetriever retriever,final EdbArticle article1, final EdbArticle article2, final String cxn) {
			final EdbDatum d1=EdbTC.getFirstDatum(article1.seek(cxn));
			final EdbDatum d2=EdbTC.getFirstDatum(article2.seek(cxn));
			final String t1=(d1!=null)?d1.getEnglish():null;
			final String t2=(d2!=null)?d2.getEnglish():null;
			String s1=t1;
			String s2=t2;
			if("0".equals(s1)) s1=null;
			if("0".equals(s2)) s2=null;
			if(TextUtility.textIsValid(s1)) s1=s1.replaceAll("[,\\-]"," ");
			if(TextUtility.textIsValid(s2)) s2=s2.replaceAll("[,\\-]"," ");
			if(TextUtility.textIsValid(s1)&&TextUtility.textIsValid(s2)) {
				s1=extractNumeral(s1);
				s2=extractNumeral(s2);
				// Values left without valid text after digit extraction are skipped rather than
				// reported.
				if(!TextUtility.textIsValid(s1)||!TextUtility.textIsValid(s2))
					return;
				s1=TextUtility.textToOneLine(s1);
				s2=TextUtility.textToOneLine(s2);
				if(s1.indexOf(s2)<0&&s2.indexOf(s1)<0) {
					if(!s1.equalsIgnoreCase(s2))
						pLog.println("\tMismatch("+cxn+") : EID="+article1.eid()+" : \""+t1+"\"!=\""+t2+"\" ("+retriever.getName()+")");
				}
			}
		}
		/**
		 * Checks ISSNs against the ISSN set of the article's magazine. The EDB article's ISSN is
		 * tested against the magazine set before being added to it, and the external ISSN is then
		 * tested against the union. Example: magazine {A} with article ISSN B is a mismatch; a
		 * magazine with no ISSNs, article A and external C is also a mismatch; an empty set skips
		 * both tests.
		 */
		void compareISSN(final ExtDBArticleRetriever retriever,final EdbArticle article1, final EdbArticle article2) {
			final String issn1=article1.getISSN();
			String issn2=(article2!=null)?article2.getISSN():null;
			// ISSNs from the external database that are not checked
			if("0006-3002".equals(issn2)) issn2=null;
			if("1871-5273".equals(issn2)) issn2=null;
			if("1651-2073".equals(issn2)) issn2=null;
			if("1348-284X".equals(issn2)) issn2=null;
			boolean mismatch=false;
			final Set<String> s_issn=new HashSet<>();
			// add ISSNSet of magazine
			EdbEID eid=EdbTC.getFirstValidEID(article1.seek("@.magazine"));
			EdbMagazine mag=null;
			if(eid.isValid())
				mag=edb.getTuple(EdbMagazine.class, eid);
			if(mag!=null)
				s_issn.addAll(mag.getISSNSet());
			// add and check ISSN if non blank in article1
			if(s_issn.size()>0&&TextUtility.textIsISSN(issn1)) 
				if(!s_issn.contains(issn1)) mismatch=true;
			// Added whenever it is valid text, even if it failed the ISSN format test above.
			if(TextUtility.textIsValid(issn1))
				s_issn.add(issn1);
			// check ISSN if non blank in article2
			if(s_issn.size()>0&&TextUtility.textIsISSN(issn2))
				if(!s_issn.contains(issn2)) mismatch=true;
			// detect and report mismatch
			if(mismatch) {
				pLog.println("\tMismatch(magazine.ISSN) : EID="+article1.eid()+" : \""+issn2+"\" ("+retriever.getName()+")");
				// The EID joins this retriever's ISSN checked set, which checkArticle later writes
				// to a launcher file.
				retriever.getCheckedSet_ISSN().add(article1.eid());
			}
		}
		/**
		 * Both DOIs must be valid and DOI-shaped. The &lt; and &gt; escapes are undone so that an
		 * escaped form and a raw form of the same DOI compare equal, with case ignored.
		 */
		void compareDOI(final ExtDBArticleRetriever retriever,final EdbArticle article,final EdbArticle narticle) {
			String doi=article.getDOI();
			String doi2=narticle.getDOI();
			if(TextUtility.textIsValid(doi)&&TextUtility.textIsDOI(doi)&&TextUtility.textIsValid(doi2)&&TextUtility.textIsDOI(doi2)) {
				doi=doi.replaceAll("&lt;","<").replaceAll("&gt;",">");
				doi2=doi2.replaceAll("&lt;","<").replaceAll("&gt;",">");
				if(!doi.equalsIgnoreCase(doi2)) {
					pLog.println("\tMismatch(DOI) : EID="+article.eid()+" : \""+doi+"\"!=\""+doi2+"\" ("+retriever.getName()+")");
					retriever.getCheckedSet_DOI().add(article.eid());
				}
			}
		}
		/**
		 * Only dates whose intValue differ by DATE_DIFF_MAX or more are reported: a difference of
		 * 19999 is ignored and 20000 is reported. A missing or unusable date on either side skips
		 * the check.
		 */
		void compareDate(final ExtDBArticleRetriever retriever,final EdbArticle article,final EdbArticle narticle) {
			final EdbDate date=article.getDate();
			final EdbDate date2=narticle.getDate();
			if(date==null||!date.isUsable()||date2==null||!date2.isUsable())
				return;
			int d=date.intValue()-date2.intValue();
			if(-DATE_DIFF_MAX<d&&d<DATE_DIFF_MAX)
				return;
			pLog.println("\tMismatch(DATE) : EID="+article.eid()+" : \""+date.toString()+"\"!=\""+date2.toString()+"\" ("+retriever.getName()+")");
		}
		void compareArticle(final EdbArticle article, final ExtDBArticleRetriever retriever) {
			final EdbArticle narticle=retriever.retrieveArticle(rctxt,article,plog,elog);
			// With no external record the ISSN check still runs with a null second article, so the
			// EDB ISSN is tested against the magazine set alone.
			if(narticle==null) {
				compareISSN(retriever,article,narticle);
				return;
			}
			compareDOI(retriever,article,narticle);
			compareNumeral(retriever,article,narticle,"@.volume");
			compareNumeral(retriever,article,narticle,"@.number");
			compareNumeral(retriever,article,narticle,"@.page");
			compareDate(retriever,article,narticle);
			compareText(retriever,article,narticle,"@.pmid");
			compareText(retriever,article,narticle,"@.naid");
			compareText(retriever,article,narticle,"@.wos");
			compareText(retriever,article,narticle,"@.scopus");
			compareISSN(retriever,article,narticle);
		}
		private static final String RETRACTED="Article.PublicationTypeList.PublicationType: Retracted Publication";
		/**
		 * Reports a retraction if any note equals RETRACTED ignoring case, and again if
		 * hasBeenRetracted is true, so the same PMID can be logged more than once.
		 */
		void checkRetracted(final EdbArticle article, final EdbArticle narticle) {
			for(EdbDatum note:narticle.iterable("@.note")) {
				if(RETRACTED.equalsIgnoreCase(note.getUsableEnglish()))
					eLog.println("EID="+article.eid()+" : PMID="+narticle.getPMID()+" is RETRACTED");
			}
			if(narticle.hasBeenRetracted())
				eLog.println("EID="+article.eid()+" : PMID="+narticle.getPMID()+" is RETRACTED");
		}
	}
}
