/*
 * Contract for external article sources: fetch an EDB article's counterpart and expose EID sets
 * flagged for DOI or ISSN mismatches.
 */
import java.util.Set;

import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;

public interface ExtDBArticleRetriever {
	EdbArticle retrieveArticle(ExtDBRetriever.RetrCtxt rctxt, final EdbArticle article, final LogWriter plog, final LogWriter elog);
	String getName();
	Set<EdbEID> getCheckedSet_ISSN();
	Set<EdbEID> getCheckedSet_DOI();
}
