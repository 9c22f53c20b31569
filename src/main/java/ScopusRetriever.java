/*
 * Fetches bibliographic records from the Scopus site and the Elsevier REST API, keeps each
 * response on disk as raw XML or JSON beside a UTLF file, and registers the parsed objects in the
 * repository and relational tables. The outer class builds the cache directories, request headers,
 * API key, proxy and one nested retriever per record kind. Each retriever follows the same path:
 * read the cache, refresh it through retrieveRawData when allowed and stale, parse it, then call
 * registToRepository or checkAndDeleteOnRepository. Work fans out through queues. A found article
 * queues its metrics, abstract, ISSN and affiliation lookups, an abstract queues author profiles,
 * and a profile can start an author article search that queues more articles, with RetrCtxt depth
 * bounding the spread. Background threads drain the queues as EdbInspector.stage allows and end in
 * EPILOGUE once their queues are empty, while the CSV loaders at the end seed the queues with
 * author and article ids.
 */
import com.elsevier.scopus.Article;
import com.elsevier.scopus.ArticleAbstract;
import com.elsevier.scopus.Serial;
import com.elsevier.scopus.SerialCiteScore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.issn.ID;
import jp.ac.tokushima_u.db.logistics.jnu.JNU;
import jp.ac.tokushima_u.db.logistics.scopus.Affiliation;
import jp.ac.tokushima_u.db.logistics.scopus.ArticleMetrics;
import jp.ac.tokushima_u.db.logistics.scopus.Author;
import jp.ac.tokushima_u.db.logistics.scopus.AuthorArticle;
import jp.ac.tokushima_u.db.logistics.scopus.AuthorProfile;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.logistics.scopus.Source;
import jp.ac.tokushima_u.db.logistics.scopus.Subject;
import jp.ac.tokushima_u.db.logistics.scopus.eid;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.cache.DTDCache;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDate;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.extdb.Scopus;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbMagazine;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * ScopusRetriever holds the state every nested retriever reads through ScopusRetriever.this: cache
 * directories, the three header maps, the API key, the login flag and the current proxy. Its
 * constructor builds every object retriever and worker pool, and several of those start their own
 * background threads while the constructor is still running.
 */
@SuppressWarnings("unused")
public class ScopusRetriever extends ExtDBRetriever {

    /**
     * Templates for the Scopus web pages; each $name$ token is filled with String.replace. The
     * advanced search template also needs $length$, which makeAdvancedSearchURL computes from the
     * unencoded query.
     */
    static final String
            LOGIN = "https://www.scopus.com/",
            API_LOGIN = "https://api.elsevier.com/content/search",
            DETAILs = "https://www.scopus.com/record/display.url?eid=$eid$&origin=inward",
            Advanced_SEARCH =
            "https://www.scopus.com/results/results.url?sort=plf-f" +
                    "&src=s&sot=a&sdt=a&sl=$length$&s=$kind$%28$text$%29";

    /**
     * Chunk size used only when draining the login page response in login.
     */
    private static final int BUFSIZ = 8 * 1024;
    /**
     * Media types passed to saveAsUTLF as the mtype of each cached response: XML for every API
     * call, JSON for the metrics download.
     */
    private static final String MimeType_HTML = "text/html",
            MimeType_JSON = "application/json",
            MimeType_XML = "application/xml";

    /**
     * Elsevier API templates. Every identifier is URL-encoded before it replaces its token;
     * API_SEARCH_multi adds the paging tokens that AuthorArticleRetriever fills with a start
     * offset, a page size and a sort key.
     */
    static final String
            API_SEARCH = "https://api.elsevier.com/content/search/scopus?query=$kind$($text$)&view=COMPLETE",
            API_DETAILs = "https://api.elsevier.com/content/search/scopus?query=eid($eid$)&view=COMPLETE",
            API_SEARCH_multi = "https://api.elsevier.com/content/search/scopus" +
                    "?query=$kind$($text$)&view=COMPLETE&start=$start$&count=$count$&sort=$sort$",
            API_ArticleAbstract = "https://api.elsevier.com/content/abstract/eid/$eid$?view=FULL",
            API_AuthorProfile = "https://api.elsevier.com/content/author/author_id/$authorId$",
            API_Affiliation = "https://api.elsevier.com/content/affiliation/affiliation_id/$afid$?view=STANDARD",
            API_SERIAL = "https://api.elsevier.com/content/serial/title?issn=$issn$&view=ENHANCED&date=1970-2100",
            API_CITESCORE = "https://api.elsevier.com/content/serial/title/issn/$issn$?view=citescore&date=1970-2100";

    private static final String
            NAME = "Scopus";

    @Override
    String getName() {
        return NAME;
    }

    /**
     * Year thresholds for the CSV author loaders. Authors whose most recent publication is older
     * than AffAuthInfo_TH_RecentYear2 are dropped, and loadAffiliationAuthors walks the years from
     * RecentYear1 down to RecentYear2.
     */
    static final int
            AffAuthInfo_TH_RecentYear1 = 2025,
            AffAuthInfo_TH_RecentYear2 = 2016,
            CoverYears = 10;

    /**
     * Depth layout of a RetrCtxt. With these values SCOPUS_JNU_DEPTH is 10 and SCOPUS_DEPTH is 10
     * + 2 + 5 = 17. RetParamX.getRetParam maps depth 0 to the mine tier, 1–10 to jnu, 11–12 to
     * other and 13 or more to extra. The queueing methods return early when
     * rctxt.reachTo(SCOPUS_DEPTH + 1) holds.
     */
    static final int
            SCOPUS_JNU_denom = 1,
            SCOPUS_JNU_DEPTH = 0 + CoverYears,
            SCOPUS_Japan_denom = 5,
            SCOPUS_Japan_DEPTH = 2,
            SCOPUS_Extra_denom = 2,

            SCOPUS_DEPTH = SCOPUS_JNU_DEPTH + SCOPUS_Japan_DEPTH + 5;

    /**
     * Cutoff compared as a string in AuthorProfileRetriever.addToQueue(RetrCtxt, ArticleAbstract).
     * Abstracts that are undated or dated before it queue no authors.
     */
    static final String DEPTH1_LIMIT_DATE = "2016-01-01";
    /**
     * The same cutoff in UDate and EdbDate form; the EdbDate form is what
     * addArticleAdditionalToQueue compares article dates against for contexts deeper than 0.
     */
    static final UDate Depth1Limit_UDate = new UDate(DEPTH1_LIMIT_DATE);
    static final EdbDate Depth1Limit_EdbDate = new EdbDate(Depth1Limit_UDate);

    /**
     * How many ids each background loop takes from its TriedIds queue per pass, before it checks
     * the incoming task queue and the stage again.
     */
    static int Tries_AtOnce = 4;
    /**
     * Fair single-permit semaphores that serialize downloads. The API one is passed to
     * retrieveToFile by retrieveRawData and is also held while retrieveRawData2 clears cookies;
     * the web one guards both downloads in retrieveRawData2.
     */
    static Semaphore
            sem_retrieve_ScopusAPI = new Semaphore(1, true),
            sem_retrieve_ScopusWeb = new Semaphore(1, true);

    /**
     * Metrics are not downloaded for articles dated before this. MetricsRetriever.retrieve logs
     * them as ignored and counts them as found.
     */
    final static EdbDate IgnoreArticleMetrics_DateBefore = new EdbDate(19951215);

    /**
     * Parser and URL source for Scopus records, shared by all inner retrievers.
     */
    Scopus scopus;

    boolean debug = false;

    boolean enableWeb = false;

    /**
     * Default idle interval handed to most AccParam tiers, and the access cap for article lookups.
     * ARTICLE_MAX_COUNT also sizes the outer class's own AccessLimiter through rp_Article.
     */
    static double
            ACC_INTERVAL = 1.10;
    static int
            ARTICLE_MAX_COUNT = 19900;

    /**
     * Pairs an access cap, which becomes an AccessLimiter size, with the idle interval and the
     * three further values that AccParam carries into idling and needToRefresh.
     */
    static class RetParam {
        int maxAccessCount;
        AccParam accParam;

        RetParam(int maxc, double idle, long fresh, long tooOld, long retryNF) {
            maxAccessCount = maxc;
            accParam = new AccParam(idle, fresh, tooOld, retryNF);
        }
    }

    /**
     * Four RetParam tiers chosen by crawl depth. A null tier leaves the tier chosen for shallower
     * depths in force.
     */
    static class RetParamX {
        RetParam rp_mine, rp_jnu, rp_other, rp_extra;

        RetParamX(RetParam mine, RetParam jnu, RetParam other, RetParam extra) {
            rp_mine = mine;
            rp_jnu = jnu;
            rp_other = other;
            rp_extra = extra;
        }

        /**
         * The overrides run in order, so the deepest matching non-null tier wins. With
         * SCOPUS_JNU_DEPTH 10 and SCOPUS_Japan_DEPTH 2: depth 0 gives rp_mine, depth 5 gives
         * rp_jnu, depth 12 gives rp_other and depth 13 gives rp_extra. For rpx_ArticleAbstract,
         * whose jnu tier is null, depth 5 falls back to rp_mine; rpx_Affiliation and rpx_ISSN
         * return rp_mine at every depth.
         */
        RetParam getRetParam(int depth) {
            RetParam rp = rp_mine;
            if (depth > 0 && rp_jnu != null)
                rp = rp_jnu;
            if (depth > SCOPUS_JNU_DEPTH && rp_other != null)
                rp = rp_other;
            if (depth > SCOPUS_JNU_DEPTH + SCOPUS_Japan_DEPTH && rp_extra != null)
                rp = rp_extra;
            return rp;
        }
    }

    /**
     * Single tier for direct article lookups. ArticleRetriever and the outer class both build
     * their limiters from its cap.
     */
    private static RetParam
            rp_Article = new RetParam(ARTICLE_MAX_COUNT, 1.0, 30, 90, 20);
    /**
     * Profile, author-article and abstract tiers. Along each list the cap and idle interval stay
     * the same, the second and third age values grow with depth, and the last value is the same in
     * every tier of a list.
     */
    private static RetParamX
            rpx_AuthorProfile = new RetParamX(
            new RetParam(4975, ACC_INTERVAL, 14, 21, 14),
            new RetParam(4975, ACC_INTERVAL, 155, 365, 14),
            new RetParam(4975, ACC_INTERVAL, 270, 2 * 365, 14),
            new RetParam(4975, ACC_INTERVAL, 360, 2 * 365, 14)
    ),
            rpx_AuthorArticle = new RetParamX(
                    new RetParam(ARTICLE_MAX_COUNT, ACC_INTERVAL, 7, 21, 7),
                    new RetParam(ARTICLE_MAX_COUNT, ACC_INTERVAL, 90, 240, 7),
                    new RetParam(ARTICLE_MAX_COUNT, ACC_INTERVAL, 240, 2 * 365, 7),
                    new RetParam(ARTICLE_MAX_COUNT, ACC_INTERVAL, 360, 2 * 365, 7)
            ),
            rpx_ArticleAbstract = new RetParamX(
                    new RetParam(9950, ACC_INTERVAL, 240, 420, 14),
                    null, // use default
                    new RetParam(9950, ACC_INTERVAL, 270, 2 * 365, 14),
                    new RetParam(9950, ACC_INTERVAL, 300, 2 * 365, 14)
            );

    /**
     * Access cap and idle interval for every metrics tier. Each metrics lookup can make two web
     * requests in retrieveRawData2.
     */
    static int METRICS_MAX_COUNT = 6900;

    static double METRICS_ACC_INTERVAL = 4.2;
    private static RetParamX rpx_Metrics = new RetParamX(
            new RetParam(METRICS_MAX_COUNT, METRICS_ACC_INTERVAL, 30, 120, 20),
            new RetParam(METRICS_MAX_COUNT, METRICS_ACC_INTERVAL, 120, 365, 21),
            new RetParam(METRICS_MAX_COUNT, METRICS_ACC_INTERVAL, 240, 2 * 365, 21),
            new RetParam(METRICS_MAX_COUNT, METRICS_ACC_INTERVAL, 300, 2 * 365, 21)
    );

    /**
     * Affiliation lookups use one tier at every depth, because getRetParam keeps rp_mine when the
     * other tiers are null.
     */
    private static RetParamX
            rpx_Affiliation = new RetParamX(
            new RetParam(4975, ACC_INTERVAL, 180, 360, 14),
            null, // use default
            null, // use default
            null  // use default
    );

    /**
     * ISSN tier, shared by SerialRetriever and SerialCiteScoreRetriever. The citescore retriever
     * also takes over the serial retriever's AccessLimiter, so both draw on one budget.
     */
    private static RetParamX
            rpx_ISSN = new RetParamX(
            new RetParam(16384, 2.0, 30, 90, 35),
            null, // use default
            null, // use default
            null  // use default
    );

    /**
     * retrieveRawData2 counts accesses in loggedAccess and logs in again when that count plus a
     * jitter reaches RELOGIN_CYCLE (64). The jitter (int)(16 × (r − 0.2)) for r in [0, 1)
     * truncates to −3…12, so a single check fires once loggedAccess is somewhere between 52 and
     * 67.
     */
    private static int RELOGIN_CYCLE = 0x40;
    private int loggedAccess = 0;
    /**
     * Valid keys read from the configuration record; the constructor copies one of them into
     * APIKey for the current day.
     */
    private List<String> l_APIKeys = new ArrayList<>();

    /**
     * Prints each retriever's counters against its depth-0 AccParam. The citescore figures use the
     * ISSN tier, the same tier the serial retriever uses.
     */
    void printStatistics(LogWriter os) {
        articleRetriever.printStatistics(rp_Article.accParam, os);
        authorProfileRetriever.printStatistics(rpx_AuthorProfile.getRetParam(0).accParam, os);
        affiliationRetriever.printStatistics(rpx_Affiliation.getRetParam(0).accParam, os);
        articleAbstractRetriever.printStatistics(rpx_ArticleAbstract.getRetParam(0).accParam, os);
        metricsRetriever.printStatistics(rpx_Metrics.getRetParam(0).accParam, os);
        serialRetriever.printStatistics(rpx_ISSN.getRetParam(0).accParam, os);
        citescoreRetriever.printStatistics(rpx_ISSN.getRetParam(0).accParam, os);
    }

    /**
     * Sent as X-ELS-APIKey. It stays empty when there is no configuration record or no valid key.
     */
    private String APIKey = "";
    /**
     * Set by login and relogin and cleared by logout. retrieveRawData2 logs in again whenever it
     * is false.
     */
    private boolean logined = false;
    /**
     * Cache roots under the directory given to the constructor, which creates each of them. The
     * serial and citescore directories are created by their own retrievers.
     */
    File cacheDir, doiCacheDir0, pmidCacheDir0,
            scopusidCacheDir0, articleAbstractCacheDir0, scopusMetricsCacheDir0,
            authorArticleCacheDir, authorProfileCacheDir, affiliationCacheDir;

    /**
     * Repository registrar used by every register step: registToRepository on success,
     * checkAndDeleteOnRepository on failure.
     */
    URegister uregister;

    /**
     * Resets the session without contacting the login page. Cookies are cleared, the flag is set
     * again and configProxy selects the next proxy address, so downloads after a relogin use a
     * different proxy when more than one address resolved.
     */
    private void relogin(LogWriter plog, LogWriter elog) {
        logout(plog, elog);

        logined = true;
        configProxy();
    }

    /**
     * Installs a process-wide cookie manager that accepts every cookie and turns on redirect
     * following for all HttpURLConnections. It then reads the login page to the end so that the
     * page's cookies are stored. logined becomes true only if the read finishes without an
     * IOException; an IOException is logged.
     */
    private void login(LogWriter plog, LogWriter elog) {
        cookieHandler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieHandler);

        logined = false;

        HttpURLConnection.setFollowRedirects(true);

        try {
            URL url = new URL(LOGIN);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TO_CONNECT);
            conn.setReadTimeout(TO_READ);
            try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
                int len;
                // The body is discarded; the loop stops at end of stream, where read returns -1.
                do {
                    byte[] buf = new byte[BUFSIZ];
                    len = in.read(buf, 0, buf.length);
                } while (len > 0);
            }
            logined = true;
        } catch (IOException ex) {
            elog.println(ex);
        }
    }

    private void logout(LogWriter plog, LogWriter elog) {
        // Uses the cookieHandler that login installed. A missing store is only logged, and logined
        // is cleared either way.
        CookieStore cookieStore = cookieHandler.getCookieStore();
        if (cookieStore != null)
            cookieStore.removeAll();
        else
            elog.println("logout: CookieStore is not valid.");

        logined = false;
    }

    /**
     * $length$ is the length of kind(text) before encoding: kind DOI with a 6-character text gives
     * 3 + 1 + 6 + 1 = 11. Returns null, after tracing, if the result is not a valid URL.
     */
    private URL makeAdvancedSearchURL(String kind, String text) {
        URL url = null;
        try {
            int len = kind.length() + 1 + text.length() + 1;
            String u = Advanced_SEARCH.replace("$length$", "" + len)
                    .replace("$kind$", kind)
                    .replace("$text$", TextUtility.textURLEncode(text));
            url = new URL(u);
        } catch (MalformedURLException ex) {
            edb.trace(ex);
        }
        return url;
    }

    /**
     * Only the text is URL-encoded; kind goes in as is. Callers wrap DOIs in double quotes and
     * pass PMIDs bare, so kind PMID with text 12345 yields the query PMID(12345) in the COMPLETE
     * view. Returns null on a malformed URL, which retrieveRawData treats as nothing to download.
     */
    private URL makeAPISearchURL(String kind, String text) {
        URL url = null;
        try {
            String u = API_SEARCH.replace("$kind$", kind)
                    .replace("$text$", TextUtility.textURLEncode(text));
            url = new URL(u);
        } catch (MalformedURLException ex) {
            edb.trace(ex);
        }
        return url;
    }

    /**
     * Header sets: html_properties for the record page, json_properties for the metrics JSON,
     * api_properties for every API call. The constructor replaces these initial maps, and the
     * metrics path rewrites the Referer in json_properties before each request.
     */
    Map<String, String>
            html_properties = new HashMap<String, String>(),
            json_properties = new HashMap<String, String>(),
            api_properties = new HashMap<String, String>();

    /**
     * One retriever per record kind, all created in the constructor. The inner classes reach each
     * other through these fields: an abstract result goes to authorProfileRetriever, and a profile
     * goes to offerRetrieveAuthorArticle.
     */
    ArticleRetriever articleRetriever;
    ArticleAbstractRetriever articleAbstractRetriever;
    AuthorProfileRetriever authorProfileRetriever;
    AffiliationRetriever affiliationRetriever;
    MetricsRetriever metricsRetriever;
    SerialRetriever serialRetriever;
    SerialCiteScoreRetriever citescoreRetriever;
    ISSNRetriever issnRetriever;
    ScopusSource sourcer;
    ScopusSubject subjectr;
    /**
     * Pools for per-author article searches and for passing each found reference on to
     * addArticleAdditionalToQueue.
     */
    TaskWorkers
            authorArticleRetrieverWorkers,
            authorArticleToAdditionalWorkers;

    /**
     * Proxy endpoint for web downloads; every address the host name resolves to is used in turn.
     */
    final static String
            proxy_hostname = "wwwproxy.campus.example";
    final static int proxy_port = 3128;
    /**
     * Resolved once and kept for the life of the process; proxy_idx is the shared round-robin
     * position.
     */
    static InetAddress[] inetaddrs = null;
    static int proxy_idx = 0;

    /**
     * Proxy passed to both downloads in retrieveRawData2; it is null after a failed configProxy.
     */
    Proxy proxyForScopusWWW = null;

    // Cycles through the resolved proxy addresses on each call.
    void configProxy() {
        // Cleared first, so a failed lookup leaves no proxy from an earlier call.
        proxyForScopusWWW = null;
        try {
            if (inetaddrs == null)
                inetaddrs = InetAddress.getAllByName(proxy_hostname);
            if (inetaddrs != null && inetaddrs.length >= 1) {
                // With three addresses, calls 1, 2, 3 and 4 pick indexes 0, 1, 2 and 0.
                InetAddress inetaddr = inetaddrs[(proxy_idx++) % inetaddrs.length];
                InetSocketAddress socketaddr = new InetSocketAddress(inetaddr, proxy_port);
                proxyForScopusWWW = new Proxy(Proxy.Type.HTTP, socketaddr);
                System.err.print("(Proxy: " + socketaddr.toString() + ")");
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        // Reached only when resolution threw or returned no address.
        System.err.println("ScopusRetriever.configProxy: FAILED.");
    }

    EDB edb;

    /**
     * Builds everything in dependency order. Cache directories, the parser, the proxy, the header
     * maps and the API key come first, because retriever constructors and the threads they start
     * use them. serialRetriever must exist before citescoreRetriever, whose constructor borrows
     * its limiter.
     */
    ScopusRetriever(EDB ec, File dir, URegister reg) {
        // The outer limiter uses rp_Article's cap; each inner retriever gets its own limiter.
        super(ec, new AccessLimiter(rp_Article.maxAccessCount));
        edb = ec;

        cacheDir = dir;
        uregister = reg;

        // mkdir results are ignored, and an existing directory is reused as is.
        doiCacheDir0 = new File(cacheDir, "DOI");
        doiCacheDir0.mkdir();
        pmidCacheDir0 = new File(cacheDir, "PMID");
        pmidCacheDir0.mkdir();
        scopusidCacheDir0 = new File(cacheDir, "eid");
        scopusidCacheDir0.mkdir();
        articleAbstractCacheDir0 = new File(cacheDir, "abstract");
        articleAbstractCacheDir0.mkdir();
        scopusMetricsCacheDir0 = new File(cacheDir, "metrics");
        scopusMetricsCacheDir0.mkdir();
        authorArticleCacheDir = new File(cacheDir, "author-article");
        authorArticleCacheDir.mkdir();
        authorProfileCacheDir = new File(cacheDir, "author-profile");
        authorProfileCacheDir.mkdir();
        affiliationCacheDir = new File(cacheDir, "affiliation");
        affiliationCacheDir.mkdir();

        scopus = new Scopus(edb);

        // Selects the first proxy address before any download can run.
        configProxy();

        System.err.println();

        // Headers for the record page request: a fixed desktop browser User-Agent, with the Scopus
        // site as Referer and Origin.
        html_properties = new HashMap<String, String>();
        html_properties.put("Referer", "https://www.scopus.com/");
        html_properties.put("Origin", "https://www.scopus.com");
        html_properties.put("Accept-Language", "en-us");
        html_properties.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        html_properties.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4.1 Safari/605.1.15");

        // Same as html_properties but accepting JSON; retrieveMetricsByScopusID replaces its
        // Referer for each article.
        json_properties = new HashMap<String, String>();
        json_properties.put("Referer", "https://www.scopus.com/");
        json_properties.put("Origin", "https://www.scopus.com");
        json_properties.put("Accept-Language", "en-us");
        json_properties.put("Accept", "application/json");
        json_properties.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4.1 Safari/605.1.15");

        // Reads the configuration record from the repository. With no record, APIKey stays empty
        // and nothing is printed.
        UTLF u = edb.egRepGet(new jp.ac.tokushima_u.db.logistics.Scopus().ID_Configuration);
        if (u != null) {
            List<UString> list = u.getNodeObjectList(UString.class, new UPath("APIKey"));
            for (UString us : list) {
                String key = us.getText();
                if (TextUtility.textIsValid(key))
                    l_APIKeys.add(key);
            }
            // one key per day, rotating through the configured keys
            if (l_APIKeys.size() > 0) {
                // The day number is the current epoch milliseconds divided by
                // EdbInspector.DAY_Milliseconds. With three keys and day number 20000, 20000 % 3 =
                // 2 selects the third key.
                long idx = ChronoUtility.nowAsEpochMillisecond() / EdbInspector.DAY_Milliseconds;
                APIKey = l_APIKeys.get((int) (idx % l_APIKeys.size()));
            }
            // Prints only a mask, so the key itself never reaches the log.
            System.err.println("Scopus APIKey: " + (TextUtility.textIsValid(APIKey) ? "****" : ""));
        }

        // Headers for every API call: the key, the XOCS resource version and an XML Accept header
        // that matches MimeType_XML.
        api_properties = new HashMap<String, String>();
        api_properties.put("X-ELS-APIKey", APIKey);
        api_properties.put("X-ELS-ResourceVersion", "XOCS");
        api_properties.put("Accept", MimeType_XML);

        // The abstract, profile, affiliation, metrics and ISSN retrievers start their threads in
        // their constructors, so those threads are already running before the rest of this
        // constructor finishes.
        articleRetriever = new ArticleRetriever(ec);
        articleAbstractRetriever = new ArticleAbstractRetriever(ec, articleAbstractCacheDir0);
        authorProfileRetriever = new AuthorProfileRetriever(ec, authorProfileCacheDir);
        affiliationRetriever = new AffiliationRetriever(ec, affiliationCacheDir);
        metricsRetriever = new MetricsRetriever(ec, scopusMetricsCacheDir0);
        // Created before citescoreRetriever, whose constructor reads
        // serialRetriever.getAccessLimiter().
        serialRetriever = new SerialRetriever(ec, new File(cacheDir, "issn"));
        citescoreRetriever = new SerialCiteScoreRetriever(ec, new File(cacheDir, "citescore"));
        issnRetriever = new ISSNRetriever();
        sourcer = new ScopusSource();
        subjectr = new ScopusSubject();

        // Four daemon workers run the AuthorArticleRetriever jobs from offerRetrieveAuthorArticle;
        // up to 16384 tasks can wait.
        authorArticleRetrieverWorkers = new TaskWorkers(4);
        authorArticleRetrieverWorkers.setWorkerKeepAlive(true);
        authorArticleRetrieverWorkers.setWorkerAsDaemon(true);
        authorArticleRetrieverWorkers.setTaskQueueSize(16384);

        // Nine low-priority daemon workers take each reference in an author's article summary and
        // pass it to addArticleAdditionalToQueue.
        authorArticleToAdditionalWorkers = new TaskWorkers(3 * 3);
        authorArticleToAdditionalWorkers.setWorkerKeepAlive(true);
        authorArticleToAdditionalWorkers.setWorkerAsDaemon(true);
        authorArticleToAdditionalWorkers.setWorkerPriority(Thread.MIN_PRIORITY);
        authorArticleToAdditionalWorkers.setTaskQueueSize(16384 * 4);
    }

    /**
     * Base for all Scopus object retrievers. Each gets its own AccessLimiter sized from its
     * depth-0 tier, and all share retrieveRawData and the hash-bucketed cache layout.
     */
    abstract class ScopusObjectRetriever extends ExtDBRetriever {

        ScopusObjectRetriever(EDB ec, RetParam rp) {
            super(ec, new AccessLimiter(rp.maxAccessCount));
        }

        ScopusObjectRetriever(EDB ec, RetParamX rpx) {
            this(ec, rpx.getRetParam(0));
        }

        /**
         * Synchronized on the retriever, so each retriever instance runs one download at a time;
         * across instances, the API semaphore passed to retrieveToFile serializes them. The method
         * idles as the AccParam directs, downloads to cache, then stores a UTLF at ucache from the
         * downloaded bytes and returns it. It returns null when url is null or the download fails,
         * and leaves any earlier ucache in place.
         */
        protected synchronized UTLF retrieveRawData(String id, boolean notfound, File cache, URL url, Map<String, String> properties,
                                                    File ucache, UTLFId utlfId, String mtype, RetParam rp, LogWriter plog, LogWriter elog) throws UTLFException, IOException {
            plog.print("RETR");
            idling(rp.accParam, plog, elog);
            plog.print("... ");

            if (url != null)
                if (retrieveToFile(cache, url, properties, sem_retrieve_ScopusAPI, plog, elog)) {
                    // When the response carried a rate limit, the limiter's maximum is reset to
                    // the remaining quota times AccessLimiter.REDUCTION_RATIO, truncated to an
                    // int.
                    if (accessLimiter.rateLimit.isValid()) {
                        accessLimiter.rateLimit.print(plog);
                        accessLimiter.renewMax((int) (accessLimiter.rateLimit.remaining * AccessLimiter.REDUCTION_RATIO));
                    }
                    plog.print(" ");
                    return saveAsUTLF(ucache, utlfId, id, IOUtility.fileToBuffer(cache), mtype, plog, elog);
                }

            return null;
        }

        // Sub directory named by the last plen hex digits of the id's hash code.
        protected File createHashCacheSubDir(File parent, String id, int plen) {
            // An id that fails textIsValid gets the parent directory itself, with no bucket.
            if (!TextUtility.textIsValid(id))
                return parent;

            // Padding with eight zeros on the left guarantees enough digits: hashCode 0x1A2B gives
            // 000000001A2B, and plen 3 keeps A2B. With plen 3 each cache root has at most 4096
            // buckets, and plen 0 returns the parent unchanged.
            String sub = "00000000" + Integer.toHexString(id.hashCode()).toUpperCase();
            File dir = parent;
            if (plen > 0) {
                if (sub.length() >= plen)
                    sub = sub.substring(sub.length() - plen);
                dir = new File(parent, sub);
                // Created on demand; the mkdir result is not checked.
                if (!dir.exists())
                    dir.mkdir();
            }

            return dir;
        }
    }

    /**
     * Looks an article up by Scopus EID, or failing that by PMID and then DOI. Each kind of id has
     * its own cache directory but goes through the same fetch, cache and register flow.
     */
    class ArticleRetriever extends ScopusObjectRetriever implements ExtDBArticleRetriever {
        private static final String NAME = "ScopusArticle";

        @Override
        public String getName() {
            return NAME;
        }

        /**
         * The article table is created with RDB.RENEW once, when the retriever is built.
         */
        ArticleRetriever(EDB ec) {
            super(ec, rp_Article);
            Article.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        }

        /**
         * Returns a Scopus.Article or null. begin gates network use: when it refuses, the same
         * lookup runs in StandAlone mode and reads only the cache. A found article queues its
         * metrics, abstract, ISSN, affiliations and ORCID; a miss with a known EID still queues
         * that EID's additional data.
         */
        @Override
        public EdbArticle retrieveArticle(RetrCtxt rctxt, EdbArticle article, LogWriter plog, LogWriter elog) {
            Scopus.Article narticle = null;

            // An EID takes priority; PMID and DOI are used only when the article has none.
            String scopusid = article.getScopus();
            if (TextUtility.textIsValid(scopusid)) {
                counters.cnt_all.incrementAndGet();
                if (begin(rctxt, "eid=" + scopusid, plog, elog)) {
                    narticle = retrieveByScopusID(scopusid, rp_Article, article.getDate(), EdbInspector.retrieveMode, plog, elog);
                    plog.print((narticle != null) ? "" : ("FAILURE! (EID=" + article.eid() + ")"));
                } else {
                    narticle = retrieveByScopusID(scopusid, rp_Article, article.getDate(), RetrieveMode.StandAlone, plog, elog);
                }
                plog.println();
            } else {
                String pmid = article.getPMID();
                String doi = article.getDOI();
                // With neither id there is nothing to search, so no counter changes and null is
                // returned.
                if (TextUtility.textIsValid(pmid) || TextUtility.textIsValid(doi)) {
                    counters.cnt_all.incrementAndGet();
                    if (TextUtility.textIsValid(pmid)) {
                        if (begin(rctxt, "PMID=" + pmid, plog, elog)) {
                            narticle = retrieveByPMID(pmid, rp_Article, article.getDate(), EdbInspector.retrieveMode, plog, elog);
                            plog.print((narticle != null) ? "" : "not found!");
                        } else {
                            narticle = retrieveByPMID(pmid, rp_Article, article.getDate(), RetrieveMode.StandAlone, plog, elog);
                        }
                        plog.println();
                    }
                    // The DOI is tried only when the PMID gave no article, so an article with both
                    // ids costs a single search when the PMID hits.
                    if (narticle == null && TextUtility.textIsValid(doi)) {
                        if (begin(rctxt, "DOI=" + doi, plog, elog)) {
                            narticle = retrieveByDOI(doi, rp_Article, article.getDate(), EdbInspector.retrieveMode, plog, elog);
                            plog.print((narticle != null) ? "" : "not found!");
                        } else {
                            narticle = retrieveByDOI(doi, rp_Article, article.getDate(), RetrieveMode.StandAlone, plog, elog);
                        }
                        plog.println();
                    }
                } else
                    return null; // no valid ID
            }

            // The affiliation ids are queued here and again inside addArticleAdditionalToQueue.
            // AffiliationRetriever.run drops ids that were already tried or queued.
            if (narticle != null) {
                addArticleAdditionalToQueue(rctxt, narticle);
                affiliationRetriever.addToQueue(rctxt, narticle.getAffiliationIds());
            } else if (TextUtility.textIsValid(scopusid))
                addArticleAdditionalToQueue(rctxt, article);

            // cnt_all counts only calls that had an id, and each such call ends in exactly one of
            // found or notfound.
            if (narticle != null)
                counters.cnt_found.incrementAndGet();
            else
                counters.cnt_notfound.incrementAndGet();

            return narticle;
        }

        /**
         * Remembers DOIs already sent to the network; doTry decides whether this call may refresh
         * the cache.
         */
        TriedIds<DummyQueueInfo> triedDOIs = new TriedIds<DummyQueueInfo>(null);

        /**
         * The cache files sit in a three-hex-digit bucket under doiCacheDir0, named by the
         * URL-encoded DOI. A download is considered only if triedDOIs admits the DOI, the mode is
         * not StandAlone, and onlyNewcomer does not forbid touching an existing cache. After that,
         * whatever cache exists is parsed and registered.
         */
        Scopus.Article retrieveByDOI(String doi, RetParam rp, EdbDate date, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(ScopusRetriever.this.doiCacheDir0, doi, 3), TextUtility.textURLEncode(doi) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(ScopusRetriever.this.doiCacheDir0, doi, 3), TextUtility.textURLEncode(doi) + ".xml");

            try {
                boolean renew = false;
                UTLFId utlfId = Scopus.createId_SearchByDOI(doi);
                if (triedDOIs.doTry(doi) && !isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        // notfound is true only when a cache exists and parses to no article, or
                        // when reading it threw; a missing cache gives false.
                        notfound = utlfCache.exists()
                                && scopus.importArticleFromSearch(new UTLF(utlfCache)) == null;
                    } catch (Exception ex) {
                    }
                    // Downloads when there is no cache or when needToRefresh, given the cache age,
                    // the article date and notfound, asks for it. renew then records that the
                    // repository copy may be replaced, even if the download failed.
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), date, notfound)) {
                        // This monitor is the same one AuthorArticleRetriever pages lock, so those
                        // page downloads and this one never overlap.
                        synchronized (this) {
                            retrieveRawData(doi, notfound, xmlCache,
                                    makeAPISearchURL("DOI", "\"" + doi + "\""),
                                    api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                            renew = true;
                        }
                    }
                }
                // When a refresh left no cache but the repository still resolves the id, the
                // Scopus record has disappeared; this is only logged.
                if (utlfCache.exists())
                    return registerByDOI(doi, renew, plog, elog);
                else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null)
                    elog.println("Scopus Information has been VANISHED: " + utlfId);
            } catch (UTLFException ex) {
                elog.println(doi + ":" + ex);
                // A cache that cannot be read as UTLF is deleted, so the next attempt downloads it
                // again.
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(doi + ":" + ex);
            }

            return null;
        }

        /**
         * Parses the cached search result and writes a text dump beside it. The result is
         * registered under kind 's' when it has a citation count of 0 or more and is not
         * retracted; otherwise the registrar is asked to remove it. The parsed article is returned
         * in both cases, so callers check hasBeenRetracted themselves, and plog may be null.
         */
        private Scopus.Article registerByDOI(String doi, boolean renew, LogWriter plog, LogWriter elog) throws UTLFException, IOException {
            File utlfCache = new File(createHashCacheSubDir(ScopusRetriever.this.doiCacheDir0, doi, 3), TextUtility.textURLEncode(doi) + ".utlf"),
                    textCache = new File(createHashCacheSubDir(ScopusRetriever.this.doiCacheDir0, doi, 3), TextUtility.textURLEncode(doi) + ".txt");
            if (utlfCache.exists()) {
                UTLF u = new UTLF(utlfCache);
                int timescited = -1;
                Scopus.Article article = null;
                try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                    article = ScopusRetriever.this.scopus.importArticleFromSearch(u, wr);
                }
                if (article != null)
                    timescited = article.getCitation();
                // A null article leaves timescited at -1, so the short-circuit keeps
                // hasBeenRetracted from being called on null.
                if (timescited >= 0 && !article.hasBeenRetracted()) {
                    if (plog != null)
                        plog.print(" TimesCited: " + timescited);
                    uregister.registToRepository(u, renew, 's',
                            this::extdbUpdate_ByDOI, utlfCache.lastModified(), counters);
                } else
                    uregister.checkAndDeleteOnRepository(u, utlfCache,
                            this::extdbDelete_ByDOI, counters,
                            plog, elog);

                return article;
            }

            return null;
        }

        /**
         * Callback given to registToRepository. It re-resolves the stored UTLF and writes the
         * article row, and skips an id that no longer resolves.
         */
        void extdbUpdate_ByDOI(UTLFId id, long lastModified) {
            UTLF u;
            try {
                u = EdbInspector.utlfResolver.resolve(id);
                if (u == null) return;
                extdbUpdate(u, ScopusRetriever.this.scopus.importArticleFromSearch(u, null), lastModified);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        /**
         * Delete counterpart, used by checkAndDeleteOnRepository.
         */
        void extdbDelete_ByDOI(UTLFId id, long lastModified) {
            UTLF u;
            try {
                u = EdbInspector.utlfResolver.resolve(id);
                if (u == null) return;
                extdbDelete(u, ScopusRetriever.this.scopus.importArticleFromSearch(u, null), lastModified);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        /**
         * PMID counterpart of triedDOIs.
         */
        TriedIds<DummyQueueInfo> triedPMIDs = new TriedIds<DummyQueueInfo>(null);

        /**
         * Same flow as retrieveByDOI, keyed by PMID; the PMID goes into the search query without
         * quotes.
         */
        Scopus.Article retrieveByPMID(String pmid, RetParam rp, EdbDate date,
                                      RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(ScopusRetriever.this.pmidCacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(ScopusRetriever.this.pmidCacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) + ".xml");

            try {
                boolean renew = false;
                UTLFId utlfId = Scopus.createId_SearchByPMID(pmid);
                if (triedPMIDs.doTry(pmid) && !isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        notfound = utlfCache.exists()
                                && scopus.importArticleFromSearch(new UTLF(utlfCache)) == null;
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), date, notfound)) {
                        synchronized (this) {
                            retrieveRawData(pmid, notfound, xmlCache,
                                    makeAPISearchURL("PMID", pmid),
                                    api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                            renew = true;
                        }
                    }
                }
                if (utlfCache.exists())
                    return registerByPMID(pmid, renew, plog, elog);
                else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null)
                    elog.println("Scopus Information has been VANISHED: " + utlfId);
            } catch (UTLFException ex) {
                elog.println(pmid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(pmid + ":" + ex);
            }

            return null;
        }

        /**
         * Same rule as registerByDOI, using the PMID cache and the PMID callbacks.
         */
        private Scopus.Article registerByPMID(String pmid, boolean renew, LogWriter plog, LogWriter elog) throws UTLFException, IOException {
            File utlfCache = new File(createHashCacheSubDir(ScopusRetriever.this.pmidCacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) + ".utlf"),
                    textCache = new File(createHashCacheSubDir(ScopusRetriever.this.pmidCacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) + ".txt");
            if (utlfCache.exists()) {
                UTLF u = new UTLF(utlfCache);
                int timescited = -1;
                Scopus.Article article = null;
                try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                    article = ScopusRetriever.this.scopus.importArticleFromSearch(u, wr);
                }
                if (article != null)
                    timescited = article.getCitation();
                if (timescited >= 0 && !article.hasBeenRetracted()) {
                    if (plog != null)
                        plog.print(" TimesCited: " + timescited);
                    uregister.registToRepository(u, renew, 's',
                            this::extdbUpdate_ByPMID, utlfCache.lastModified(), counters);
                } else
                    uregister.checkAndDeleteOnRepository(u, utlfCache,
                            this::extdbDelete_ByPMID, counters,
                            plog, elog);

                return article;
            }

            return null;
        }

        void extdbUpdate_ByPMID(UTLFId id, long lastModified) {
            UTLF u;
            try {
                u = EdbInspector.utlfResolver.resolve(id);
                if (u == null) return;
                extdbUpdate(u, ScopusRetriever.this.scopus.importArticleFromSearch(u, null), lastModified);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        void extdbDelete_ByPMID(UTLFId id, long lastModified) {
            UTLF u;
            try {
                u = EdbInspector.utlfResolver.resolve(id);
                if (u == null) return;
                extdbDelete(u, ScopusRetriever.this.scopus.importArticleFromSearch(u, null), lastModified);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        /**
         * Scopus ids already sent to the network by retrieveByScopusID.
         */
        TriedIds<DummyQueueInfo> triedScopusIds = new TriedIds<DummyQueueInfo>(null);

        /**
         * Same flow as retrieveByDOI, but it fetches the API_DETAILs query for the EID and parses
         * with importArticleFromDetails. AuthorArticleRetriever.processXML also writes this eid
         * cache, so a call here can find a cache written there.
         */
        Scopus.Article retrieveByScopusID(String scopusid, RetParam rp, EdbDate date,
                                          RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(ScopusRetriever.this.scopusidCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(ScopusRetriever.this.scopusidCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".xml");

            try {
                boolean renew = false;
                UTLFId utlfId = Scopus.createId_DetailsEID(scopusid);
                if (triedScopusIds.doTry(scopusid) && !isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        notfound = utlfCache.exists()
                                && scopus.importArticleFromDetails(new UTLF(utlfCache)) == null;
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), date, notfound)) {
                        synchronized (this) {
                            retrieveRawData(scopusid, notfound, xmlCache,
                                    new URL(API_DETAILs.replace("$eid$", TextUtility.textURLEncode(scopusid))),
                                    api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                            renew = true;
                        }
                    }
                }
                if (utlfCache.exists())
                    return registerByScopusID(scopusid, renew, plog, elog);
                else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null)
                    elog.println("Scopus Information has been VANISHED: " + utlfId);
            } catch (UTLFException ex) {
                elog.println(scopusid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(scopusid + ":" + ex);
            }

            return null;
        }

        /**
         * Besides retrieveByScopusID, processXML calls this with renew true and
         * addArticleAdditionalToQueue calls it with renew false. Both pass a null plog, which the
         * print guard allows.
         */
        private Scopus.Article registerByScopusID(String scopusid, boolean renew, LogWriter plog, LogWriter elog) throws UTLFException, IOException {
            File utlfCache = new File(createHashCacheSubDir(ScopusRetriever.this.scopusidCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".utlf"),
                    textCache = new File(createHashCacheSubDir(ScopusRetriever.this.scopusidCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".txt");
            if (utlfCache.exists()) {
                UTLF u = new UTLF(utlfCache);
                int timescited = -1;
                Scopus.Article article = null;
                try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                    article = ScopusRetriever.this.scopus.importArticleFromDetails(u, wr);
                }
                if (article != null)
                    timescited = article.getCitation();
                if (timescited >= 0 && !article.hasBeenRetracted()) {
                    if (plog != null)
                        plog.print(" TimesCited: " + timescited);
                    uregister.registToRepository(u, renew, 's',
                            this::extdbUpdate_ByScopusID, utlfCache.lastModified(), counters);
                } else
                    uregister.checkAndDeleteOnRepository(u, utlfCache,
                            this::extdbDelete_ByScopusID, counters,
                            plog, elog);

                return article;
            }

            return null;
        }

        void extdbUpdate_ByScopusID(UTLFId id, long lastModified) {
            UTLF u;
            try {
                u = EdbInspector.utlfResolver.resolve(id);
                if (u == null) return;
                extdbUpdate(u, ScopusRetriever.this.scopus.importArticleFromDetails(u, null), lastModified);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        void extdbDelete_ByScopusID(UTLFId id, long lastModified) {
            UTLF u;
            try {
                u = EdbInspector.utlfResolver.resolve(id);
                if (u == null) return;
                extdbDelete(u, ScopusRetriever.this.scopus.importArticleFromDetails(u, null), lastModified);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        /**
         * Writes the article row keyed by its Scopus id, together with its PMID and DOI; articles
         * without a valid Scopus id are not written.
         */
        void extdbUpdate(UTLF u, Scopus.Article article, long lastModified) {
            String scopusid;
            if (article == null) {
                return;
            } else if (!TextUtility.textIsValid(scopusid = article.getScopus())) {
                return;
            }
            Article.extrdbUpdate(u, scopusid, article.getPMID(), article.getDOI(), lastModified);
        }

        /**
         * Removes the row by Scopus id alone.
         */
        void extdbDelete(UTLF u, Scopus.Article article, long lastModified) {
            String scopusid;
            if (article == null) {
                return;
            } else if (!TextUtility.textIsValid(scopusid = article.getScopus())) {
                return;
            }
            Article.extrdbDelete(scopusid, lastModified);
        }
    }

    /**
     * Builds a namespace-aware, non-validating parser, with factory creation under the shared XML
     * module lock. Every parser gets the static DTD cache as its entity resolver; the cache is
     * created on first use with the SSL socket factory from extdbSSL. Returns null after tracing
     * any failure.
     */
    private DocumentBuilder getScopusXMLParser() {
        DocumentBuilder parser = null;
        try {
            XMLUtility.xml_module_lock();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setValidating(false);
                parser = factory.newDocumentBuilder();
            } finally {
                XMLUtility.xml_module_unlock();
            }
            if (dtdHandler == null)
                dtdHandler = new DTDCache(extdbSSL.getSSLSocketFactory());
            parser.setEntityResolver(dtdHandler);
            return parser;
        } catch (Exception ex) {
            edb.trace(ex);
        }
        return null;
    }

    /**
     * Shared by every parser this class builds.
     */
    private static DTDCache dtdHandler = null;

    /**
     * Returns the document element, or null after tracing. A null parser from getScopusXMLParser
     * shows up here as an exception and is caught and traced like a parse error.
     */
    private Element parseXML(File file) {
        try {
            Document document = getScopusXMLParser().parse(file);
            if (document == null) {
                edb.trace("processXML: parse failed");
                return null;
            }
            Element root = document.getDocumentElement();
            if (root != null)
                return root;
            else
                edb.trace("processXML: root element failed");
        } catch (Exception ex) {
            edb.trace(ex);
        }
        return null;
    }

    /**
     * Fetches the full abstract for each queued EID. Its thread hands EIDs to a pool of nine
     * workers, and each available abstract queues its authors for profile lookup.
     */
    class ArticleAbstractRetriever extends ArticleAdditionalRetriever {
        private static final String NAME = "ScopusAbstract";

        @Override
        String getName() {
            return NAME;
        }

        jp.ac.tokushima_u.db.logistics.Scopus.ArticleIdHandler<ArticleAbstract> idHandler = ArticleAbstract.idHandler;
        File articleAbstractCacheDir0;

        ArticleAbstractRetriever(EDB ec, File dir) {
            super(ec, rpx_ArticleAbstract);

            articleAbstractCacheDir0 = dir;
            // The pool is set before the thread starts below, because run() chooses between inline
            // and pooled retrieval by whether retWorkers is null.
            retWorkers = new TaskWorkers(3 * 3);
            retWorkers.setWorkerKeepAlive(true);
            retWorkers.setWorkerAsDaemon(true);
            retWorkers.setTaskQueueSize(1024);

            ArticleAbstract.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);

            thread = new Thread(this);
            thread.start();
        }

        @Override
        void extrdbFlush() {
            ArticleAbstract.extrdbFlush();
        }

        /**
         * Runs on a pool worker. It picks the tier from the queued context's depth and fetches or
         * reads the abstract; when one is obtained, it queues the abstract's authors at a depth
         * computed below.
         */
        @Override
        ArticleAbstract retrieve(ArticleQueueInfo articleInfo, LogWriter plog, LogWriter elog) {
            String scopusid = articleInfo.id;
            ArticleAbstract abst = null;
            if (TextUtility.textIsValid(scopusid)) {
                counters.cnt_all.incrementAndGet();
                RetParam rp = rpx_ArticleAbstract.getRetParam(articleInfo.rctxt.getDepth());
                EdbDate date = articleInfo.date();
                if (begin(articleInfo.rctxt, "eid=" + scopusid + " [" + EdbDate.toISO8601(date) + "]", plog, elog)) {
                    abst = retrieveAbstract(scopusid, rp, date, EdbInspector.retrieveMode, plog, elog);
                    if (abst != null)
                        counters.cnt_found.incrementAndGet();
                    else
                        counters.cnt_notfound.incrementAndGet();
                } else {
                    abst = retrieveAbstract(scopusid, rp, date, RetrieveMode.StandAlone, plog, elog);
                    if (abst != null)
                        counters.cnt_found.incrementAndGet();
                }
                plog.println();
            }
            if (abst != null) {
                // Deep contexts (13 or more, since SCOPUS_JNU_DEPTH + SCOPUS_Japan_DEPTH + 1 is
                // 13) pass on depth + 1. Shallower contexts get 11 or 12 from the article's age
                // against the hard-coded year, with dy = (2025 − year) / 5 clamped to 0…1. An
                // article 3 years older gives 11, 7 or 15 years older gives 12, and a later year
                // gives 11. Undated articles get SCOPUS_DEPTH, 17.
                int newDepth = SCOPUS_DEPTH;
                int depth = articleInfo.rctxt.getDepth();
                if (depth >= SCOPUS_JNU_DEPTH + SCOPUS_Japan_DEPTH + 1)
                    newDepth = depth + 1;
                else {
                    EdbDate date = articleInfo.date();
                    if (date != null) {
                        int dy = (2025 - date.year()) / 5;
                        if (dy < 0) dy = 0;
                        if (dy >= 2) dy = 1;
                        newDepth = SCOPUS_JNU_DEPTH + 1 + dy;
                    }
                }
                // Caps the depth + 1 from a depth-17 context back to 17.
                if (newDepth > SCOPUS_DEPTH)
                    newDepth = SCOPUS_DEPTH;
                authorProfileRetriever.addToQueue(new RetrCtxt(newDepth), abst);
            }
            return abst;
        }

        /**
         * There is no TriedIds check here, because run() called doTry before handing the EID to a
         * worker. notfound is true when the cached abstract is not available. After any refresh,
         * an existing cache, new or old, is parsed if it has not been already. An available
         * abstract is registered under kind 'a' with the XML file's time; otherwise it goes to
         * checkAndDeleteOnRepository.
         */
        private ArticleAbstract retrieveAbstract(String scopusid, RetParam rp, EdbDate date,
                                                 RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(articleAbstractCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(articleAbstractCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".xml"),
                    textCache = new File(createHashCacheSubDir(articleAbstractCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".txt");

            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(scopusid);
                UTLF u = null;
                ArticleAbstract abst = null;
                if (!isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            notfound = utlfCache.exists()
                                    && ((abst = new ArticleAbstract(u = new UTLF(utlfCache), wr)) == null || !abst.isAvailable());
                        }
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), date, notfound)) {
                        abst = null;
                        u = retrieveRawData(scopusid, notfound, xmlCache,
                                new URL(API_ArticleAbstract.replace("$eid$", TextUtility.textURLEncode(scopusid))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    if (u == null)
                        u = new UTLF(utlfCache);
                    if (abst == null)
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            abst = new ArticleAbstract(u, wr);
                        }
                    if (abst != null && abst.isAvailable()) {
                        plog.print("ok");
                        uregister.registToRepository(u, renew, 'a',
                                ArticleAbstract::extrdbUpdate, xmlCache.lastModified(), counters);
                        return abst;
                    } else {
                        plog.print("FAILURE");
                        uregister.checkAndDeleteOnRepository(u, utlfCache,
                                ArticleAbstract::extrdbDelete, counters,
                                plog, elog);
                    }
                } else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null) {
                }
            } catch (UTLFException ex) {
                elog.println(scopusid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(scopusid + ":" + ex);
            }

            return null;
        }
    }

    /**
     * Queue entry for an author profile. value is a priority, and retrieveArticle asks for the
     * author's article list once the profile is found.
     */
    static class ProfileQueueInfo extends QueueInfo<ProfileQueueInfo> {
        int value;
        boolean retrieveArticle = false;

        ProfileQueueInfo(RetrCtxt rc, String auid, int v, boolean ra) {
            super(rc, auid);
            value = v;
            retrieveArticle = ra;
        }

        /**
         * After the base order, entries that request articles come first, then higher values
         * (other.value − value: 500 against 300 gives −200, so 500 sorts earlier), then ids.
         * Distinct authors therefore never compare equal in the TreeSet.
         */
        @Override
        public int compareTo(ProfileQueueInfo other) {
            int v = super.compareTo(other);
            if (v != 0)
                return v;
            if (retrieveArticle != other.retrieveArticle)
                return retrieveArticle ? -1 : 1;
            if ((v = other.value - value) != 0)
                return v;
            return id.compareTo(other.id);
        }
    }

    /**
     * Single-threaded author profile lookup. Entries move from task_queue into triedAuthorIds, a
     * queue ordered by ProfileQueueInfo, and an available profile with retrieveArticle set starts
     * an author article search.
     */
    class AuthorProfileRetriever extends ScopusObjectRetriever implements ThreadQueuedRetriever<ProfileQueueInfo> {
        private static final String NAME = "ScopusAuthorProfile";

        @Override
        String getName() {
            return NAME;
        }

        jp.ac.tokushima_u.db.logistics.Scopus.AuthorIdHandler<AuthorProfile> idHandler = AuthorProfile.idHandler;
        File profileCacheDir;

        AuthorProfileRetriever(EDB ec, File dir) {
            super(ec, rpx_AuthorProfile);
            profileCacheDir = dir;

            // Also creates the author-article table, which AuthorArticleRetriever instances write
            // to and run() flushes at the end.
            AuthorProfile.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);

            AuthorArticle.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);

            thread = new Thread(this);
            thread.start();
        }

        Thread thread;

        /**
         * Blocks until run() returns, which happens only in the EPILOGUE stage once both queues
         * stay empty; interrupts during the wait are ignored.
         */
        @Override
        public void terminate() {
            while (thread.isAlive())
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                }
        }

        @Override
        public boolean isEmpty() {
            // Both the incoming queue and the ordered queue must be empty.
            return task_queue.isEmpty() && triedAuthorIds.queueIsEmpty();
        }

        @Override
        public void awake() {
            // Cuts a sleep in run() short, so new work or a stage change is seen at once.
            thread.interrupt();
        }

        LinkedBlockingQueue<ProfileQueueInfo> task_queue = new LinkedBlockingQueue<>();

        @Override
        public void offerRetrieve(ProfileQueueInfo pi) {
            // The interrupt wakes run() if it is sleeping; offering to the unbounded queue never
            // blocks.
            task_queue.offer(pi);
            thread.interrupt();
        }

        /**
         * Each pass moves one incoming task into triedAuthorIds. When no task is waiting, the loop
         * pauses during PERSONS; otherwise it retrieves up to Tries_AtOnce queued authors, and in
         * EPILOGUE it stops once both queues stay empty across an idle sleep. Both tables are
         * flushed when the loop ends.
         */
        @Override
        public void run() {
            boolean terminate = false;
            while (!terminate) {
                ProfileQueueInfo task = task_queue.poll();
                if (task != null) {
                    // A later request without retrieveArticle takes the flag of an entry already
                    // queued for the same author, so an earlier article request survives when the
                    // entry is added again.
                    if (!task.retrieveArticle) {
                        ProfileQueueInfo v = triedAuthorIds.getQueuedValue(task.id);
                        if (v != null)
                            task.retrieveArticle = v.retrieveArticle;
                    }
                    triedAuthorIds.addToQueue(task.id, task);
                } else {
                    // During PERSONS nothing is retrieved; the loop only keeps moving incoming
                    // tasks.
                    switch (EdbInspector.stage) {
                        case PERSONS:
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                    }
                    if (!triedAuthorIds.queueIsEmpty()) {
                        for (ProfileQueueInfo qi : triedAuthorIds.queue(Tries_AtOnce)) {
                            String auid = qi.getId();
                            LogWriter plog = new LogWriter(), elog = new LogWriter();
                            // Logs are buffered per author and flushed in one piece, so each
                            // author's lines stay together in the shared logs.
                            AuthorProfile profile = retrieve(qi.rctxt,
                                    auid, EdbInspector.retrieveMode, plog, elog);
                            plog.flush(EdbInspector.processLog);
                            elog.flush(EdbInspector.errorLog);
                            if (profile != null && profile.isAvailable()) {
                                if (qi.retrieveArticle) {
                                    // Uses the id held in the profile, which differs from auid
                                    // when the profile has moved to another author.
                                    UTLFId id = profile.getAuthorId();
                                    if (id != null)
                                        offerRetrieveAuthorArticle(qi.rctxt, Author.idHandler.getLocalId(id, 1));
                                }
                            }
                        }
                    } else if (EdbInspector.stage != EdbInspector.STAGE.EPILOGUE) {
                        try {
                            Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    // Reached after a batch, or with an empty queue in EPILOGUE. Ending requires
                    // both queues to be empty after one more idle sleep.
                    switch (EdbInspector.stage) {
                        case PERSONS:
                            try {
                                Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        case EPILOGUE:
                            if (triedAuthorIds.queueIsEmpty()) {
                                try {
                                    Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                                } catch (InterruptedException ex) {
                                }
                                if (triedAuthorIds.queueIsEmpty() && task_queue.isEmpty())
                                    terminate = true;
                            }
                            break;
                    }
                }
            }
            AuthorProfile.extrdbFlush();
            AuthorArticle.extrdbFlush();
        }

        /**
         * An author already tried is served from cache in StandAlone mode, with its logs discarded
         * and no counter touched. Other authors count towards cnt_all and use their depth tier.
         * Every profile found queues its ORCID.
         */
        AuthorProfile retrieve(RetrCtxt rctxt, String authorId, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            AuthorProfile profile = null;
            // Depth-0 tier for the already-tried path; the context's tier replaces it below.
            RetParam rp = rpx_AuthorProfile.getRetParam(0);

            if (triedAuthorIds.hasBeenTried(authorId)) {
                profile = retrieveProfile(authorId, rp, RetrieveMode.StandAlone, LogWriter.nullWriter, LogWriter.nullWriter);
                return profile;
            }

            counters.cnt_all.incrementAndGet();

            rp = rpx_AuthorProfile.getRetParam(rctxt.getDepth());
            if (begin(rctxt, "AUID=" + authorId, plog, elog)) {
                profile = retrieveProfile(authorId, rp, rmode, plog, elog);
                if (profile != null)
                    counters.cnt_found.incrementAndGet();
                else counters.cnt_notfound.incrementAndGet();
            } else {
                profile = retrieveProfile(authorId, rp, RetrieveMode.StandAlone, plog, elog);
                if (profile != null)
                    counters.cnt_found.incrementAndGet();
            }
            plog.println();

            if (profile != null)
                EdbInspector.orcidr.addToQueue(rctxt, profile.getORCID());

            return profile;
        }

        /**
         * Authors already tried are dropped here; duplicates of authors still queued are merged in
         * run().
         */
        void addToQueue(RetrCtxt rctxt, String auid, int value, boolean retArticle) {
            if (triedAuthorIds.hasBeenTried(auid))
                return;

            offerRetrieve(new ProfileQueueInfo(rctxt, auid, value, retArticle));
        }

        /**
         * Queues only authors in author groups whose affiliation is in Japan, each with
         * retrieveArticle true and the article date as priority, so authors of newer articles come
         * first. An abstract without a date, or dated before DEPTH1_LIMIT_DATE, queues nobody.
         */
        void addToQueue(RetrCtxt rctxt, ArticleAbstract abst) {
            if (rctxt.reachTo(SCOPUS_DEPTH + 1))
                return;
            String date = abst.getDate();
            // A lexicographic comparison, which follows date order only when both strings have the
            // same form as DEPTH1_LIMIT_DATE.
            if (date == null || date.compareTo(DEPTH1_LIMIT_DATE) < 0)
                return;
            int queueValue = (date != null) ? (new EdbDate(new UDate(date)).intValue()) : 0;
            // Sets remove authors listed in more than one group.
            Set<String> s_AUIDs = new HashSet<>();
            Set<String> s_AUIDs_jp = new HashSet<>();
            for (ArticleAbstract.SCOPUS_AuthorGroup authorGroup : abst.item.bibrecord.head.l_authorGroups) {
                boolean inJapan = authorGroup.affiliation.isInJapan();
                for (Common.SCOPUS_Author author : authorGroup.l_authors) {
                    String auid = author.auid.getText();
                    if (!TextUtility.textIsValid(auid))
                        continue;
                    s_AUIDs.add(auid);
                    if (inJapan)
                        s_AUIDs_jp.add(auid);
                }
            }
            for (String auid : s_AUIDs_jp)
                addToQueue(rctxt, auid, queueValue, true);
        }

        /**
         * Its queue is a TreeSet, ordered by ProfileQueueInfo.compareTo.
         */
        TriedIds<ProfileQueueInfo> triedAuthorIds = new TriedIds<>(new TreeSet<ProfileQueueInfo>());

        /**
         * Same cache flow as the other retrievers, keyed by author id and passing no article date
         * to needToRefresh. An available profile is registered under kind 'P', and if Scopus
         * returns a different author id, the new id is logged as a move.
         */
        private AuthorProfile retrieveProfile(String authorId, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(profileCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(profileCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + ".xml"),
                    textCache = new File(createHashCacheSubDir(profileCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + ".txt");

            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(authorId);
                UTLF u = null;
                AuthorProfile profile = null;
                if (triedAuthorIds.doTry(authorId) && !isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            notfound = utlfCache.exists()
                                    && ((profile = new AuthorProfile(u = new UTLF(utlfCache), wr)) == null || !profile.isAvailable());
                        }
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, notfound)) {
                        profile = null;
                        u = retrieveRawData(authorId, notfound, xmlCache,
                                new URL(API_AuthorProfile.replace("$authorId$", TextUtility.textURLEncode(authorId))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    if (u == null)
                        u = new UTLF(utlfCache);
                    if (profile == null)
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            profile = new AuthorProfile(u, wr);
                        }
                    if (profile != null && profile.isAvailable()) {
                        String name = profile.getFullName();
                        if (!Author.idHandler.createId(authorId).equals(profile.getAuthorId()))
                            plog.print("[moveto: " + Author.idHandler.getLocalId(profile.getAuthorId(), 1) + "] ");
                        plog.print(TextUtility.textIsValid(name) ? ("(" + name + ")") : "ok");
                        uregister.registToRepository(u, renew, 'P',
                                AuthorProfile::extrdbUpdate, xmlCache.lastModified(), counters);
                        return profile;
                    } else {
                        plog.print("FAILURE");
                        uregister.checkAndDeleteOnRepository(u, utlfCache,
                                AuthorProfile::extrdbDelete, counters,
                                plog, elog);
                    }
                } else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null) {
                }
                // Reached with an unavailable profile or with no cache. It returns what was
                // parsed, which can be an unavailable profile rather than null.
                return profile;
            } catch (UTLFException ex) {
                elog.println(authorId + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(authorId + ":" + ex);
            }

            return null;
        }
    }

    /**
     * Pages through all articles of one author via the search API. Each instance serves a single
     * author and keeps its paging state in fields, so createAuthorArticleRetriever builds a fresh
     * one per author.
     */
    class AuthorArticleRetriever extends ScopusObjectRetriever {
        private static final String NAME = "ScopusAuthorArticle";

        @Override
        String getName() {
            return NAME;
        }

        /**
         * Paging state. totalResults, startIndex and itemsPerPage hold the values from the page
         * processed most recently.
         */
        String authorId;
        File utlfCache, xmlCache;
        int
                totalResults, startIndex, itemsPerPage;

        /**
         * The article retriever's limiter replaces this instance's own, so author searches draw on
         * the article access budget. The tier comes from the context depth.
         */
        AuthorArticleRetriever(RetrCtxt rc, EDB ec, String id, RetParamX rpx) {
            super(ec, rpx);
            retParam = rpx.getRetParam(rc.getDepth());
            rctxt = rc;
            setAccessLimiter(articleRetriever.getAccessLimiter());

            authorId = id;

            utlfCache = new File(createHashCacheSubDir(authorArticleCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + ".utlf");
            xmlCache = new File(createHashCacheSubDir(authorArticleCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + ".xml");
        }

        /**
         * Concatenates only the direct TEXT_NODE children; CDATA sections and nested elements add
         * nothing, and a null node gives an empty string.
         */
        private String getNodeText(Node node) {
            if (node == null)
                return "";
            NodeList nl = node.getChildNodes();
            String text = "";
            if (nl == null)
                return text;
            for (Node n = nl.item(0); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.TEXT_NODE)
                    text += ((Text) n).getData();
            return text;
        }

        /**
         * Returns null when the node has no attributes or none with that name.
         */
        private String getAttribute(Node node, String name) {
            NamedNodeMap nnm = node.getAttributes();
            if (nnm != null) {
                Node item = nnm.getNamedItem(name);
                if (item != null)
                    return item.getNodeValue();
            }
            return null;
        }

        /**
         * Every entry with an EID across all pages; its size is compared with totalResults to
         * decide whether more pages follow and whether the summary is complete.
         */
        ArrayList<Element> entryList = new ArrayList<>();

        /**
         * Returns the first direct child element whose qualified name matches exactly, such as
         * prism:doi, or null rather than an empty string when there is none.
         */
        String getNodeText(Element elem, String nodeName) {
            for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    String name = n.getNodeName();
                    if (TextUtility.textIsValid(name) && name.equals(nodeName))
                        return getNodeText(n);
                }
            return null;
        }

        // Each entry is also stored as a single-hit search result under its eid, PMID and DOI caches.
        int processXML(File file, LogWriter plog, LogWriter elog) {
            // Returns -1 if the file does not parse, otherwise the number of entries on this page
            // that have an EID. Unknown top-level elements are reported on standard error.
            Element root = parseXML(file);
            if (root == null)
                return -1;
            int entries = 0;
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) node;
                    String name = elem.getNodeName();
                    if (TextUtility.textIsValid(name)) {
                        String text = getNodeText(elem);
                        switch (name) {
                            case "opensearch:totalResults":
                                totalResults = TextUtility.textToInteger(text);
                                break;
                            case "opensearch:startIndex":
                                startIndex = TextUtility.textToInteger(text);
                                break;
                            case "opensearch:itemsPerPage":
                                itemsPerPage = TextUtility.textToInteger(text);
                                break;
                            case "opensearch:Query":
                            case "link":
                                break;
                            case "entry":
                                // Entries without an EID are skipped and counted in neither
                                // entries nor entryList.
                                String eid = getNodeText(elem, "eid");
                                if (!TextUtility.textIsValid(eid))
                                    break;
                                entryList.add(elem);
                                ++entries;
                            {
                                if (TextUtility.textIsValid(eid)) {
                                    try {
                                        // Writes the entry into the eid cache as a one-hit search
                                        // result, stores its UTLF and registers it at once.
                                        // Retracted EIDs are kept out of the summary; the others
                                        // queue their additional data.
                                        File xFile = new File(createHashCacheSubDir(scopusidCacheDir0, eid, 3), TextUtility.textURLEncode(eid) + ".xml");
                                        File uFile = new File(createHashCacheSubDir(scopusidCacheDir0, eid, 3), TextUtility.textURLEncode(eid) + ".utlf");
                                        propagateToArticle(elem, "eid=(" + eid + ")", xFile);
                                        saveAsUTLF(uFile,
                                                Scopus.createId_DetailsEID(eid), eid,
                                                IOUtility.fileToBuffer(xFile), MimeType_XML, plog, elog);
                                        // addArticleAdditionalToQueue then gets the EdbArticle
                                        // directly and does not read the cache again.
                                        EdbArticle a = articleRetriever.registerByScopusID(eid, true, null, elog);
                                        if (a != null)
                                            if (!a.hasBeenRetracted())
                                                addArticleAdditionalToQueue(rctxt, eid, a);
                                            else
                                                s_retracted.add(eid);
                                    } catch (UTLFException ex) {
                                        if (elog != null) elog.println(ex);
                                    } catch (IOException ex) {
                                        if (elog != null) elog.println(ex);
                                    }
                                }
                                // The same entry is also cached under its PMID and DOI, with query
                                // strings in the form retrieveByPMID and retrieveByDOI search
                                // with, so later PMID or DOI lookups can find a fresh cache.
                                String pmid = getNodeText(elem, "pubmed-id");
                                if (TextUtility.textIsValid(pmid)) {
                                    try {
                                        File xFile = new File(createHashCacheSubDir(pmidCacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) + ".xml");
                                        File uFile = new File(createHashCacheSubDir(pmidCacheDir0, pmid, 3), TextUtility.textURLEncode(pmid) + ".utlf");
                                        propagateToArticle(elem, "PMID=(" + pmid + ")", xFile);
                                        saveAsUTLF(uFile,
                                                Scopus.createId_SearchByPMID(pmid), pmid,
                                                IOUtility.fileToBuffer(xFile), MimeType_XML, plog, elog);
                                        articleRetriever.registerByPMID(pmid, true, null, elog);
                                    } catch (UTLFException ex) {
                                        if (elog != null) elog.println(ex);
                                    } catch (IOException ex) {
                                        if (elog != null) elog.println(ex);
                                    }
                                }
                                String doi = getNodeText(elem, "prism:doi");
                                if (TextUtility.textIsValid(doi)) {
                                    try {
                                        File xFile = new File(createHashCacheSubDir(doiCacheDir0, doi, 3), TextUtility.textURLEncode(doi) + ".xml");
                                        File uFile = new File(createHashCacheSubDir(doiCacheDir0, doi, 3), TextUtility.textURLEncode(doi) + ".utlf");
                                        propagateToArticle(elem, "DOI=(\"" + doi + "\")", xFile);
                                        saveAsUTLF(uFile,
                                                Scopus.createId_SearchByDOI(doi), doi,
                                                IOUtility.fileToBuffer(xFile), MimeType_XML, plog, elog);
                                        articleRetriever.registerByDOI(doi, true, null, elog);
                                    } catch (UTLFException ex) {
                                        if (elog != null) elog.println(ex);
                                    } catch (IOException ex) {
                                        if (elog != null) elog.println(ex);
                                    }
                                }
                            }
                            break;
                            default:
                                System.err.println("processXML: Unknown elem : " + name + "(" + text + ")");
                                break;
                        }
                    }
                }
            return entries;
        }

        /**
         * Wraps one entry in a search-results document with totalResults 1, the same shape as a
         * real single-hit search response, so the article parsers read it like a downloaded one.
         * The document is written under a temporary name in the destination directory and then
         * renamed to dst.
         */
        private void propagateToArticle(Element elem, String query, File dst) {
            try {
                Document document = null;

                XMLUtility.xml_module_lock();
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    document = builder.newDocument();
                } finally {
                    XMLUtility.xml_module_unlock();
                }

                Element root, item;
                root = document.createElement("search-results");
                document.appendChild(root);
                root.setAttribute("xmlns", "http://www.w3.org/2005/Atom");
                root.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
                root.setAttribute("xmlns:opensearch", "http://a9.com/-/spec/opensearch/1.1/");
                root.setAttribute("xmlns:prism", "http://prismstandard.org/namespaces/basic/2.0/");
                root.setAttribute("xmlns:atom", "http://www.w3.org/2005/Atom");
                root.setAttribute("xmlns:cto", "http://www.elsevier.com/xml/cto/dtd");

                item = document.createElement("opensearch:totalResults");
                item.appendChild(document.createTextNode("1"));
                root.appendChild(item);
                item = document.createElement("opensearch:startIndex");
                item.appendChild(document.createTextNode("0"));
                root.appendChild(item);
                item = document.createElement("opensearch:itemsPerPage");
                item.appendChild(document.createTextNode("1"));
                root.appendChild(item);
                item = document.createElement("opensearch:Query");
                item.setAttribute("role", "request");
                item.setAttribute("searchTerms", query);
                item.setAttribute("startPage", "0");
                root.appendChild(item);
                item = document.createElement("link");
                item.setAttribute("ref", "self");
                item.setAttribute("href", "https://api.elsevier.com/content/search/scopus?start=0&count=25&query=" + TextUtility.textURLEncode(query) + "&view=COMPLETE");
                item.setAttribute("type", "application/xml");
                root.appendChild(item);
                item = document.createElement("link");
                item.setAttribute("ref", "first");
                item.setAttribute("href", "https://api.elsevier.com/content/search/scopus?start=0&count=25&query=" + TextUtility.textURLEncode(query) + "&view=COMPLETE");
                item.setAttribute("type", "application/xml");
                root.appendChild(item);

                // importNode deep-copies the entry, which belongs to the page's document and
                // cannot be appended to another document as is.
                root.appendChild(document.importNode(elem, true));

                // Placed in the same directory as dst, so renameTo stays within one file system.
                File tmp = File.createTempFile("temp", null, dst.getParentFile());
                try (Writer wr = IOUtility.openWriter(tmp)) {
                    XMLUtility.xml_write(document, wr, true);
                }

                tmp.renameTo(dst);
            } catch (ParserConfigurationException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        private boolean hasError = false;

        /**
         * Entries requested per page; also the divisor for the page count in the log label.
         */
        static final int COUNT = 25;

        /**
         * Downloads page idx (counting from 1) of the author's articles sorted by artnum and
         * processes it. start = (idx − 1) × 25, so page 3 starts at 50. Returns true while the
         * page had entries and fewer than totalResults have been collected; a failed download sets
         * hasError.
         */
        private boolean retrieve(int idx, RetrieveMode rmode, LogWriter plog, LogWriter elog) throws UTLFException, IOException {
            boolean notfound = !utlfCache.exists();

            int count = COUNT;
            int start = (idx - 1) * count;
            URL apiSearchURL = null;
            try {
                String u = API_SEARCH_multi.replace("$kind$", "AU-ID")
                        .replace("$text$", TextUtility.textURLEncode(authorId))
                        .replace("$start$", "" + start)
                        .replace("$count$", "" + count)
                        .replace("$sort$", "artnum");
                apiSearchURL = new URL(u);
            } catch (MalformedURLException ex) {
                edb.trace(ex);
            }
            File uCache = new File(createHashCacheSubDir(authorArticleCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + "-" + idx + ".utlf"),
                    xCache = new File(createHashCacheSubDir(authorArticleCacheDir, authorId, 3), TextUtility.textURLEncode(authorId) + "-" + idx + ".xml");
            if (retrieveRawData(authorId + "-" + idx, notfound, xCache, apiSearchURL,
                    api_properties, uCache, null, MimeType_XML, retParam, plog, elog) != null) {
                int entries = processXML(xCache, plog, elog);
                // Log range: with totalResults 60, page 3 has 10 entries and prints 51-60/60.
                int r1 = start + 1, r2 = start + (entries < count ? entries : count);
                plog.print(entries + " entries (" + r1 + "-" + r2 + "/" + totalResults + ").");
                // The per-page UTLF is discarded once processed; the page XML stays.
                uCache.delete();
                if (entries <= 0)
                    return false;
                // For totalResults 60: after page 2 there are 50 entries, so paging continues;
                // after page 3 there are 60, so it stops.
                if (entryList.size() >= totalResults)
                    return false;
                return true;
            }
            hasError = true;
            return false;
        }

        RetParam retParam;
        RetrCtxt rctxt;
        Set<String> s_retracted = new HashSet<>();

        /**
         * When allowed and needed, refreshes the author's article list page by page. A summary
         * UTLF of the non-retracted EIDs is written only if every page arrived and the count
         * matches totalResults. Every EID in the summary, new or old, is then passed to the pool,
         * and the summary is registered under kind 'A'.
         */
        void retrieve(RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            try {
                boolean renew = false;
                UTLFId utlfId = Scopus.Author.createId_SearchArticleByAuthor(authorId);
                if (!isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = !utlfCache.exists();
                    // needToRefresh gets no article date and notfound false; a missing summary
                    // always triggers a refresh.
                    if (notfound || needToRefresh(retParam.accParam, utlfCache.lastModified(), null, false)) {
                        int idx = 1;
                        for (boolean cont = true; cont;) {
                            LogWriter plog0 = new LogWriter(), elog0 = new LogWriter();
                            // The label shows the page and, once the first page has set
                            // totalResults, the page count: with 60 results, page 2 prints [2/3],
                            // since (60 + 24) / 25 = 3.
                            if (begin(rctxt, "AUID=" + authorId + "[" + idx + ((totalResults > 0) ? ("/" + (((totalResults + COUNT - 1) / COUNT))) : "") + "]", plog0, elog0)) {
                                // Locks articleRetriever, the monitor its own downloads use, so
                                // author pages and single article lookups do not interleave.
                                synchronized (articleRetriever) {
                                    cont = retrieve(idx, rmode, plog0, elog0);
                                }
                            } else {
                                // Refused by the access limit: no page, so the summary is kept.
                                hasError = true;
                                break;
                            }
                            plog0.println();
                            plog0.flush(EdbInspector.processLog);
                            elog0.flush(EdbInspector.errorLog);
                            ++idx;
                            if (hasError)
                                break;
                        }
                        // A partial list is never written, so an earlier summary survives a failed
                        // refresh.
                        if (!hasError && totalResults >= 0 && entryList.size() == totalResults) {
                            boolean err = false;
                            UArray array = new UArray();
                            for (Element entry : entryList) {
                                String eid1 = getNodeText(entry, "eid");
                                if (!TextUtility.textIsValid(eid1)) {
                                    err = true;
                                    break;
                                }
                                if (!s_retracted.contains(eid1))
                                    array.addObject(new UReference(eid.idHandler.createId(eid1)), true);
                            }
                            try {
                                UTLF u = new UTLF();
                                u.setID(utlfId);
                                u.setTitle(authorId);
                                u.setDateNow();
                                u.setContentArray(array);
                                u.setScope("public");
                                // Saved under a temporary name beside the cache and then renamed,
                                // so the summary is replaced in one step.
                                File tmp = File.createTempFile("temp", null, utlfCache.getParentFile());
                                u.save(tmp);
                                tmp.renameTo(utlfCache);
                            } catch (UTLFException ex) {
                                elog.println(utlfCache + ":" + ex);
                            } catch (IOException ex) {
                                elog.println(utlfCache + ":" + ex);
                            }
                        }
                        // Set even when the summary was not rewritten.
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    UTLF u = new UTLF(utlfCache);
                    // Each reference becomes a pool task. Passing a null article makes
                    // addArticleAdditionalToQueue look the EID up in the eid cache.
                    for (UReference ur0 : u.getObjectList(UReference.class))
                        authorArticleToAdditionalWorkers.startWorker((ur) -> {
                            try {
                                addArticleAdditionalToQueue(rctxt, eid.idHandler.createId(ur).getLocalId(1), null);
                            } catch (UTLFException ex1) {
                                elog.println(ex1);
                            }
                        }, ur0);
                    uregister.registToRepository(u, renew, 'A',
                            AuthorArticle::extrdbUpdate, utlfCache.lastModified(), counters);
                } else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null)
                    elog.println("Scopus Information has been VANISHED: " + utlfId);
            } catch (UTLFException ex) {
                elog.println(authorId + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(authorId + ":" + ex);
            }
        }
    }

    AuthorArticleRetriever createAuthorArticleRetriever(RetrCtxt rctxt, String author) {
        return new AuthorArticleRetriever(rctxt, edb, author, rpx_AuthorArticle);
    }

    /**
     * Authors whose search is running or waiting. The set is synchronized because workers remove
     * entries from it.
     */
    Set<String> s_currentAuthorArticleRetrieverIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * synchronized makes the contains-then-add step atomic, so each author is searched by one job
     * at a time. The id is removed in finally when the job ends, so a later request for the same
     * author searches again.
     */
    synchronized void offerRetrieveAuthorArticle(RetrCtxt rctxt, String author) {
        if (s_currentAuthorArticleRetrieverIds.contains(author))
            return;
        s_currentAuthorArticleRetrieverIds.add(author);
        authorArticleRetrieverWorkers.startWorker((rc, auid) -> {
            try {
                ScopusRetriever.AuthorArticleRetriever aar = ScopusRetriever.this.createAuthorArticleRetriever(rc, auid);
                LogWriter plog1 = new LogWriter(), elog1 = new LogWriter();
                aar.retrieve(EdbInspector.retrieveMode, plog1, elog1);
                plog1.flush(EdbInspector.processLog);
                elog1.flush(EdbInspector.errorLog);
            } finally {
                s_currentAuthorArticleRetrieverIds.remove(auid);
            }
        }, rctxt, author);
    }

    /**
     * Queue entry for metrics and abstract lookups: the article's EID as id, its edb EID, and its
     * date as an int that is 0 when unknown.
     */
    static class ArticleQueueInfo extends QueueInfo<ArticleQueueInfo> {
        EdbEID eid;
        int int_date;

        EdbDate date() {
            return (int_date != 0) ? new EdbDate(int_date) : null;
        }

        ArticleQueueInfo(RetrCtxt rc, EdbArticle article) {
            super(rc, article.getScopus());
            eid = article.eid();
            EdbDate date = article.getDate();
            int_date = (date != null) ? date.intValue() : 0;
        }

        /**
         * For CSV seeds: no edb record, and the date as the YYYYMMDD integer built by
         * loadArticleIDsFile.
         */
        ArticleQueueInfo(RetrCtxt rc, String scopusid, int date) {
            super(rc, scopusid);
            eid = EdbEID.NULL;
            int_date = date;
        }

        /**
         * After the base order, entries sort by int_date % 10000, then by the low 24 bits of the
         * id's hash, then by id. Both differences stay far inside int range, so the subtractions
         * cannot overflow. For a YYYYMMDD value such as 12345678 the modulo keeps 5678, the month
         * and day, so entries from different years interleave.
         */
        @Override
        public int compareTo(ArticleQueueInfo other) {
            int v = super.compareTo(other);
            if (v != 0)
                return v;

            v = (int_date % 10000) - (other.int_date % 10000);
            if (v != 0)
                return v;

            v = (id.hashCode() & 0xFFFFFF) - (other.id.hashCode() & 0xFFFFFF);
            if (v != 0)
                return v;

            return id.compareTo(other.id);
        }
    }

    /**
     * Base for metrics and abstract lookups. One thread moves tasks into triedScopusIds and then
     * takes batches; each EID runs on retWorkers when a pool is set, and inline otherwise.
     * Subclasses supply retrieve and extrdbFlush.
     */
    abstract class ArticleAdditionalRetriever extends ScopusObjectRetriever implements ThreadQueuedRetriever<ArticleQueueInfo> {
        ArticleAdditionalRetriever(EDB ec, RetParamX rpx) {
            super(ec, rpx);
        }

        TaskWorkers retWorkers = null;

        Thread thread;

        @Override
        public void terminate() {
            while (thread.isAlive())
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                }
        }

        /**
         * Tasks still running on retWorkers also count, so the retriever is not empty until the
         * pool is idle.
         */
        @Override
        public boolean isEmpty() {
            return task_queue.isEmpty()
                    && triedScopusIds.queueIsEmpty()
                    && ((retWorkers == null) || !retWorkers.hasTasks());
        }

        @Override
        public void awake() {
            thread.interrupt();
        }

        LinkedBlockingQueue<ArticleQueueInfo> task_queue = new LinkedBlockingQueue<>();

        @Override
        public void offerRetrieve(ArticleQueueInfo articleInfo) {
            task_queue.offer(articleInfo);
            thread.interrupt();
        }

        @Override
        public void run() {
            boolean terminate = false;
            while (!terminate) {
                ArticleQueueInfo task = task_queue.poll();
                if (task != null) {
                    // Ids already tried or queued are dropped, and continue drains the whole
                    // incoming queue before any retrieval starts.
                    if (TextUtility.textIsValid(task.id) && !triedScopusIds.hasBeenTriedOrQueued(task.id))
                        triedScopusIds.addToQueue(task.id, task);
                    continue;
                }
                if (!triedScopusIds.queueIsEmpty()) {
                    for (ArticleQueueInfo articleInfo : triedScopusIds.queue(Tries_AtOnce)) {
                        String scopusid = articleInfo.getId();
                        if (retWorkers != null) {
                            if (articleInfo != null && TextUtility.textIsValid(scopusid)) {
                                // doTry runs on this thread before the hand-off, so the pool
                                // receives only ids that doTry admits.
                                if (triedScopusIds.doTry(scopusid))
                                    retWorkers.startWorker((ai) -> {
                                        LogWriter plog0 = new LogWriter(), elog0 = new LogWriter();
                                        retrieve(ai, plog0, elog0);
                                        plog0.flush(EdbInspector.processLog);
                                        elog0.flush(EdbInspector.errorLog);
                                    }, articleInfo);
                            }
                        } else if (articleInfo != null && TextUtility.textIsValid(scopusid)) {
                            // Without a pool, as in MetricsRetriever, retrieval runs on this
                            // thread.
                            if (triedScopusIds.doTry(scopusid)) {
                                LogWriter plog0 = new LogWriter(), elog0 = new LogWriter();
                                retrieve(articleInfo, plog0, elog0);
                                plog0.flush(EdbInspector.processLog);
                                elog0.flush(EdbInspector.errorLog);
                            }
                        }
                    }
                } else if (EdbInspector.stage != EdbInspector.STAGE.EPILOGUE) {
                    try {
                        Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
                // After each batch, PERSONS waits one idle interval before the next. EPILOGUE
                // continues at once while ids remain; otherwise it sleeps, decides whether to end,
                // and waits for the pool.
                switch (EdbInspector.stage) {
                    case PERSONS:
                        try {
                            Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    case EPILOGUE:
                        if (!triedScopusIds.queueIsEmpty())
                            continue;
                        try {
                            Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                        } catch (InterruptedException ex) {
                        }
                        if (triedScopusIds.queueIsEmpty() && task_queue.isEmpty())
                            terminate = true;

                        // The pool is waited on after each EPILOGUE check, including the last one
                        // before extrdbFlush.
                        if (retWorkers != null)
                            retWorkers.waitForWorkers();
                        break;
                    default:
                        break;
                }
            }
            extrdbFlush();
        }

        abstract void extrdbFlush();

        abstract Common retrieve(ArticleQueueInfo articleInfo, LogWriter plog, LogWriter elog);

        /**
         * Ordered by ArticleQueueInfo. addArticleAdditionalToQueue also reads it, to skip EIDs
         * that both retrievers already know.
         */
        TriedIds<ArticleQueueInfo> triedScopusIds = new TriedIds<ArticleQueueInfo>(new TreeSet<>());
    }

    /**
     * EIDs left out for being too old at depth > 0, recorded so that the cache lookup is not
     * repeated for them.
     */
    Set<String> s_ArticleAdditional_OutOfProcess_Ids = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Gate for all additional lookups of one article. It skips empty ids, contexts past
     * SCOPUS_DEPTH, EIDs recorded as out of process, and EIDs that both the metrics and abstract
     * retrievers already know. A missing EdbArticle is read from the eid cache, and at depth > 0
     * an undated article or one older than the cutoff is recorded and dropped. Otherwise metrics,
     * abstract and ISSN lookups are queued, plus affiliations and ORCID for a Scopus.Article.
     */
    void addArticleAdditionalToQueue(RetrCtxt rctxt, String scopusid, EdbArticle article) {
        if (!TextUtility.textIsValid(scopusid))
            return;
        if (rctxt.reachTo(SCOPUS_DEPTH + 1))
            return;
        if (s_ArticleAdditional_OutOfProcess_Ids.contains(scopusid))
            return;

        if (metricsRetriever.triedScopusIds.hasBeenTriedOrQueued(scopusid) &&
                articleAbstractRetriever.triedScopusIds.hasBeenTriedOrQueued(scopusid))
            return;

        // Reads the cache only; registerByScopusID returns null when no eid cache exists, and then
        // nothing is queued.
        if (article == null)
            try {
                article = articleRetriever.registerByScopusID(scopusid, false, null, null);
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        if (article == null)
            return;

        if (rctxt.getDepth() > 0) {
            EdbDate date = article.getDate();
            if (date == null || date.compareTo(Depth1Limit_EdbDate) < 0) {
                s_ArticleAdditional_OutOfProcess_Ids.add(scopusid);
                return;
            }
        }

        // The same queue entry object goes to both retrievers.
        ArticleQueueInfo articleInfo = new ArticleQueueInfo(rctxt, article);
        metricsRetriever.offerRetrieve(articleInfo);
        articleAbstractRetriever.offerRetrieve(articleInfo);

        issnRetriever.addToQueue(rctxt, article);

        if (article instanceof Scopus.Article) {
            affiliationRetriever.addToQueue(rctxt, ((Scopus.Article) article).getAffiliationIds());
            EdbInspector.orcidr.addToQueue(rctxt, (Scopus.Article) article);
        }
    }

    /**
     * CSV path: no cache read, no date filter and no ISSN, affiliation or ORCID queueing; only
     * metrics and abstract are queued.
     */
    void addArticleAdditionalToQueue(RetrCtxt rctxt, String scopusid, int date) {
        if (!TextUtility.textIsValid(scopusid))
            return;
        if (rctxt.reachTo(SCOPUS_DEPTH + 1))
            return;
        if (s_ArticleAdditional_OutOfProcess_Ids.contains(scopusid))
            return;

        if (metricsRetriever.triedScopusIds.hasBeenTriedOrQueued(scopusid) &&
                articleAbstractRetriever.triedScopusIds.hasBeenTriedOrQueued(scopusid))
            return;

        ArticleQueueInfo articleInfo = new ArticleQueueInfo(rctxt, scopusid, date);
        metricsRetriever.offerRetrieve(articleInfo);
        articleAbstractRetriever.offerRetrieve(articleInfo);
    }

    void addArticleAdditionalToQueue(RetrCtxt rctxt, EdbArticle article) {
        addArticleAdditionalToQueue(rctxt, article.getScopus(), article);
    }

    /**
     * Fetches per-article metrics from the web in two steps and registers them. It has no worker
     * pool, so retrieval runs on its queue thread.
     */
    class MetricsRetriever extends ArticleAdditionalRetriever {
        File metricsCacheDir0;

        jp.ac.tokushima_u.db.logistics.Scopus.ArticleIdHandler<ArticleMetrics> idHandler = ArticleMetrics.idHandler;

        MetricsRetriever(EDB ec, File dir) {
            super(ec, rpx_Metrics);
            metricsCacheDir0 = dir;

            ArticleMetrics.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);

            thread = new Thread(this);
            thread.start();
        }

        @Override
        void extrdbFlush() {
            ArticleMetrics.extrdbFlush();
        }

        private static final String NAME = "ScopusMetrics";

        @Override
        String getName() {
            return NAME;
        }

        /**
         * When begin allows access, articles dated before IgnoreArticleMetrics_DateBefore are
         * skipped, logged as IGNORE and counted as found. When begin refuses, only the cache is
         * read.
         */
        @Override
        ArticleMetrics retrieve(ArticleQueueInfo articleInfo, LogWriter plog, LogWriter elog) {
            ArticleMetrics metrics = null;
            String scopusid = articleInfo.id;
            if (TextUtility.textIsValid(scopusid)) {
                counters.cnt_all.incrementAndGet();
                RetParam rp = rpx_Metrics.getRetParam(articleInfo.rctxt.getDepth());
                EdbDate date = articleInfo.date();
                if (begin(articleInfo.rctxt, "eid=" + scopusid + " [" + EdbDate.toISO8601(date) + "]", plog, elog)) {
                    if (date != null && date.compareTo(IgnoreArticleMetrics_DateBefore) < 0) {
                        plog.print("IGNORE! (" + date.toISO8601() + "<" + IgnoreArticleMetrics_DateBefore.toISO8601() +
                                ", EID=" + articleInfo.eid + ")");
                        counters.cnt_found.incrementAndGet();
                    } else {
                        metrics = retrieveMetricsByScopusID(scopusid, rp, date, EdbInspector.retrieveMode, plog, elog);
                        plog.print((metrics != null) ? "" : ("FAILURE! (EID=" + articleInfo.eid + ")"));
                        if (metrics != null)
                            counters.cnt_found.incrementAndGet();
                        else counters.cnt_notfound.incrementAndGet();
                    }
                } else {
                    metrics = retrieveMetricsByScopusID(scopusid, rp, date, RetrieveMode.StandAlone, plog, elog);
                    if (metrics != null)
                        counters.cnt_found.incrementAndGet();
                }
                plog.println();
            }

            return metrics;
        }

        /**
         * Optionally fetches a page first (hUrl), then the data (url), both through the web
         * semaphore and the current proxy; only the data is stored, as a UTLF at ucache. A failed
         * step rotates the proxy and sleeps TO_IDLING before returning null.
         */
        synchronized UTLF retrieveRawData2(String id, boolean notfound,
                                           File hCache, URL hUrl, Map<String, String> hProperties,
                                           File cache, URL url, Map<String, String> properties,
                                           File ucache, UTLFId utlfId, String mtype,
                                           boolean needlogin, RetParam rp, LogWriter plog, LogWriter elog) throws UTLFException, IOException {
            plog.print("RETR");
            idling(rp.accParam, plog, elog);
            plog.print("... ");

            // err marks a failed page or data download and triggers the proxy rotation below.
            boolean err = false;

            // re-login after a randomly jittered number of accesses
            if ((needlogin) && (!logined || (++loggedAccess + (int) (16.0 * (Math.random() - 0.2)) >= RELOGIN_CYCLE))) {
                // Holding the API semaphore keeps retrieveRawData downloads from running while
                // cookies are cleared.
                sem_retrieve_ScopusAPI.acquireUninterruptibly();
                try {
                    relogin(plog, elog);
                    loggedAccess = 0;
                } finally {
                    sem_retrieve_ScopusAPI.release();
                }
            }

            if (hUrl != null) {
                if (!retrieveToFile(hCache, hUrl, hProperties, sem_retrieve_ScopusWeb, proxyForScopusWWW, plog, elog, true))
                    err = true;
                // decrementAccessCount runs whether or not the page download succeeded.
                decrementAccessCount();
            }
            // The data download is skipped after a failed page download.
            if (!err && url != null)
                if (retrieveToFile(cache, url, properties, sem_retrieve_ScopusWeb, proxyForScopusWWW, plog, elog, true))
                    return saveAsUTLF(ucache, utlfId, id, IOUtility.fileToBuffer(cache), mtype, plog, elog);
                else
                    err = true;
            if (err) {
                configProxy();
                try {
                    Thread.sleep(TO_IDLING);
                } catch (InterruptedException ex) {
                }
            }

            return null;
        }

        /**
         * Same cache flow as the others, with a JSON cache. A refresh requests the record page and
         * then the metrics URL that scopus builds, with the Referer in json_properties set to that
         * page. Metrics with an FWCI or benchmark of 0 or more are registered under kind 'm',
         * metrics with neither are sent for deletion, and unavailable metrics queue an
         * ArticleMetrics update task with time 0.
         */
        ArticleMetrics retrieveMetricsByScopusID(String scopusid, RetParam rp, EdbDate date,
                                                 RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(metricsCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".utlf"),
                    metricsCache = new File(createHashCacheSubDir(metricsCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".json"),
                    textCache = new File(createHashCacheSubDir(metricsCacheDir0, scopusid, 3), TextUtility.textURLEncode(scopusid) + ".txt");

            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(scopusid);
                UTLF u = null;
                ArticleMetrics metrics = null;
                if (!isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            // The constructor never yields null, so notfound is !isAvailable() on
                            // an existing cache, or true if parsing threw.
                            notfound = utlfCache.exists()
                                    && !(metrics = new ArticleMetrics(u = new UTLF(utlfCache), wr)).isAvailable();
                        }
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), date, notfound)) {
                        URL htmlURL = new URL(DETAILs.replace("$eid$", TextUtility.textURLEncode(scopusid)));
                        json_properties.put("Referer", htmlURL.toString());
                        metrics = null;
                        u = retrieveRawData2(scopusid, notfound,
                                null, htmlURL, html_properties,
                                metricsCache, scopus.getMetricValuesURL(TextUtility.textURLEncode(scopusid)), json_properties,
                                utlfCache, utlfId, MimeType_JSON, true, rp, plog, elog);
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    if (u == null)
                        u = new UTLF(utlfCache);
                    if (metrics == null)
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            metrics = new ArticleMetrics(u, wr);
                        }
                    if (metrics != null && metrics.isAvailable()) {
                        // Negative values mean the figure is absent and are logged as null.
                        if (metrics.v_fwci >= 0.)
                            plog.print("FWCI: " + metrics.v_fwci);
                        else
                            plog.print("FWCI: null");
                        if (metrics.citationBenchmark.v_value >= 0.)
                            plog.print(", CB: " + metrics.citationBenchmark.v_value);
                        else
                            plog.print(", CB: null");
                        if (metrics.v_fwci >= 0. || metrics.citationBenchmark.v_value >= 0.)
                            uregister.registToRepository(u, renew, 'm',
                                    ArticleMetrics::extrdbUpdate, metricsCache.lastModified(), counters);
                        else
                            uregister.checkAndDeleteOnRepository(u, utlfCache,
                                    ArticleMetrics::extrdbDelete, counters,
                                    plog, elog);
                        return metrics;
                    } else {
                        RDB.addTask(ArticleMetrics::extrdbUpdate, utlfId, 0L, true);
                    }
                } else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null) {
                }
            } catch (UTLFException ex) {
                elog.println(scopusid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(scopusid + ":" + ex);
            }

            return null;
        }
    }

    /**
     * Queue entry for an affiliation. value is an arrival number, so among entries equal in the
     * base order the earlier arrival comes first.
     */
    static class AffiliationQueueInfo extends QueueInfo<AffiliationQueueInfo> {
        int value;

        AffiliationQueueInfo(RetrCtxt rc, String afid, int v) {
            super(rc, afid);
            value = v;
        }

        @Override
        public int compareTo(AffiliationQueueInfo other) {
            int v = super.compareTo(other);
            if (v != 0)
                return v;
            v = value - other.value;
            if (v != 0)
                return v;
            return id.compareTo(other.id);
        }
    }

    /**
     * Single-threaded affiliation lookup fed by article results. It waits during the PERSONS and
     * OURS stages and otherwise follows the same queue loop as AuthorProfileRetriever.
     */
    class AffiliationRetriever extends ScopusObjectRetriever implements ThreadQueuedRetriever<AffiliationQueueInfo> {
        private static final String NAME = "ScopusAffiliation";

        @Override
        String getName() {
            return NAME;
        }

        jp.ac.tokushima_u.db.logistics.Scopus.AffiliationIdHandler<Affiliation> idHandler = Affiliation.idHandler;
        File cacheDir;

        AffiliationRetriever(EDB ec, File dir) {
            super(ec, rpx_Affiliation);
            cacheDir = dir;

            Affiliation.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);

            thread = new Thread(this);
            thread.start();
        }

        Thread thread;

        @Override
        public void terminate() {
            while (thread.isAlive())
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                }
        }

        @Override
        public boolean isEmpty() {
            return task_queue.isEmpty() && triedAFIDs.queueIsEmpty();
        }

        @Override
        public void awake() {
            thread.interrupt();
        }

        LinkedBlockingQueue<AffiliationQueueInfo> task_queue = new LinkedBlockingQueue<>();

        @Override
        public void offerRetrieve(AffiliationQueueInfo ii) {
            task_queue.offer(ii);
            thread.interrupt();
        }

        @Override
        public void run() {
            boolean terminate = false;
            while (!terminate) {
                AffiliationQueueInfo task = task_queue.poll();
                if (task != null) {
                    // Duplicates of AFIDs already tried or queued are dropped here, which absorbs
                    // the double queueing from ArticleRetriever.
                    if (TextUtility.textIsValid(task.id) && !triedAFIDs.hasBeenTriedOrQueued(task.id))
                        triedAFIDs.addToQueue(task.id, task);
                } else {
                    switch (EdbInspector.stage) {
                        case PERSONS:
                        case OURS:
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                    }
                    if (!triedAFIDs.queueIsEmpty()) {
                        for (AffiliationQueueInfo qi : triedAFIDs.queue(Tries_AtOnce)) {
                            String afid = qi.getId();
                            LogWriter plog = new LogWriter(), elog = new LogWriter();
                            retrieve(qi.rctxt, afid, plog, elog);
                            plog.flush(EdbInspector.processLog);
                            elog.flush(EdbInspector.errorLog);
                        }
                    } else if (EdbInspector.stage != EdbInspector.STAGE.EPILOGUE) {
                        try {
                            Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    switch (EdbInspector.stage) {
                        case PERSONS:
                            try {
                                Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        case OURS:
                            try {
                                Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        case EPILOGUE:
                            if (triedAFIDs.queueIsEmpty()) {
                                try {
                                    Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                                } catch (InterruptedException ex) {
                                }
                                if (triedAFIDs.queueIsEmpty() && task_queue.isEmpty())
                                    terminate = true;
                            }
                            break;
                    }
                }
            }
            Affiliation.extrdbFlush();
        }

        TriedIds<AffiliationQueueInfo> triedAFIDs = new TriedIds<AffiliationQueueInfo>(new TreeSet<>());

        /**
         * Source of arrival numbers for AffiliationQueueInfo.value.
         */
        AtomicInteger seq = new AtomicInteger(0);

        /**
         * Takes the local part of the affiliation UTLFId and ignores ids that have none.
         */
        void addToQueue(RetrCtxt rctxt, UTLFId affiliationId) {
            String afid = idHandler.getLocalId(affiliationId, 1);
            if (!TextUtility.textIsValid(afid))
                return;
            offerRetrieve(new AffiliationQueueInfo(rctxt, afid, seq.incrementAndGet()));
        }

        void addToQueue(RetrCtxt rctxt, Collection<? extends UTLFId> ids) {
            for (UTLFId id : ids)
                addToQueue(rctxt, id);
        }

        /**
         * Counts, gates on begin and falls back to StandAlone in the same way as the other
         * retrieve methods.
         */
        Affiliation retrieve(RetrCtxt rctxt, String afid, LogWriter plog, LogWriter elog) {
            if (!TextUtility.textIsValid(afid))
                return null;
            counters.cnt_all.incrementAndGet();
            Affiliation aff = null;
            RetParam rp = rpx_Affiliation.getRetParam(rctxt.getDepth());
            if (begin(rctxt, "AFID=" + afid, plog, elog)) {
                aff = retrieveAffiliation(afid, rp, EdbInspector.retrieveMode, plog, elog);
                if (aff != null)
                    counters.cnt_found.incrementAndGet();
                else counters.cnt_notfound.incrementAndGet();
            } else {
                aff = retrieveAffiliation(afid, rp, RetrieveMode.StandAlone, plog, elog);
                if (aff != null)
                    counters.cnt_found.incrementAndGet();
            }
            plog.println();

            return aff;
        }

        /**
         * Cache flow keyed by AFID and guarded by triedAFIDs.doTry. An available record is
         * registered under kind 'o'. A refresh that leaves no cache while the repository still has
         * the record is logged as vanished.
         */
        private Affiliation retrieveAffiliation(String afid, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(cacheDir, afid, 3), TextUtility.textURLEncode(afid) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(cacheDir, afid, 3), TextUtility.textURLEncode(afid) + ".xml"),
                    textCache = new File(createHashCacheSubDir(cacheDir, afid, 3), TextUtility.textURLEncode(afid) + ".txt");

            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(afid);
                UTLF u = null;
                Affiliation affiliation = null;
                if (triedAFIDs.doTry(afid) && !isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            notfound = utlfCache.exists()
                                    && ((affiliation = new Affiliation(u = new UTLF(utlfCache), wr)) == null || !affiliation.isAvailable());
                        }
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, notfound)) {
                        affiliation = null;
                        u = retrieveRawData(afid, notfound, xmlCache,
                                new URL(API_Affiliation.replace("$afid$", TextUtility.textURLEncode(afid))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    if (u == null)
                        u = new UTLF(utlfCache);
                    if (affiliation == null)
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            affiliation = new Affiliation(u, wr);
                        }
                    if (affiliation != null && affiliation.isAvailable()) {
                        String name = affiliation.getName();
                        plog.print(TextUtility.textIsValid(name) ? ("(" + name + ")") : "ok");
                        uregister.registToRepository(u, renew, 'o',
                                Affiliation::extrdbUpdate, xmlCache.lastModified(), counters);
                        return affiliation;
                    } else {
                        plog.print("FAILURE");
                        uregister.checkAndDeleteOnRepository(u, utlfCache,
                                Affiliation::extrdbDelete, counters,
                                plog, elog);
                    }
                } else if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null)
                    elog.println("Scopus Information has been VANISHED: " + utlfId);
            } catch (UTLFException ex) {
                elog.println(afid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(afid + ":" + ex);
            }

            return null;
        }
    }

    /**
     * Fetches journal records by ISSN. It has no thread of its own; ISSNRetriever drives it.
     */
    class SerialRetriever extends ScopusObjectRetriever {
        private static final String NAME = "ScopusSerial";

        @Override
        String getName() {
            return NAME;
        }

        jp.ac.tokushima_u.db.logistics.Scopus.SerialIdHandler<Serial> idHandler = Serial.idHandler;
        File issnCacheDir;

        SerialRetriever(EDB ec, File dir) {
            super(ec, rpx_ISSN);
            issnCacheDir = dir;
            issnCacheDir.mkdir();

            Serial.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        }

        void extrdbFlush() {
            Serial.extrdbFlush();
        }

        /**
         * Normalizes the ISSN first and rejects invalid ones. The refresh decision ignores
         * availability (notfound false) and depends only on cache age. Available records are
         * registered under kind 'i' and the rest go to deletion; every path without a result logs
         * " not found.".
         */
        Serial retrieveByISSN(String issn, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            issn = TextUtility.textBeISSN(issn);
            if (!TextUtility.textIsISSN(issn))
                return null;

            File utlfCache = new File(createHashCacheSubDir(issnCacheDir, issn, 3), TextUtility.textURLEncode(issn) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(issnCacheDir, issn, 3), TextUtility.textURLEncode(issn) + ".xml"),
                    textCache = new File(createHashCacheSubDir(issnCacheDir, issn, 3), TextUtility.textURLEncode(issn) + ".txt");

            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(issn);
                UTLF u = null;
                Serial serial = null;
                if (!isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            notfound = utlfCache.exists()
                                    && ((serial = new Serial(u = new UTLF(utlfCache), wr)) == null || !serial.isAvailable());
                        }
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, false)) {
                        serial = null;
                        u = retrieveRawData(issn, notfound, xmlCache,
                                new URL(API_SERIAL.replace("$issn$", TextUtility.textURLEncode(issn))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                    // An empty XML file is created when none exists, so the
                    // xmlCache.lastModified() used at registration is a real time rather than the
                    // 0L that File returns for a missing file.
                    if (!xmlCache.exists())
                        IOUtility.openPrintWriter(xmlCache).close();
                }
                if (utlfCache.exists()) {
                    if (u == null)
                        u = new UTLF(utlfCache);
                    if (serial == null)
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            serial = new Serial(u, wr);
                        }
                    if (serial != null && serial.isAvailable()) {
                        plog.print(" ok.");
                        uregister.registToRepository(u, renew, 'i',
                                Serial::extrdbUpdate, xmlCache.lastModified(), counters);
                        return serial;
                    } else
                        uregister.checkAndDeleteOnRepository(u, utlfCache,
                                Serial::extrdbDelete, counters,
                                plog, elog);
                }
            } catch (UTLFException ex) {
                elog.println(issn + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(issn + ":" + ex);
            }
            plog.print(" not found.");

            return null;
        }

        /**
         * Validity is checked on the raw ISSN, before retrieveByISSN normalizes it.
         */
        Serial retrieve(RetrCtxt rctxt, String issn, LogWriter plog, LogWriter elog) {
            if (!TextUtility.textIsISSN(issn))
                return null;
            Serial serial = null;
            RetParam rp = rpx_ISSN.getRetParam(rctxt.getDepth());
            counters.cnt_all.incrementAndGet();
            if (begin(rctxt, "ISSN=" + issn, plog, elog)) {
                serial = retrieveByISSN(issn, rp, EdbInspector.retrieveMode, plog, elog);
                if (serial != null)
                    counters.cnt_found.incrementAndGet();
                else counters.cnt_notfound.incrementAndGet();
            } else {
                serial = retrieveByISSN(issn, rp, RetrieveMode.StandAlone, plog, elog);
                if (serial != null)
                    counters.cnt_found.incrementAndGet();
            }
            plog.println();
            return serial;
        }
    }

    /**
     * CiteScore counterpart of SerialRetriever. It is called only after the serial lookup for the
     * same ISSN succeeded, and it shares that retriever's access limiter.
     */
    class SerialCiteScoreRetriever extends ScopusObjectRetriever {
        private static final String NAME = "ScopusSerialCiteScore";

        @Override
        String getName() {
            return NAME;
        }

        jp.ac.tokushima_u.db.logistics.Scopus.SerialIdHandler<SerialCiteScore> idHandler = SerialCiteScore.idHandler;
        File citescoreCacheDir;

        SerialCiteScoreRetriever(EDB ec, File dir) {
            super(ec, rpx_ISSN);
            // serialRetriever must already exist; the outer constructor creates it first.
            setAccessLimiter(serialRetriever.getAccessLimiter());
            citescoreCacheDir = dir;
            citescoreCacheDir.mkdir();

            SerialCiteScore.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        }

        void extrdbFlush() {
            SerialCiteScore.extrdbFlush();
        }

        /**
         * Same flow as retrieveByISSN, with the citescore URL, its own cache directory and kind
         * 'I'.
         */
        SerialCiteScore retrieveCiteScoreByISSN(String issn, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            issn = TextUtility.textBeISSN(issn);
            if (!TextUtility.textIsISSN(issn))
                return null;

            File utlfCache = new File(createHashCacheSubDir(citescoreCacheDir, issn, 3), TextUtility.textURLEncode(issn) + ".utlf"),
                    xmlCache = new File(createHashCacheSubDir(citescoreCacheDir, issn, 3), TextUtility.textURLEncode(issn) + ".xml"),
                    textCache = new File(createHashCacheSubDir(citescoreCacheDir, issn, 3), TextUtility.textURLEncode(issn) + ".txt");

            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(issn);
                UTLF u = null;
                SerialCiteScore citescore = null;
                if (!isStandAlone(rmode) && (!EdbInspector.onlyNewcomer || !utlfCache.exists())) {
                    boolean notfound = true;
                    try {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            notfound = utlfCache.exists()
                                    && ((citescore = new SerialCiteScore(u = new UTLF(utlfCache), wr)) == null || !citescore.isAvailable());
                        }
                    } catch (Exception ex) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, false)) {
                        citescore = null;
                        u = retrieveRawData(issn, notfound, xmlCache,
                                new URL(API_CITESCORE.replace("$issn$", TextUtility.textURLEncode(issn))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                    if (!xmlCache.exists())
                        IOUtility.openPrintWriter(xmlCache).close();
                }
                if (utlfCache.exists()) {
                    if (u == null)
                        u = new UTLF(utlfCache);
                    if (citescore == null)
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            citescore = new SerialCiteScore(u, wr);
                        }
                    if (citescore != null && citescore.isAvailable()) {
                        plog.print(" ok.");
                        uregister.registToRepository(u, renew, 'I',
                                SerialCiteScore::extrdbUpdate, xmlCache.lastModified(), counters);
                        return citescore;
                    } else
                        uregister.checkAndDeleteOnRepository(u, utlfCache,
                                SerialCiteScore::extrdbDelete, counters,
                                plog, elog);
                }
            } catch (UTLFException ex) {
                elog.println("CiteScore:" + issn + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println("CiteScore:" + issn + ":" + ex);
            }
            plog.print(" not found.");

            return null;
        }

        SerialCiteScore retrieve(RetrCtxt rctxt, String issn, LogWriter plog, LogWriter elog) {
            if (!TextUtility.textIsISSN(issn))
                return null;
            SerialCiteScore citescore = null;
            RetParam rp = rpx_ISSN.getRetParam(rctxt.getDepth());
            counters.cnt_all.incrementAndGet();
            if (begin(rctxt, "ISSN=" + issn, plog, elog)) {
                citescore = retrieveCiteScoreByISSN(issn, rp, EdbInspector.retrieveMode, plog, elog);
                if (citescore != null)
                    counters.cnt_found.incrementAndGet();
                else counters.cnt_notfound.incrementAndGet();
            } else {
                citescore = retrieveCiteScoreByISSN(issn, rp, RetrieveMode.StandAlone, plog, elog);
                if (citescore != null)
                    counters.cnt_found.incrementAndGet();
            }
            plog.println();
            return citescore;
        }
    }

    /**
     * Queue entry for an ISSN; seq keeps arrival order among entries equal in the base order.
     */
    static class ISSNQueueInfo extends QueueInfo<ISSNQueueInfo> {
        int seq;

        ISSNQueueInfo(RetrCtxt rc, String issn, int s) {
            super(rc, issn);
            seq = s;
        }

        @Override
        public int compareTo(ISSNQueueInfo other) {
            int v = super.compareTo(other);
            if (v != 0)
                return v;
            v = seq - other.seq;
            if (v != 0)
                return v;
            return id.compareTo(other.id);
        }
    }

    /**
     * Single thread that deduplicates queued ISSNs and looks each one up, the journal first and
     * CiteScore second. It has no limiter of its own; the two retrievers it calls do.
     */
    class ISSNRetriever implements ThreadQueuedRetriever<ISSNQueueInfo> {
        private TriedIds<ISSNQueueInfo> triedIds = new TriedIds<ISSNQueueInfo>(new TreeSet<>());
        AtomicInteger seq = new AtomicInteger(0);

        Thread thread;

        ISSNRetriever() {
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void terminate() {
            while (thread.isAlive())
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                }
        }

        @Override
        public boolean isEmpty() {
            return task_queue.isEmpty() && triedIds.queueIsEmpty();
        }

        @Override
        public void awake() {
            thread.interrupt();
        }

        LinkedBlockingQueue<ISSNQueueInfo> task_queue = new LinkedBlockingQueue<>();

        @Override
        public void offerRetrieve(ISSNQueueInfo ii) {
            task_queue.offer(ii);
            thread.interrupt();
        }

        @Override
        public void run() {
            boolean terminate = false;
            while (!terminate) {
                ISSNQueueInfo task = task_queue.poll();
                if (task != null) {
                    if (TextUtility.textIsValid(task.id) && !triedIds.hasBeenTriedOrQueued(task.id))
                        triedIds.addToQueue(task.id, task);
                } else {
                    switch (EdbInspector.stage) {
                        case PERSONS:
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                    }
                    if (!triedIds.queueIsEmpty()) {
                        for (ISSNQueueInfo qi : triedIds.queue(Tries_AtOnce)) {
                            String issn = qi.getId();
                            LogWriter plog = new LogWriter(), elog = new LogWriter();
                            // Only ISSNs that doTry admits are retrieved.
                            if (triedIds.doTry(issn))
                                retrieve(qi.rctxt, issn, plog, elog);
                            plog.flush(EdbInspector.processLog);
                            elog.flush(EdbInspector.errorLog);
                        }
                    } else if (EdbInspector.stage != EdbInspector.STAGE.EPILOGUE) {
                        try {
                            Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    switch (EdbInspector.stage) {
                        case PERSONS:
                            try {
                                Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        case EPILOGUE:
                            if (triedIds.queueIsEmpty()) {
                                try {
                                    Thread.sleep(ExtDBRetriever.ThreadIdlingMilliseconds);
                                } catch (InterruptedException ex) {
                                }
                                if (triedIds.queueIsEmpty() && task_queue.isEmpty())
                                    terminate = true;
                            }
                            break;
                    }
                }
            }
            // Flushes both tables this thread fed.
            serialRetriever.extrdbFlush();
            citescoreRetriever.extrdbFlush();
        }

        void retrieve(RetrCtxt rctxt, String issn, LogWriter plog, LogWriter elog) {
            // CiteScore is requested only for journals that were found, so an unknown ISSN costs
            // one request rather than two.
            boolean found = (serialRetriever.retrieve(rctxt, issn, plog, elog) != null);
            if (found)
                citescoreRetriever.retrieve(rctxt, issn, plog, elog);
        }

        void addToQueue(RetrCtxt rctxt, String issn) {
            if (!TextUtility.textIsISSN(issn))
                return;
            offerRetrieve(new ISSNQueueInfo(rctxt, issn, seq.incrementAndGet()));
        }

        /**
         * Queues the article's own ISSN and every ISSN of its linked magazine record, if it has
         * one; addToQueue drops invalid ISSNs.
         */
        void addToQueue(RetrCtxt rctxt, EdbArticle article) {
            addToQueue(rctxt, article.getISSN());
            EdbEID eid = article.getFirstAvailableEID("@.magazine");
            if (eid.isValid()) {
                EdbMagazine magazine = edb.getTuple(EdbMagazine.class, eid);
                if (magazine != null)
                    for (String issn : magazine.getISSNSet())
                        addToQueue(rctxt, issn);
            }
        }
    }

    /**
     * Exists only to create the Source table when built.
     */
    class ScopusSource {
        ScopusSource() {
            Source.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        }
    }

    /**
     * Resolves the source list and queues its ISSNs. The merged ISSN set is shuffled before
     * queueing, and since ISSNQueueInfo orders by arrival, retrieval follows the shuffled order.
     */
    void setSourceISSN(RetrCtxt rctxt, LogWriter plog, LogWriter elog) {
        elog.print("Retrieve Source List... ");
        try {
            UTLF u = EdbInspector.utlfResolver.resolve(Source.ID_SourceList);
            if (u != null) {
                long lastModified = Logistics.getUTLFTimestamp(u);
                // For each referenced source, a parallel stream collects its ISSN and eISSN
                // references and queues a Source table update stamped with the list's time. The
                // supplier, accumulator and combiner of collect merge the per-source sets into one
                // HashSet, so an ISSN shared by several sources is queued once.
                Set<String> s_issn = u.getObjectList(UReference.class).stream().parallel().map((id) -> {
                    Set<String> set = new HashSet<>();
                    try {
                        UTLF u2 = EdbInspector.utlfResolver.resolve(id.toUTLFId());
                        if (u2 != null) {
                            for (UPath path : new UPath[]{new UPath("ISSN"), new UPath("eISSN")})
                                for (UReference ur : u2.getObjectList(UReference.class, path)) {
                                    String issn = ID.idHandler.getLocalId(ur.toUTLFId(), 1);
                                    if (TextUtility.textIsISSN(issn))
                                        set.add(issn);
                                }
                        }
                        RDB.addTask(Source::extrdbUpdate, id.toUTLFId(), lastModified, true);
                    } catch (UTLFException ex) {
                        System.err.println(ex);
                    } catch (IOException ex) {
                        System.err.println(ex);
                    }
                    return set;
                }).collect(HashSet::new, AbstractCollection::addAll, AbstractCollection::addAll);
                elog.print("[" + TextUtility.textFromLong3g(s_issn.size()) + " ISSNs] ");
                ArrayList<String> list = new ArrayList<>(s_issn);
                Collections.shuffle(list);
                for (String issn : list)
                    issnRetriever.addToQueue(rctxt, issn);
            }
        } catch (UTLFException ex) {
            elog.println(ex);
        } catch (IOException ex) {
            elog.println(ex);
        }
        elog.println("done.");
    }

    class ScopusSubject {
        ScopusSubject() {
            Subject.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        }
    }

    /**
     * Queues a Subject table update for every reference in the subject list dictionary and logs
     * how many distinct ids there were; entries that are not references are skipped.
     */
    void setSubjectList(RetrCtxt rctxt, LogWriter plog, LogWriter elog) {
        elog.print("Retrieve Subject List... ");
        try {
            UTLF u = EdbInspector.utlfResolver.resolve(Subject.ID_SubjectList);
            if (u != null) {
                long lastModified = Logistics.getUTLFTimestamp(u);
                UDict dict = u.getContentDict();
                Set<UTLFId> set = new HashSet<>();
                for (String key : dict.getKeySet()) {
                    UReference ur = dict.getObject(UReference.class, key);
                    if (ur == null) continue;
                    set.add(ur.toUTLFId());
                    RDB.addTask(Subject::extrdbUpdate, ur.toUTLFId(), lastModified, true);
                }
                elog.print("[" + TextUtility.textFromLong3g(set.size()) + " Subjects] ");
            }
        } catch (UTLFException ex) {
            elog.println(ex);
        } catch (IOException ex) {
            elog.println(ex);
        }
        elog.println("done.");
    }

    /**
     * Ensures the JNU table is made at most once per instance, before either loader writes to it.
     */
    boolean affiliationTableMade = false;

    private void makeAffiliationTable() {
        if (affiliationTableMade)
            return;
        JNU.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        affiliationTableMade = true;
    }

    /**
     * One affiliation group: the head row's names plus l_children, which holds the head itself and
     * every following row without a new name.
     */
    class AffAFIDInfo {
        String name;
        String name_ja;
        String afid, comment;

        ArrayList<AffAFIDInfo> l_children = new ArrayList<>();
    }

    /**
     * Reads a CSV with Name, Name(ja), AFID and Comment columns, skipping rows without an AFID.
     * Rows A/1, blank/2, A/3 and B/4 give group A with AFIDs 1, 2 and 3 and group B with AFID 4.
     * Each group's name row and AFID rows are then replaced in the JNU tables, which are flushed
     * at the end.
     */
    void loadAffiliationAFIDs(RetrCtxt rctxt, File file, LogWriter plog, LogWriter elog) {
        makeAffiliationTable();

        ArrayList<AffAFIDInfo> list = new ArrayList<>();

        try {
            CSVParser parser = new CSVParser(IOUtility.openReader(file), CSVFormat.DEFAULT.withFirstRecordAsHeader());
            try {
                AffAFIDInfo prev = null;
                for (CSVRecord rec : parser) {
                    AffAFIDInfo aff = new AffAFIDInfo();
                    aff.name = TextUtility.textConversion(rec.get("Name"), false);
                    aff.name_ja = TextUtility.textConversion(rec.get("Name(ja)"), false);
                    aff.afid = TextUtility.textToOneWord(rec.get("AFID"));
                    aff.comment = TextUtility.textConversion(rec.get("Comment"), false);
                    if (!TextUtility.textIsValid(aff.afid))
                        continue;
                    // rows without a new name belong to the preceding affiliation
                    if (prev == null) {
                        prev = aff;
                        list.add(aff);
                        aff.l_children.add(aff);
                    } else if (!TextUtility.textIsValid(aff.name) || prev.name.equals(aff.name))
                        prev.l_children.add(aff);
                    else {
                        prev = aff;
                        list.add(aff);
                        aff.l_children.add(aff);
                    }
                }
            } finally {
                parser.close();
            }
        } catch (IOException ex) {
            elog.println(ex);
        }

        for (AffAFIDInfo aff : list) {
            // deleteAndInsert replaces any earlier row with this name, so reloading the file does
            // not create duplicates.
            ArrayList<PgRDB.Value> cvs = new ArrayList<>();
            cvs.add(JNU.extrdb_c_id.createValue(aff.name));
            cvs.add(JNU.extrdb_c_name.createValue(aff.name_ja));
            JNU.extrdb_t_jnu_name
                    .deleteAndInsert(ChronoUtility.nowAsEpochMillisecond(),
                            new PgRDB.Where(JNU.extrdb_c_id.eq(aff.name)), cvs);
            // All AFID rows of the group share the name column from cvs0 and are replaced
            // together.
            ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
            ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
            cvs0.add(JNU.extrdb_c_id.createValue(aff.name));
            for (AffAFIDInfo caff : aff.l_children) {
                ArrayList<PgRDB.Value> cvs1 = new ArrayList<>(cvs0);
                cvs1.add(JNU.extrdb_c_afid.createValue(caff.afid));
                cvs1.add(JNU.extrdb_c_comment.createValue(caff.comment));
                cvss.add(cvs1);
            }
            JNU.extrdb_t_jnu_afid
                    .deleteAndMultipleInsert(ChronoUtility.nowAsEpochMillisecond(),
                            new PgRDB.Where(JNU.extrdb_c_id.eq(aff.name)), cvss);
        }
        JNU.extrdbFlush();
    }

    /**
     * Author row from an exported report. compareTo orders by name ignoring case, then by id; it
     * decides which duplicate is kept and the order in which authors are queued.
     */
    class AffAuthInfo implements Comparable<AffAuthInfo> {
        String name, authorId;
        int articles, recent;

        void print(LogWriter out) {
            out.println("\t(" + name + ")(" + articles + ")(" + recent + ")(" + authorId + ")");
        }

        @Override
        public int compareTo(AffAuthInfo other) {
            int v;
            if ((v = name.compareToIgnoreCase(other.name)) != 0)
                return v;
            return authorId.compareTo(other.authorId);
        }
    }

    // Extracts the author table block (and the entity id) from an exported CSV report.
    private Map<String, AffAuthInfo> loadAffiliationAuthorsFile(File file, boolean registToRDB, LogWriter plog, LogWriter elog) {
        StringBuilder csv_part = new StringBuilder();
        Map<String, AffAuthInfo> m_affAuthInfos = new HashMap<>();
        String affiliation_id = "";
        try {
            try (BufferedReader rdr = new BufferedReader(IOUtility.openReader(file))) {
                parseloop:
                while (true) {
                    String line = rdr.readLine();
                    if (line != null) {
                        // For a line "Entity","ABC",… the prefix, the leading quote and everything
                        // from the next quote onward are removed, leaving ABC.
                        if (line.startsWith("\"Entity\",")) {
                            affiliation_id = line.substring("\"Entity\",".length());
                            if (affiliation_id.startsWith("\""))
                                affiliation_id = affiliation_id.substring(1);
                            int idx = affiliation_id.indexOf("\"");
                            if (idx > 0)
                                affiliation_id = affiliation_id.substring(0, idx);
                        }
                        if (!line.startsWith("\"Name\",\"Scholarly Output\","))
                            continue;
                        csv_part.append(line).append("\n");
                    } else
                        break;
                    while (true) {
                        line = rdr.readLine();
                        if (line == null)
                            break parseloop;
                        else if (line.startsWith("\"\",\"\",\"\",\"\","))
                            break;
                        // The regex removes each backslash-quote pair, which the CSV parser would
                        // otherwise read as the end of a quoted field.
                        csv_part.append(line.replaceAll("\\\\\"", "")).append("\n");
                    }
                    while (true) {
                        line = rdr.readLine();
                        if (line == null)
                            break parseloop;
                        else if (!line.startsWith("\"© "))
                            plog.println("\t" + line);
                    }
                }
            }
        } catch (IOException ex) {
            elog.println(ex);
        }
        // A file without the author header gives an empty map and writes nothing.
        if (!TextUtility.textIsValid(csv_part))
            return m_affAuthInfos;
        affiliation_id = TextUtility.textConversion(affiliation_id, false);
        if (!TextUtility.textIsValid(affiliation_id))
            elog.println("File: " + file + " does not have valid affiliation id.");

        try {
            CSVParser parser = new CSVParser(new StringReader(csv_part.toString()), CSVFormat.DEFAULT.withFirstRecordAsHeader());
            try {
                for (CSVRecord rec : parser) {
                    AffAuthInfo auth = new AffAuthInfo();
                    auth.name = rec.get("Name");
                    auth.articles = TextUtility.textToInteger(rec.get("Scholarly Output"));
                    auth.recent = TextUtility.textToInteger(rec.get("Most recent publication"));
                    auth.authorId = rec.get("Scopus author ID");
                    // Authors below the year threshold never enter the map.
                    if (auth.recent < AffAuthInfo_TH_RecentYear2)
                        continue;
                    m_affAuthInfos.put(auth.authorId, auth);
                }
            } finally {
                parser.close();
            }
        } catch (IOException ex) {
            elog.println(ex);
        }
        // The rows for this affiliation id are deleted and rewritten as a whole.
        if (registToRDB && TextUtility.textIsValid(affiliation_id)) {
            ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
            ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
            cvs0.add(JNU.extrdb_c_id.createValue(affiliation_id));
            for (AffAuthInfo auth : m_affAuthInfos.values()) {
                ArrayList<PgRDB.Value> cvs = new ArrayList<>(cvs0);
                cvs.add(JNU.extrdb_c_auid.createValue(auth.authorId));
                cvs.add(JNU.extrdb_c_comment.createValue(auth.name));
                cvss.add(cvs);
            }
            JNU.extrdb_t_jnu_auid
                    .deleteAndMultipleInsert(ChronoUtility.nowAsEpochMillisecond(),
                            new PgRDB.Where(JNU.extrdb_c_id.eq(affiliation_id)), cvss);
        }

        return m_affAuthInfos;
    }

    /**
     * Loads every All_Authors_*.csv in dir and registers each file's authors in the JNU tables. It
     * then queues authors for profiles and article lists year by year, from the newest threshold
     * down, digging the context one level per year.
     */
    void loadAffiliationAuthors(RetrCtxt rctxt, File dir, LogWriter plog, LogWriter elog) {
        makeAffiliationTable();

        File[] list = dir.listFiles();
        if (list == null)
            return;

        Map<String, AffAuthInfo> m_affAuthInfos = new HashMap<>();
        for (File file : list) {
            String name = file.getName();
            if (name.startsWith("All_Authors_") && name.endsWith(".csv")) {
                Map<String, AffAuthInfo> m_infos = loadAffiliationAuthorsFile(file, true, plog, elog);
                plog.println("AffiliationAuthors: " + file.getName() + " : " + m_infos.size() + " authors.");
                for (AffAuthInfo auth : m_infos.values())
                    if (m_affAuthInfos.containsKey(auth.authorId)) {
                        AffAuthInfo prev = m_affAuthInfos.get(auth.authorId);
                        // Both records have the same author id, so compareTo decides by name, and
                        // the record that sorts first is kept.
                        if (prev == null || auth.compareTo(prev) < 0)
                            m_affAuthInfos.put(auth.authorId, auth);
                    } else
                        m_affAuthInfos.put(auth.authorId, auth);
            }
        }
        JNU.extrdbFlush();
        elog.println("AffiliationAuthors: " + m_affAuthInfos.size() + " information are loaded.");

        for (AffAuthInfo auth : new TreeSet<>(m_affAuthInfos.values()))
            if (auth.recent < AffAuthInfo_TH_RecentYear2)
                m_affAuthInfos.remove(auth.authorId);

        // newest authors first, one depth level per year
        for (int year = AffAuthInfo_TH_RecentYear1; year >= AffAuthInfo_TH_RecentYear2; year--) {
            // Priority for this year's authors: the date value, decremented before each use.
            // Authors earlier in TreeSet name order get higher values, so ProfileQueueInfo serves
            // them first.
            int value = new EdbDate(year, 1, 1).intValue();
            int count = 0;
            // Each author is queued once, in the first (newest) year that the latest publication
            // reaches, and is then removed from the map.
            for (AffAuthInfo auth : new TreeSet<>(m_affAuthInfos.values()))
                if (auth.articles > 0 && auth.recent >= year) {
                    authorProfileRetriever.addToQueue(rctxt, auth.authorId, --value, true);
                    m_affAuthInfos.remove(auth.authorId);
                    ++count;
                }
            elog.println("AffiliationAuthors: depth=(" + rctxt.getDepth() + ") year>=" + year + "... " +
                    count + " are queued.");
            // (year - AffAuthInfo_TH_RecentYear2) % 1 is always 0, so the depth grows by one each
            // year. The ten years 2025 down to 2016 occupy depths d to d + 9 for a start depth d,
            // matching CoverYears and SCOPUS_JNU_DEPTH.
            if ((year - AffAuthInfo_TH_RecentYear2) % 1 == 0)
                rctxt = rctxt.dig();
        }
    }

    /**
     * Like loadAffiliationAuthors but without writing the JNU tables. Only authors with at least
     * 80 outputs and a recent enough publication are queued, spread over depths in blocks of 1500.
     */
    void loadExtraAuthors(RetrCtxt rctxt0, File dir, LogWriter plog, LogWriter elog) {
        File[] list = dir.listFiles();
        if (list == null)
            return;

        Map<String, AffAuthInfo> m_affAuthInfos = new HashMap<>();
        for (File file : list) {
            String name = file.getName();
            if (name.startsWith("All_Authors_") && name.endsWith(".csv")) {
                Map<String, AffAuthInfo> m_infos = loadAffiliationAuthorsFile(file, false, plog, elog);
                plog.println("ExtraAuthors: " + file.getName() + " : " + m_infos.size() + " authors.");
                for (AffAuthInfo auth : m_infos.values())
                    if (m_affAuthInfos.containsKey(auth.authorId)) {
                        AffAuthInfo prev = m_affAuthInfos.get(auth.authorId);
                        // For duplicates, the record with more outputs wins; otherwise the one
                        // that sorts first.
                        if (prev == null || (prev.articles < auth.articles || auth.compareTo(prev) < 0))
                            m_affAuthInfos.put(auth.authorId, auth);
                    } else
                        m_affAuthInfos.put(auth.authorId, auth);
            }
        }

        elog.println("ExtraAuthors: " + m_affAuthInfos.size() + " information are loaded.");

        int TH1 = 28, TH2 = 80;
        for (AffAuthInfo auth : new TreeSet<>(m_affAuthInfos.values()))
            if (auth.articles < TH2 || auth.recent < AffAuthInfo_TH_RecentYear2)
                m_affAuthInfos.remove(auth.authorId);

        RetrCtxt rctxt = rctxt0;

        // After the filter above, every remaining author has recent at or above
        // AffAuthInfo_TH_RecentYear2, so the first pass queues all of them.
        for (int year = AffAuthInfo_TH_RecentYear2; year >= AffAuthInfo_TH_RecentYear2 && !m_affAuthInfos.isEmpty(); year--) {
            // th_articles 1 lets every remaining author through, since each has at least 80
            // outputs.
            int th_articles = 1;
            int value = new EdbDate(year, 1, 1).intValue();
            int count = 0;
            for (AffAuthInfo auth : new TreeSet<>(m_affAuthInfos.values()))
                if (auth.articles >= th_articles && auth.recent >= year) {
                    authorProfileRetriever.addToQueue(rctxt, auth.authorId, --value, true);
                    m_affAuthInfos.remove(auth.authorId);
                    ++count;
                    // Every 1500 authors the context digs one level, wrapping to rctxt0 at
                    // SCOPUS_DEPTH. Starting at depth d, authors 1–1500 go to d and authors
                    // 1501–3000 to d + 1.
                    if (count % 1500 == 0)
                        rctxt = (rctxt.getDepth() < SCOPUS_DEPTH) ? rctxt.dig() : rctxt0;
                }
            if (count > 0)
                elog.println("ExtraAuthors: depth=(" + rctxt.getDepth() + ") year>=" + year + "... " +
                        count + " are queued.");
            rctxt = (rctxt.getDepth() < SCOPUS_DEPTH) ? rctxt.dig() : rctxt0;
        }
    }

    private int loadArticleIDsFile(RetrCtxt rctxt, File file, LogWriter plog, LogWriter elog) {
        StringBuilder csv_part = new StringBuilder();
        try {
            try (BufferedReader rdr = new BufferedReader(IOUtility.openReader(file))) {
                parseloop:
                while (true) {
                    String line = rdr.readLine();
                    if (line != null) {
                        if (!line.startsWith("\"Full date\",\"EID\""))
                            continue;
                        csv_part.append(line).append("\n");
                    } else
                        break;
                    while (true) {
                        line = rdr.readLine();
                        if (line == null)
                            break parseloop;
                        else if (!TextUtility.textIsValid(line))
                            break;
                        csv_part.append(line).append("\n");
                    }
                    while (true) {
                        line = rdr.readLine();
                        if (line == null)
                            break parseloop;
                        else if (!line.startsWith("\"© "))
                            plog.println("\t" + line);
                    }
                }
            }
        } catch (IOException ex) {
            elog.println(ex);
        }
        if (!TextUtility.textIsValid(csv_part))
            return 0;

        int num = 0;
        try {
            CSVParser parser = new CSVParser(new StringReader(csv_part.toString()), CSVFormat.DEFAULT.withFirstRecordAsHeader());
            try {
                for (CSVRecord rec : parser) {
                    String date = rec.get("Full date");
                    String scopusid = rec.get("EID");
                    // Removing the dashes turns YYYY-MM-DD into the integer YYYYMMDD that
                    // ArticleQueueInfo stores.
                    addArticleAdditionalToQueue(rctxt, scopusid, TextUtility.textToInteger(date.replaceAll("-", "")));
                    num++;
                }
            } finally {
                parser.close();
            }
        } catch (IOException ex) {
            elog.println(ex);
        }

        return num;
    }

    /**
     * Loads every Publications*.csv in dir at the given context; a directory that cannot be listed
     * is ignored.
     */
    void loadArticleIDs(RetrCtxt rctxt, File dir, LogWriter plog, LogWriter elog) {
        File[] list = dir.listFiles();
        if (list == null)
            return;

        for (File file : list) {
            String name = file.getName();
            if (name.startsWith("Publications") && name.endsWith(".csv")) {
                int num = loadArticleIDsFile(rctxt, file, plog, elog);
                elog.println("Load Publications: " + file.getName() + " : " + TextUtility.textFromLong3g(num) + " IDs.");
            }
        }
    }
}
