/*
 * Copies EDB person and article records into external relational tables and drives retrieval of
 * linked records from PubMed, CiNii, Scopus and ORCID. processPersons and processArticles walk an
 * EDB catalogue, start the external retrievals, and queue RDB tasks that later call
 * extdbUpdate_person or extdbUpdate_article with the record's modification time multiplied by
 * 1000. Each update method rebuilds the rows for one EID by calling deleteAndInsert or
 * deleteAndMultipleInsert with a WHERE on the eid column. The extdbDelete methods issue deletes on
 * those eid columns, and the constructor calls createExtRDBTables with RDB.RENEW before any task
 * can run.
 */
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.db.common.TextUtility.textToInteger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB.Value;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.logistics.CiNii;
import jp.ac.tokushima_u.db.logistics.Logistics.Id;
import jp.ac.tokushima_u.db.logistics.Logistics.IdHandler;
import jp.ac.tokushima_u.db.logistics.PubMed;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.logistics.edb.ExtRDBTables;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.logistics.orcid.Person;
import jp.ac.tokushima_u.db.logistics.scopus.Author;
import jp.ac.tokushima_u.db.logistics.scopus.AuthorProfile;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.extdb.Researchmap;
import jp.ac.tokushima_u.edb.extdb.Scopus;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbMagazine;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

public class EDBRetriever {

	/**
	 * Every person, article and magazine lookup goes through this EDB, and each external-database
	 * helper below is built from it.
	 */
	EDB edb;
	jp.ac.tokushima_u.edb.extdb.PubMed pubmed;
	jp.ac.tokushima_u.edb.extdb.CiNii cinii_crid;
	Scopus scopus;
	Researchmap researchmap;

	/**
	 * The helpers and the createExtRDBTables call are set up here, before processPersons or
	 * processArticles queue any task that writes to those tables.
	 */
	EDBRetriever(EDB edb) {
		this.edb = edb;
		this.pubmed = new jp.ac.tokushima_u.edb.extdb.PubMed(edb);
		this.cinii_crid = new jp.ac.tokushima_u.edb.extdb.CiNii(edb, true);
		this.scopus = new Scopus(edb);
		this.researchmap = new Researchmap(edb);

		ExtRDBTables.createExtRDBTables(RDB.RENEW);
	}

	IdHandler idHdr_EDB_EID = EID.idHandler;
	/**
	 * Used in extdbUpdate_article to build the resolver ids for a PubMed XML record and a CiNii
	 * RDF/XML record.
	 */
	IdHandler idHdr_PMID_XML = PubMed.idHandler_API_PMID_XML;
	IdHandler idHdr_CRID_RDFXML = CiNii.idHandler_API_CRID_RDFXML;

	/**
	 * Reads the EID from part 1 of the id and returns silently when it is invalid or no person
	 * exists. For each of e-Rad, Scopus author, ORCID and researchmap, it collects that person's
	 * equivalent ids and passes one row per id to that table's deleteAndMultipleInsert.
	 */
	void extdbUpdate_person(UTLFId id, long lastModified) {
		String eid = EID.idHandler.getLocalId(id, 1);
		if (!textIsValid(eid))return;

		EdbPerson person = edb.getPerson(new EdbEID(textToInteger(eid)));
		if (person == null)return;

		person.mapping();

		// Base row holding only the eid column. Each row below starts from its own copy, so
		// columns added for one id never leak into the next row.
		ArrayList<Value> cvs0 = new ArrayList<>();
		cvs0.add(ExtRDBTables.extrdb_c_eid.createValue(eid));

		// ERAD
		{
			ArrayList<ArrayList<Value>> cvss = new ArrayList<>();
			for (Id eqId : EdbInspector.eqIdRetriever.retrieveEqIds(id, RID.idHandler)) {
				ArrayList<Value> cvs = new ArrayList<>(cvs0);
				String lid = eqId.getLocalId(1);
				// An equivalent id with no valid local part yields no row at all.
				if (!textIsValid(lid))continue;
				cvs.add(ExtRDBTables.extrdb_c_erad.createValue(lid));
				cvss.add(cvs);
			}

			// The WHERE on eid scopes the replacement to this person, and lastModified is passed
			// along with the rows.
			ExtRDBTables.extrdb_t_erad.deleteAndMultipleInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvss);
		}

		// SCOPUS
		{
			ArrayList<ArrayList<Value>> cvss = new ArrayList<>();
			for (Id eqId : EdbInspector.eqIdRetriever.retrieveEqIds(id, Author.idHandler)) {
				ArrayList<Value> cvs = new ArrayList<>(cvs0);
				String lid = eqId.getLocalId(1);
				if (!textIsValid(lid))continue;
				cvs.add(ExtRDBTables.extrdb_c_scopus_auid.createValue(lid));
				cvss.add(cvs);
			}

			ExtRDBTables.extrdb_t_scopus.deleteAndMultipleInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvss);
		}

		// ORCID
		{
			ArrayList<ArrayList<Value>> cvss = new ArrayList<>();
			for (Id eqId : EdbInspector.eqIdRetriever.retrieveEqIds(id, ID.idHandler)) {
				ArrayList<Value> cvs = new ArrayList<>(cvs0);
				String lid = eqId.getLocalId(1);
				if (!textIsValid(lid))continue;
				cvs.add(ExtRDBTables.extrdb_c_orcid.createValue(lid));
				cvss.add(cvs);
			}

			ExtRDBTables.extrdb_t_orcid.deleteAndMultipleInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvss);
		}

		// Researchmap
		{
			ArrayList<ArrayList<Value>> cvss = new ArrayList<>();
			for (Id eqId : EdbInspector.eqIdRetriever.retrieveEqIds(id, jp.ac.tokushima_u.db.logistics.researchmap.RID.idHandler)) {
				ArrayList<Value> cvs = new ArrayList<>(cvs0);
				String lid = eqId.getLocalId(1);
				if (!textIsValid(lid))continue;
				cvs.add(ExtRDBTables.extrdb_c_rmap.createValue(lid));
				// The permalink is optional. A row is still written with only the eid and
				// researchmap id when no permalink is found.
				String permalink = this.researchmap.getPermalink(lid);
				if (textIsValid(permalink))cvs.add(ExtRDBTables.extrdb_c_rmap_plink.createValue(permalink));
				cvss.add(cvs);
			}

			ExtRDBTables.extrdb_t_rmap.deleteAndMultipleInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvss);
		}

	}


	/**
	 * Rebuilds three tables for one article EID. They are the completed XML, one summary row, and
	 * one row per author (or per expanded person EID).
	 */
	void extdbUpdate_article(UTLFId id, long lastModified) {
		String eid = EID.idHandler.getLocalId(id, 1);
		if (!textIsValid(eid))return;

		EdbArticle article = edb.getArticle(new EdbEID(textToInteger(eid)));
		if (article == null)return;

		// ARTICLE_XML
		{
			ArrayList<Value> cvs = new ArrayList<>();
			cvs.add(ExtRDBTables.extrdb_c_eid.createValue(eid));
			// The whole completed XML of the article is stored as text in the content column.
			cvs.add(ExtRDBTables.extrdb_c_content.createValue(article.makeCompletedXML().toString()));
			ExtRDBTables.extrdb_t_article_xml.deleteAndInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvs);
		}

		// ARTICLE_MAIN
		{
			ArrayList<Value> cvs = new ArrayList<>();
			cvs.add(ExtRDBTables.extrdb_c_eid.createValue(eid));

			final String doi = article.getDOI();
			final String pmid = article.getPMID();
			final String crid = article.getCRID();
			final String scopusid = article.getScopus();
			final String tuir = article.getTUIR();

			// Without a date, year and fyear stay 0 and are still written, while date is left out.
			int year = 0, fyear = 0, authors = 0;
			StringBuilder author = new StringBuilder();
			String title = null, source = null, issn = null, volume = null, issue = null, page = null, date = null;

			{
				EdbDate edbDate = article.getDate();
				if (edbDate != null) {
					year = fyear = edbDate.year();
					// Fiscal year starts in April, so January to March count toward the previous
					// year. For example, 2023-02 gives year 2023 and fyear 2022, while 2023-04
					// gives fyear 2023; a year alone (month 0) gives fyear 2023 too. The fyear > 0
					// guard keeps an undated year of 0 from becoming -1.
					if (edbDate.month() > 0 && edbDate.month() <= 3 && fyear > 0)--fyear;
					date = edbDate.toUDate().getText();
				}

				// authors counts every author entry, including unnamed ones. author joins only the
				// valid names with " / ". For example, the names A, a blank, and B give authors =
				// 3 and author = "A / B".
				for (EdbDatum au : article.authors()) {
					++authors;
					EdbCaption cap = au.getCaption(10);
					String s = cap.getMain();
					if (!textIsValid(s))continue;
					if (textIsValid(author))author.append(" / ");
					author.append(s);
				}

				// Only the first title is used. The break stops the loop after one datum, and the
				// same pattern is used for magazine, volume, number and page below.
				for (EdbDatum datum : article.iterable("@.title")) {
					title = datum.getCaption(10).getMain();
					break;
				}

				for (EdbDatum datum : article.iterable("@.magazine")) {
					source = datum.getCaption(10).getMain();
					break;
				}

				// When the article has no ISSN of its own, it falls back to the first ISSN that
				// the first magazine's ISSN set yields in iteration order.
				issn = article.getISSN();
				if (!textIsValid(issn)) {
					EdbEID mageid = article.getFirstAvailableEID("@.magazine");
					if (mageid.isValid()) {
						EdbMagazine magazine = edb.getTuple(EdbMagazine.class, mageid);
						if (magazine != null) {
							for (String s : magazine.getISSNSet()) {
								issn = s;
								break;
							}
						}
					}
				}

				for (EdbDatum datum : article.iterable("@.volume")) {
					volume = datum.getCaption(10).getMain();
					break;
				}
				for (EdbDatum datum : article.iterable("@.number")) {
					issue = datum.getCaption(10).getMain();
					break;
				}
				for (EdbDatum datum : article.iterable("@.page")) {
					page = datum.getCaption(10).getMain();
					break;
				}

			}

			cvs.add(ExtRDBTables.extrdb_c_year.createValue(year));
			cvs.add(ExtRDBTables.extrdb_c_fyear.createValue(fyear));
			cvs.add(ExtRDBTables.extrdb_c_authors.createValue(authors));
			if (textIsValid(author))cvs.add(ExtRDBTables.extrdb_c_author.createValue(author.toString()));
			if (textIsValid(title))cvs.add(ExtRDBTables.extrdb_c_title.createValue(title));
			if (textIsValid(source))cvs.add(ExtRDBTables.extrdb_c_source.createValue(source));
			if (textIsValid(issn))cvs.add(ExtRDBTables.extrdb_c_issn.createValue(issn));
			if (textIsValid(volume))cvs.add(ExtRDBTables.extrdb_c_volume.createValue(volume));
			if (textIsValid(issue))cvs.add(ExtRDBTables.extrdb_c_issue.createValue(issue));
			if (textIsValid(page))cvs.add(ExtRDBTables.extrdb_c_page.createValue(page));
			if (textIsValid(date))cvs.add(ExtRDBTables.extrdb_c_date.createValue(date));

			// Each import swallows UTLFException and IOException and leaves the variable null, so
			// a failed or missing record only removes that source from the fallbacks below.
			EdbArticle pubmed_article = null;
			if (textIsValid(pmid)) {
				try {
					UTLF u = EdbInspector.utlfResolver.resolve(idHdr_PMID_XML.createId(pmid));
					if (u != null)pubmed_article = pubmed.importArticle(u, IOUtility.openPrintWriter(null));
				} catch (UTLFException | IOException e) {}
			}
			EdbArticle cinii_article = null;
			if (textIsValid(crid)) {
				try {
					UTLF u = EdbInspector.utlfResolver.resolve(idHdr_CRID_RDFXML.createId(crid));
					if (u != null)cinii_article = cinii_crid.importArticle(u, IOUtility.openPrintWriter(null));
				} catch (UTLFException | IOException e) {}
			}
			// Scopus is tried in a fixed order: details by Scopus EID, then search by PMID, then
			// search by DOI. Each later attempt runs only while no article has been found, and
			// they use the article's own pmid and doi, not the filled-in values below.
			EdbArticle scopus_article = null;

			if (scopus_article == null && textIsValid(scopusid)) {
				try {
					UTLF u = EdbInspector.utlfResolver.resolve(Scopus.createId_DetailsEID(scopusid));
					if (u != null)scopus_article = scopus.importArticleFromDetails(u, null);
				} catch (UTLFException | IOException e) {}
			}
			if (scopus_article == null && textIsValid(pmid)) {
				try {
					UTLF u = EdbInspector.utlfResolver.resolve(Scopus.createId_SearchByPMID(pmid));
					if (u != null)scopus_article = scopus.importArticleFromSearch(u, null);
				} catch (UTLFException | IOException e) {}
			}

			if (scopus_article == null && textIsValid(doi)) {
				try {
					UTLF u = EdbInspector.utlfResolver.resolve(Scopus.createId_SearchByDOI(doi));
					if (u != null)scopus_article = scopus.importArticleFromSearch(u, null);
				} catch (UTLFException | IOException e) {}
			}

			// Fill missing identifiers from the imported external records
			String X_doi = (textIsValid(doi) ? doi : pubmed_article != null ? pubmed_article.getDOI() : null);
			// DOI priority is the article's own, then PubMed, then Scopus, then CiNii. For
			// example, with no own DOI, a PubMed record lacking one and a Scopus record having
			// one, the Scopus DOI is stored.
			X_doi = (textIsValid(X_doi) ? X_doi : scopus_article != null ? scopus_article.getDOI() : null);
			X_doi = (textIsValid(X_doi) ? X_doi : cinii_article != null ? cinii_article.getDOI() : null);
			// PMID and Scopus id are filled only from the Scopus record, never from PubMed or
			// CiNii.
			String X_pmid = (textIsValid(pmid) ? pmid : scopus_article != null ? scopus_article.getPMID() : null);
			String X_scopusid = (textIsValid(scopusid) ? scopusid : scopus_article != null ? scopus_article.getScopus() : null);

			if (textIsValid(X_doi))cvs.add(ExtRDBTables.extrdb_c_doi.createValue(X_doi));
			if (textIsValid(X_pmid))cvs.add(ExtRDBTables.extrdb_c_pmid.createValue(X_pmid));
			// CRID and TUIR are written only when the article itself carries them.
			if (textIsValid(crid))cvs.add(ExtRDBTables.extrdb_c_crid.createValue(crid));
			if (textIsValid(X_scopusid))cvs.add(ExtRDBTables.extrdb_c_scopusid.createValue(X_scopusid));
			if (textIsValid(tuir))cvs.add(ExtRDBTables.extrdb_c_tuir.createValue(tuir));

			ExtRDBTables.extrdb_t_article.deleteAndInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvs);
		}

		// ARTICLE_AUTHOR
		{
			ArrayList<ArrayList<Value>> cvss = new ArrayList<>();
			// Columns shared by every author row are eid, year, fyear and date. The fiscal-year
			// rule is the same as in ARTICLE_MAIN.
			ArrayList<Value> cvs0 = new ArrayList<>();
			{
				int year = 0, fyear = 0;
				String date = null;

				EdbDate edbDate = article.getDate();
				if (edbDate != null) {
					year = fyear = edbDate.year();
					if (edbDate.month() > 0 && edbDate.month() <= 3 && fyear > 0)--fyear;
					date = edbDate.toUDate().getText();
				}
				cvs0.add(ExtRDBTables.extrdb_c_eid.createValue(eid));
				cvs0.add(ExtRDBTables.extrdb_c_year.createValue(year));
				cvs0.add(ExtRDBTables.extrdb_c_fyear.createValue(fyear));
				if (textIsValid(date))cvs0.add(ExtRDBTables.extrdb_c_date.createValue(date));
			}

			// nth is the 1-based position of the author entry. It advances for every entry, so two
			// rows from one linked author share the same nth.
			int nth = 0;
			for (EdbDatum au : article.authors()) {
				++nth;

				ArrayList<Value> cvs1 = new ArrayList<>(cvs0);
				cvs1.add(ExtRDBTables.extrdb_c_au_nth.createValue(nth));

				// A person is looked up only for an author entry with a valid EID. Any other entry
				// is treated as a plain name.
				EdbPerson person = au.eidIsValid() ? edb.getPerson(au) : null;

				// Unlinked author: exactly one row, with the caption name added only when it is
				// valid.
				if (person == null) {
					EdbCaption cap = au.getCaption(10);

					String s = cap.getMain();
					if (textIsValid(s))cvs1.add(ExtRDBTables.extrdb_c_au_name.createValue(s));
					cvss.add(cvs1);

				} else {
					// Linked author: one row per valid EID from getExpand, each named from that
					// EID's own person record. An author whose expansion has no valid EID adds no
					// row.
					for (EdbEID au_eid : person.getExpand()) {
						if (!au_eid.isValid())continue;
						ArrayList<Value> cvs2 = new ArrayList<>(cvs1);
						cvs2.add(ExtRDBTables.extrdb_c_au_eid.createValue(au_eid.toString()));

						EdbPerson p = edb.getPerson(au_eid);
						if (p != null) {
							EdbCaption cap = p.getCaption(10);
							String s = cap.getMain();
							if (textIsValid(s))cvs2.add(ExtRDBTables.extrdb_c_au_name.createValue(s));
						}

						cvss.add(cvs2);
					}
				}
			}

			ExtRDBTables.extrdb_t_article_author.deleteAndMultipleInsert(lastModified, new Where(ExtRDBTables.extrdb_c_eid.eq(eid)), cvss);
		}
	}

	/**
	 * Deletes by eid from the e-Rad, Scopus, ORCID and researchmap tables written by
	 * extdbUpdate_person, and also from extrdb_t_pin.
	 */
	void extdbDelete_person(UTLFId id, long lastModified) {
		String eid = EID.idHandler.getLocalId(id, 1);
		if (!textIsValid(eid))return;
		ExtRDBTables.extrdb_t_erad.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
		ExtRDBTables.extrdb_t_scopus.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
		ExtRDBTables.extrdb_t_orcid.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
		ExtRDBTables.extrdb_t_rmap.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
		ExtRDBTables.extrdb_t_pin.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
	}

	/**
	 * Deletes by eid from the same three tables that extdbUpdate_article rebuilds.
	 */
	void extdbDelete_article(UTLFId id, long lastModified) {
		String eid = EID.idHandler.getLocalId(id, 1);
		if (!textIsValid(eid))return;
		ExtRDBTables.extrdb_t_article_xml.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
		ExtRDBTables.extrdb_t_article.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
		ExtRDBTables.extrdb_t_article_author.delete(new Where(ExtRDBTables.extrdb_c_eid.eq(eid)));
	}


	/**
	 * Retrieves the Scopus author profile for id. If the profile names an ORCID not in s_orcid,
	 * that ORCID record is retrieved too. If the profile reports a different author id, that id is
	 * followed recursively while recurse is above 0, so processPersons' value of 5 allows at most
	 * five further hops. Article retrieval is finally offered for the starting id.
	 */
	private void retrieveAuthorProfileAndArticle(ExtDBRetriever.RetrCtxt rctxt, UTLFId id, Set<UTLFId> s_ids,
			int recurse, Set<? extends UTLFId> s_orcid,
			LogWriter plog, LogWriter elog
	) {
		IdHandler authorIdHdr = Author.idHandler;
		final String src = authorIdHdr.getLocalId(id, 1);

		{
			AuthorProfile profile = null;

			// Retriever output goes to fresh LogWriters that are flushed into plog and elog
			// afterwards, and the same pattern repeats below.
			LogWriter plog0 = new LogWriter();
			LogWriter elog0 = new LogWriter();
			profile = EdbInspector.scopusr.authorProfileRetriever.retrieve(rctxt,
					src, EdbInspector.retrieveMode, plog0, elog0);
			plog0.flush(plog);
			elog0.flush(elog);

			if (profile != null && profile.isAvailable()) {
				// ORCID
				{
					final UTLFId orcid = profile.getORCID();
					if (orcid != null && !s_orcid.contains(orcid)) {
						elog.println("ScopusAuthorId : orcid NEW : "+src+" -> "+ID.idHandler.getLocalId(orcid, 1)+" ("+profile.getFullName()+")");
						LogWriter plog01 = new LogWriter();
						LogWriter elog01 = new LogWriter();
						EdbInspector.orcidr.retrieve(rctxt, orcid, true, EdbInspector.retrieveMode, plog01, elog01);
						plog01.flush(plog);
						elog01.flush(elog);
					}
				}

				UTLFId dstId = profile.getAuthorId();
				String dst = authorIdHdr.getLocalId(dstId, 1);
				if (!id.equals(dstId)) {
					// Moving to an id the person already lists returns at once. Article retrieval
					// is then not offered for src, since that id is handled by its own call.
					if (s_ids.contains(profile.getAuthorId()))return;
					elog.println("ScopusAuthorId : moved NEW : "+src+" -> "+dst+" ("+profile.getFullName()+")");

					if (recurse > 0) {
						retrieveAuthorProfileAndArticle(rctxt,
								dstId, s_ids, recurse - 1, s_orcid, plog, elog);
					}
				}
			}
		}
		// Reached when no profile was available, when the id did not move, or after the recursive
		// call. It is not reached when the profile moved to an already known id.
		EdbInspector.scopusr.offerRetrieveAuthorArticle(rctxt, src);
	}

	/**
	 * Makes two passes over the person catalogue. The first queues an update task and a Scopus
	 * profile retrieval for each Scopus id the person lists. The second adds the Scopus ids found
	 * in the person's ORCID records and runs retrieveAuthorProfileAndArticle on the combined set.
	 */
	void processPersons(ExtDBRetriever.RetrCtxt rctxt, LogWriter plog, LogWriter elog) {
		final IdHandler authorIdHdr = Author.idHandler;

		EdbCatalogue ca = edb.egLook("person");
		ca.prefetchObjects(edb);
		String XN_ScopusAuthorID = "person.scopus";

		final List<EdbEID> list = ca.eidList();
		{
			for (EdbEID eid : list) {
				EdbPerson person = edb.getPerson(eid);
				if (person == null)continue;
				// The modification time is multiplied by 1000 before it is passed on as the task's
				// lastModified.
				RDB.addTask(this::extdbUpdate_person, eid.createLogisticsId(), person.getMTime()*1000L, true);
				for (UTLFId auid : person.getScopusIds()) {
					EdbInspector.scopusr.authorProfileRetriever.addToQueue(rctxt, authorIdHdr.getLocalId(auid, 1), 100000000, false);
				}
			}
		}

		{
			for (EdbEID eid : list) {
				EdbPerson person = edb.getPerson(eid);
				if (person == null)continue;

				// s_authorIds holds only the person's own Scopus ids and is passed as the known
				// set, while s_authorIds2 also holds ids taken from ORCID. An ORCID-derived id is
				// therefore processed, but a move onto one of the person's own ids stops the
				// recursion.
				Set<UTLFId> s_authorIds = new HashSet<>();

				for (UTLFId auid : person.getScopusIds()) {
					s_authorIds.add(auid);
				}

				Set<UTLFId> s_authorIds2 = new HashSet<>(s_authorIds);

				for (UTLFId orcid : person.getORCID()) {
					LogWriter plog0 = new LogWriter();
					LogWriter elog0 = new LogWriter();
					Person orcidPerson = EdbInspector.orcidr.retrieve(rctxt, orcid, true, EdbInspector.retrieveMode, plog0, elog0);
					plog0.flush(plog);
					elog0.flush(elog);
					if (orcidPerson == null)continue;
					for (UTLFId id : orcidPerson.getScopusAuthorIds()) {
						s_authorIds2.add(id);
						EdbInspector.scopusr.authorProfileRetriever.addToQueue(rctxt.dig(), authorIdHdr.getLocalId(id, 1), 100000000, false);
					}
				}

				for (UTLFId id : s_authorIds2) {
					retrieveAuthorProfileAndArticle(rctxt, id, s_authorIds, 5, person.getORCID(), plog, elog);
				}
			}
		}
	}

	/**
	 * Walks the txn catalogue in reverse eidList order, skipping missing or unavailable articles.
	 * Each article passes through PubMed, CiNii and the Scopus ISSN queue, and then Scopus article
	 * retrieval. A Scopus result with a PMID goes through PubMed again and is queued for its ISSN.
	 * An update task is then queued for the EID.
	 */
	void processArticles(ExtDBRetriever.RetrCtxt rctxt, String txn, LogWriter plog, LogWriter elog) {
		EdbCatalogue ca = edb.egLook(txn);
		ca.prefetchObjects(edb);
		edb.setTextOperationVerbose(false);

		List<EdbEID> list = ca.eidList();
		// Collections.reverse reorders the list returned by eidList in place.
		Collections.reverse(list);
		for (EdbEID eid : list) {
			// The counter advances before the availability check, so skipped EIDs are counted too.
			EdbInspector.number.incrementAndGet();
			EdbArticle article = edb.getArticle(eid);
			if (article == null || !article.getAvailable())continue;

			// The retrievers below receive the duplicate() result, not the object returned by
			// getArticle.
			article = (EdbArticle) article.duplicate();

			{
				LogWriter plog0 = new LogWriter();
				LogWriter elog0 = new LogWriter();
				EdbInspector.pubmedr.retrieveArticle(rctxt, article, plog0, elog0);
				plog0.flush(plog);
				elog0.flush(elog);
			}

			{
				LogWriter plog0 = new LogWriter();
				LogWriter elog0 = new LogWriter();
				EdbInspector.ciniir.retrieveArticle(rctxt, article, plog0, elog0);
				plog0.flush(plog);
				elog0.flush(elog);
			}

			EdbInspector.scopusr.issnRetriever.addToQueue(rctxt, article);

			EdbArticle narticle = null;
			{
				LogWriter plog0 = new LogWriter();
				LogWriter elog0 = new LogWriter();
				narticle = EdbInspector.scopusr.articleRetriever.retrieveArticle(rctxt, article, plog0, elog0);
				plog0.flush(plog);
				elog0.flush(elog);
			}

			if (narticle != null) {
				if (narticle.getPMID() != null) {
					LogWriter plog0 = new LogWriter();
					LogWriter elog0 = new LogWriter();
					EdbInspector.pubmedr.retrieveArticle(rctxt, narticle, plog0, elog0);
					plog0.flush(plog);
					elog0.flush(elog);
				}
				EdbInspector.scopusr.issnRetriever.addToQueue(rctxt, narticle);
			}

			// The task's lastModified comes from the duplicated article's modification time
			// multiplied by 1000. The update itself reloads the article by EID.
			RDB.addTask(this::extdbUpdate_article, eid.createLogisticsId(), article.getMTime()*1000L, true);
		}

	}



}
