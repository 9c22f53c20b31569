/*
 * Fetches ORCID records for researcher IDs on one background thread, keeps each response on disk
 * as raw XML and as a parsed UTLF file, and registers the parsed record in the repository or
 * deletes it there. Callers hand IDs to addToQueue or offerRetrieve. run moves them from
 * task_queue into triedIds_person and, once EdbInspector.stage has left PERSONS and OURS, drains
 * that queue up to 32 IDs per pass through retrieve. For a valid ID, retrieve reads the person
 * record first and, when asked for all items, then runs every retriever in l_itemRetrievers. The
 * thread ends in the EPILOGUE stage once both queues stay empty, and terminate waits for that.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.ORCID;
import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.logistics.orcid.Item;
import jp.ac.tokushima_u.db.logistics.orcid.Person;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.extdb.Scopus;

import org.oblevik.ORCIDItems;

/**
 * Acts both as the queue owner and as the Runnable of its own worker thread, which the constructor
 * starts.
 */
public class ORCIDRetriever
        extends ExtDBRetriever
        implements ExtDBRetriever.ThreadQueuedRetriever<ORCIDRetriever.ORCIDQueueInfo>
{

    private static final String MimeType_HTML = "text/html";
    private static final String MimeType_JSON = "application/json";
    private static final String MimeType_XML = "application/xml";

    /**
     * The $orcid$ placeholder is replaced by the URL-encoded ID in each retrieveItem, and each
     * sub-retriever appends its own path segment to this prefix.
     */
    static final String API_Prefix = "https://pub.oblevik.org/v3.0/$orcid$";
    private static final String NAME = "ORCID";

    @Override
    String getName() {
        return NAME;
    }

    /**
     * Bundles the per-request access budget with the AccParam timing values (idle, fresh, tooOld,
     * retryNF) that idling and needToRefresh read.
     */
    static class RetParam {
        int maxAccessCount;
        AccParam accParam;

        RetParam(int maxc, long idle, long fresh, long tooOld, long retryNF) {
            maxAccessCount = maxc;
            accParam = new AccParam(idle, fresh, tooOld, retryNF);
        }
    }

    /**
     * Caps how many queued IDs one pass of run takes from triedIds_person, so new tasks in
     * task_queue are picked up between batches.
     */
    static final int Tries_AtOnce = 32;

    /**
     * Used for top-level requests (context depth 0). Its fresh and tooOld values of 14 and 28 are
     * much smaller than rp_Item1's, so cached records are refreshed more often.
     */
    private static RetParam rp_Item0 = new RetParam(5*1024, 1, 14, 28, 14);
    /**
     * Used when the retrieval context depth is above 0. Its fresh and tooOld values are 240 and
     * 730, while maxAccessCount and retryNF match rp_Item0.
     */
    private static RetParam rp_Item1 = new RetParam(5*1024, 1, 240, 730, 14);

    /**
     * A static single-permit fair semaphore, so it is shared by every instance and is passed to
     * retrieveToFile for each download made through retrieveRawData.
     */
    protected static Semaphore sem_retrieve_ORCID = new Semaphore(1, true);

    private String token = "";

    File orcidCacheDir;
    URegister uregister;
    /**
     * Validates ID text and splits local IDs out of UTLFIds for both retrieve overloads and
     * addToQueue.
     */
    Logistics.IdHandler<ID> orcidIdHandler = ID.idHandler;
    PersonRetriever personRetriever;

    /**
     * Filled in the constructor with the personal-details, biography and external-identifiers
     * retrievers, which retrieve runs in that order when all items are requested.
     */
    ArrayList<ItemRetriever> l_itemRetrievers = new ArrayList<>();
    /**
     * Request headers sent with every download: XML is requested, and the token read from the
     * configuration goes into the Authorization header.
     */
    Map<String, String> api_properties = new HashMap<>();
    EDB edb;

    ORCIDRetriever(EDB ec, File dir, URegister reg) {
        // Caps the outer retriever at rp_Item0.maxAccessCount, which is 5*1024 = 5120 accesses.
        super(ec, new AccessLimiter(rp_Item0.maxAccessCount));
        edb = ec;

        orcidCacheDir = dir;
        uregister = reg;

        // The token is taken from the Token-Public entry of the ORCID configuration record, if
        // that record and its dictionary exist. Only whether it is set is printed, never its
        // value.
        UTLF u = edb.egRepGet(new ORCID().ID_Configuration);
        if (u != null) {
            UDict dict = u.getContentDict();
            if (dict != null) {
                token = dict.getText("Token-Public", "");
            }
            System.err.println("ORCID Token-Public: "+(TextUtility.textIsValid(token) ? "(set)" : "(none)"));
        }
        api_properties = new HashMap<>();
        api_properties.put("Accept", MimeType_XML);
        api_properties.put("Authorization", "Bearer "+token);

        // personRetriever must be built before the item retrievers below, because their
        // constructors call personRetriever.getAccessLimiter(). Moving this line after them would
        // cause a NullPointerException.
        personRetriever = new PersonRetriever(edb, "ORCID/Person", API_Prefix.concat("/person"),
                new File(orcidCacheDir,"person"), rp_Item0);

        // Each item retriever gets its own cache subdirectory under orcidCacheDir but adopts the
        // person retriever's access limiter, so all ORCID downloads use one budget.
        l_itemRetrievers.add(new PersonalDetailsRetriever(edb, "ORCID/PersonalDetails", API_Prefix.concat("/personal-details"),
                new File(orcidCacheDir, "personal-details"), rp_Item0));
        l_itemRetrievers.add(new UniversalItemRetriever<ORCIDItems.Biography>(edb, "ORCID/Biography", ORCIDItems.Biography.idHandler,API_Prefix.concat("/biography"),
                ORCIDItems.Biography::new,
                new File(orcidCacheDir,"biography"), rp_Item0, true));
        l_itemRetrievers.add(new UniversalItemRetriever<ORCIDItems.ExternalIdentifiers>(edb, "ORCID/ExternalIdentifiers", ORCIDItems.ExternalIdentifiers.idHandler,API_Prefix.concat("/external-identifiers"),
                ORCIDItems.ExternalIdentifiers::new,
                new File(orcidCacheDir,"external-identifiers"), rp_Item0, true));

        // The thread is started last, so run never sees a half-built retriever list. Field
        // initializers such as task_queue and the TriedIds sets have already run at this point,
        // even though they are declared further down.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * A queue entry that pairs a retrieval context with a local ORCID ID.
     */
    static class ORCIDQueueInfo extends QueueInfo<ORCIDQueueInfo> {
        ORCIDQueueInfo(RetrCtxt rc, String orcid) { super(rc, orcid); }

        @Override
        public int compareTo(ORCIDQueueInfo other) {
            // Ties in the base ordering are broken by ID, so two distinct IDs never compare as
            // equal.
            int v = super.compareTo(other);
            if (v != 0) return v;
            return id.compareTo(other.id);
        }
    }

    @Override
    public void terminate() {
        // join is retried after an interrupt, so this returns only when run has actually finished.
        // That happens only in the EPILOGUE stage.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Counts both incoming tasks not yet moved and IDs waiting in the person queue.
        return task_queue.isEmpty() && triedIds_person.queueIsEmpty();
    }

    @Override
    public void awake() {
        // Interrupting the worker cuts short whichever sleep it is in, so it rechecks the queues
        // and the stage at once.
        thread.interrupt();
    }

    Thread thread;

    LinkedBlockingQueue<ORCIDQueueInfo> task_queue = new LinkedBlockingQueue<>();

    @Override
    public void offerRetrieve(ORCIDQueueInfo ii) {
        task_queue.offer(ii);
        // The interrupt wakes the worker so the new task is picked up without waiting out an idle
        // sleep.
        thread.interrupt();
    }

    @Override
    public void run() {
        boolean terminate = false;
        while (!terminate) {
            ORCIDQueueInfo task = task_queue.poll();
            if (task != null) {
                // Blank IDs and IDs already tried or queued are dropped here, so each ID reaches
                // the person queue at most once.
                if (TextUtility.textIsValid(task.id) && !triedIds_person.hasBeenTriedOrQueued(task.id)) {
                    triedIds_person.addToQueue(task.id, task);
                }
            } else {
                // While the stage is PERSONS or OURS, queued IDs are held back and the loop only
                // polls new tasks once per second.
                switch (EdbInspector.stage) {
                    case PERSONS:
                    case OURS:
                        // Person
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    default:
                        break;
                }
                // Queue
                if (!triedIds_person.queueIsEmpty()) {
                    // Each ID gets its own process and error log writers, flushed right after its
                    // retrieval, so output from different IDs is not interleaved.
                    for (ORCIDQueueInfo qi : triedIds_person.queue(Tries_AtOnce)) {
                        LogWriter plog = new LogWriter();
                        LogWriter elog = new LogWriter();
                        // all is false here, so the queue only fetches person records and never
                        // runs the item retrievers.
                        retrieve(qi.rctxt, qi.getId(), false, EdbInspector.retrieveMode, plog, elog);
                        plog.flush(EdbInspector.processLog);
                        elog.flush(EdbInspector.errorLog);
                    }
                } else if (EdbInspector.stage != EdbInspector.STAGE.EPILOGUE) {
                    try {
                        Thread.sleep(ThreadIdlingMilliseconds);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Exit?
                switch (EdbInspector.stage) {
                    case PERSONS:
                        try {
                            Thread.sleep(ThreadIdlingMilliseconds);
                        } catch (InterruptedException e) {
                        }
                        break;
                    case OURS:
                        try {
                            Thread.sleep(ThreadIdlingMilliseconds);
                        } catch (InterruptedException e) {
                        }
                        break;
                    case EPILOGUE:
                        // If new IDs were queued, the loop goes round again to process them before
                        // it considers stopping.
                        if (!triedIds_person.queueIsEmpty()) {
                            break;
                        }
                        try {
                            Thread.sleep(ThreadIdlingMilliseconds);
                        } catch (InterruptedException e) {
                        }
                        // Close ORCID Process, unless a task was offered during the sleep
                        if (triedIds_person.queueIsEmpty() && task_queue.isEmpty()) {
                            terminate = true;
                        }
                        break;
                }
            }
        }
        // Flush
        Person.extrdbFlush();
    }

    /**
     * Records IDs whose full item set has been attempted. It is built with a null set, so it is
     * used only through hasBeenTried and doTry.
     */
    TriedIds<ORCIDQueueInfo> triedIds_all = new TriedIds<>(null);
    /**
     * Holds the work queue as well as the tried set. The LinkedHashSet keeps IDs in insertion
     * order and drops duplicates.
     */
    TriedIds<ORCIDQueueInfo> triedIds_person = new TriedIds<>(new LinkedHashSet<ORCIDQueueInfo>());

    /**
     * For a valid ID, it returns the Person from the cache or from a fresh fetch, and it
     * optionally runs every other item retriever. Invalid ID text gives null without touching the
     * cache.
     */
    Person retrieve(RetrCtxt rctxt, String orcid, boolean all, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
        if (!orcidIdHandler.checkIDText(orcid)) {
            return null;
        }
        // Example: a context at depth 0 uses rp_Item0 (fresh 14), while a depth of 1 or more
        // switches to rp_Item1 (fresh 240).
        RetParam rp = rp_Item0;
        if (rctxt.getDepth() > 0) {
            rp = rp_Item1;
        }
        // if all are tried, only the cached person is read
        if (triedIds_all.hasBeenTried(orcid)) {
            return personRetriever.retrieveItem(orcid, rp, RetrieveMode.StandAlone, LogWriter.nullWriter, LogWriter.nullWriter);
        }
        boolean retrieved = false;
        Person person = null;
        // Only the first attempt accepted by doTry goes through begin and may download. Later
        // calls for the same ID only read the cache.
        if (!triedIds_person.doTry(orcid)) {
            person = personRetriever.retrieveItem(orcid, rp, RetrieveMode.StandAlone, LogWriter.nullWriter, LogWriter.nullWriter);
        } else {
            // An access count that went up shows that a real download happened, not just a cache
            // read.
            int accesses = personRetriever.accessCount();
            person = personRetriever.retrieve(rctxt, orcid, rmode, plog, elog);
            if (personRetriever.accessCount() - accesses > 0) {
                retrieved = true;
            }
        }
        // Item retrievers run once per ID, and only when the caller asks for all items. They run
        // after the person record, in list order.
        if (all && triedIds_all.doTry(orcid)) {
            for (ItemRetriever retr : l_itemRetrievers) {
                int accesses = retr.accessCount();
                retr.retrieve(rctxt, orcid, rmode, plog, elog);
                if (retr.accessCount() - accesses > 0) {
                    retrieved = true;
                }
            }
        }
        return person;
    }

    /**
     * Accepts only UTLFIds owned by the ORCID handler. It takes the local ID from component 1 and
     * checks its text before delegating to the string overload.
     */
    Person retrieve(RetrCtxt rctxt, UTLFId orcid, boolean all, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
        if (!orcidIdHandler.isHandlerOf(orcid)) {
            return null;
        }
        String lid = orcidIdHandler.getLocalId(orcid, 1);
        if (!orcidIdHandler.checkIDText(lid)) {
            return null;
        }
        return retrieve(rctxt, lid, all, rmode, plog, elog);
    }

    /**
     * Quietly ignores null IDs, IDs from other handlers and malformed local IDs. Anything that
     * passes is queued for the worker thread.
     */
    void addToQueue(RetrCtxt rctxt, UTLFId orcid) {
        if (orcid == null) {
            return;
        }
        if (!orcidIdHandler.isHandlerOf(orcid)) {
            return;
        }
        String lid = orcidIdHandler.getLocalId(orcid, 1);
        if (!orcidIdHandler.checkIDText(lid)) {
            return;
        }

        offerRetrieve(new ORCIDQueueInfo(rctxt, lid));
    }

    /**
     * Queues the ORCID of each author in the article's author list and skips authors who have
     * none.
     */
    void addToQueue(RetrCtxt rctxt, Scopus.Article article) {
        for (Scopus.AuInfo auInfo : article.getAuInfos()) {
            UTLFId orcid = auInfo.getORCID();
            if (orcid == null) {
                continue;
            }
            addToQueue(rctxt, orcid);
        }
    }

    void printStatistics(LogWriter os) {
        // Only the person retriever's statistics are printed, using the rp_Item0 access
        // parameters.
        personRetriever.printStatistics(rp_Item0.accParam, os);
    }

    ///////////////////////
    ///// Sub-classes /////
    ///////////////////////

    abstract class ItemRetriever<T extends Logistics.UTLFHandler> extends ExtDBRetriever {
        /**
         * Base for per-endpoint retrievers. Subclasses supply retrieveItem, and retrieve adds the
         * counters, the context depth choice and the begin check around it.
         */
        String name;
        File cacheDir;
        String api_url_template;

        /**
         * File.mkdir creates only the last directory, so the parent cache directory must already
         * exist. A directory that already exists is left as it is.
         */
        ItemRetriever(EDB ec, String n, String api, File dir, RetParam rp) {
            super(ec, new AccessLimiter(rp.maxAccessCount));
            name = n;
            api_url_template = api;
            cacheDir = dir;
            cacheDir.mkdir();
        }

        @Override
        String getName() {
            return name;
        }

        /**
         * Synchronized on the retriever instance, so one retriever never runs two downloads at
         * once. It returns null when url is null or the download fails.
         */
        protected synchronized UTLF retrieveRawData(String id, boolean notfound, File cache, URL url, Map<String, String> properties, File ucache, UTLFId utlfId,
                                                    String mtype, RetParam rp, LogWriter plog, LogWriter elog)
                throws UTLFException, IOException {
            plog.print("RETR");
            // Waits according to the idle setting before each request to space out calls.
            idling(rp.accParam, plog, elog);
            plog.print("... ");
            if (url != null && retrieveToFile(cache, url, properties, sem_retrieve_ORCID, null, plog, elog, true)) {
                // When the response carried a valid rate limit, the allowed maximum is reset to
                // the reported remaining count scaled by REDUCTION_RATIO, so the budget follows
                // the server's limit.
                if (accessLimiter.rateLimit.isValid()) {
                    accessLimiter.rateLimit.print(plog);
                    accessLimiter.renewMax((int) (accessLimiter.rateLimit.remaining * AccessLimiter.REDUCTION_RATIO));
                }
                plog.print(" ");
                // The downloaded bytes are saved as the UTLF cache file, and the resulting UTLF is
                // returned.
                return saveAsUTLF(ucache, utlfId, id, IOUtility.fileToBuffer(cache), mtype, plog, elog);
            }
            return null;
        }

        /**
         * Spreads cache files over subdirectories named by the last plen hex digits of the ID's
         * hash code. A blank ID or a plen of 0 or less returns parent itself.
         */
        protected File createHashCacheSubDir(File parent, String id, int plen) {
            if (!TextUtility.textIsValid(id)) {
                return parent;
            }
            // The eight-zero prefix guarantees enough digits. For example, hash 0x1A2B gives
            // "000000001A2B", and plen 3 keeps "A2B". A negative hash such as FFFFFFFE keeps
            // "FFE".
            String sub = "00000000" + Integer.toHexString(id.hashCode()).toUpperCase();
            File dir = parent;
            if (plen > 0) {
                if (sub.length() >= plen) {
                    sub = sub.substring(sub.length() - plen);
                }
                dir = new File(parent, sub);
                if (!dir.exists()) {
                    dir.mkdir();
                }
            }
            return dir;
        }

        T retrieve(RetrCtxt rctxt, String orcid, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            T item = null;
            counters.cnt_all.incrementAndGet();
            RetParam rp = rp_Item0;
            if (rctxt.getDepth() > 0) {
                rp = rp_Item1;
            }
            // When begin accepts the ID, retrieveItem may fetch in the requested mode and both
            // outcomes are counted. Otherwise only the cache is read, and only hits are counted.
            if (begin(rctxt, "ID=" + orcid, plog, elog)) {
                item = retrieveItem(orcid, rp, rmode, plog, elog);
                if (item != null) {
                    counters.cnt_found.incrementAndGet();
                } else {
                    counters.cnt_notfound.incrementAndGet();
                }
            } else {
                item = retrieveItem(orcid, rp, RetrieveMode.StandAlone, plog, elog);
                if (item != null) {
                    counters.cnt_found.incrementAndGet();
                }
            }
            // Ends the log line that retrieveItem and retrieveRawData build with print calls.
            plog.println();
            return item;
        }

        abstract T retrieveItem(String orcid, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog);
    }

    class PersonRetriever extends ItemRetriever<Person> {
        PersonRetriever(EDB ec, String name, String api, File dir, RetParam rp) {
            super(ec, name, api, dir, rp);
            // Called with RDB.RENEW each time a PersonRetriever is built, before any Person record
            // is updated or deleted.
            Person.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
        }

        @Override
        Person retrieveItem(String orcid, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            // All three cache files share one hashed subdirectory: .utlf holds the parsed record,
            // .xml the raw download and .txt the parser's text output.
            File utlfCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".utlf");
            File xmlCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".xml");
            File textCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".txt");
            try {
                boolean renew = false;
                UTLFId utlfId = Person.idHandler.createId(orcid);
                UTLF u = null;
                Person person = null;
                // No network access happens in StandAlone mode, or when only newcomers are wanted
                // and this ID is already cached.
                if (!isStandAlone(rmode) && !(EdbInspector.onlyNewcomer && utlfCache.exists())) {
                    boolean notfound = true;
                    try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                        // notfound is true only for a cached record that parses but is not
                        // available, or when parsing throws. With no cache file it is false.
                        notfound = utlfCache.exists() && ((person = new Person((u = new UTLF(utlfCache))))==null || !person.isAvailable());
                    } catch (Exception ignore) {
                    }
                    // A download happens when no cache exists, or when needToRefresh judges the
                    // cache file too old for these access parameters, given whether the last
                    // result was not found.
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, notfound)) {
                        // Any person parsed from the old cache is discarded, so the code below
                        // parses the newly saved UTLF instead.
                        person = null;
                        u = retrieveRawData(orcid, notfound, xmlCache, new URL(api_url_template.replace("$orcid$", TextUtility.textURLEncode(orcid))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                }
                // If the download failed, an existing older cache file is still used, because u is
                // then reloaded from disk.
                if (utlfCache.exists()) {
                    if (u == null) {
                        u = new UTLF(utlfCache);
                    }
                    if (person == null) {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            person = new Person(u, wr);
                        }
                    }
                    String name = null;
                    if (person != null && person.isAvailable()) {
                        name = person.getFullName();
                        if (TextUtility.textIsValid(name)) {
                            plog.print(TextUtility.textIsValid(name) ? "(" + name + ")" : "ok.");
                        }
                        // Available records are registered and the Person table is updated. The
                        // XML file's modification time is passed along with the renew flag.
                        uregister.registToRepository(u, renew, 'O', Person::extrdbUpdate, xmlCache.lastModified(), counters);
                    } else {
                        plog.print("not found.");
                        // An unavailable record is checked against the repository and may be
                        // deleted there, together with its Person table row.
                        uregister.checkAndDeleteOnRepository(u, utlfCache, Person::extrdbDelete, counters, plog, elog);
                    }
                } else {
                    // When a fetch was tried but produced no cache file, and the ID still resolves
                    // to an existing record, the disappearance is logged.
                    if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null) {
                        elog.println("ORCID Information has been VANISHED: " + utlfId);
                    }
                }
                return person;
            } catch (UTLFException ex) {
                elog.println(orcid + ":" + ex);
                // An unparsable cache file is deleted so the next call starts from no cache and
                // downloads again.
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(orcid + ":" + ex);
            }
            return null;
        }
    }

    /**
     * Follows the same cache-and-refresh flow as PersonRetriever, but registers without a table
     * update callback.
     */
    class PersonalDetailsRetriever extends ItemRetriever<ORCIDItems.PersonalDetails> {
        PersonalDetailsRetriever(EDB ec, String name, String api, File dir, RetParam rp) {
            super(ec, name, api, dir, rp);
            // Replaces its own limiter with the person retriever's, so its downloads use the
            // shared budget.
            setAccessLimiter(personRetriever.getAccessLimiter());
        }

        @Override
        ORCIDItems.PersonalDetails retrieveItem(String orcid, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".utlf");
            File xmlCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".xml");
            File textCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".txt");
            try {
                boolean renew = false;
                UTLFId utlfId = ORCIDItems.PersonalDetails.idHandler.createId(orcid);
                UTLF u = null;
                ORCIDItems.PersonalDetails person = null;
                if (!isStandAlone(rmode) && !(EdbInspector.onlyNewcomer && utlfCache.exists())) {
                    boolean notfound = true;
                    try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                        // Parsing the existing cache decides notfound in the same way as for
                        // Person records.
                        notfound = utlfCache.exists() && ((person = new ORCIDItems.PersonalDetails((u = new UTLF(utlfCache)), wr))==null || !person.isAvailable());
                    } catch (Exception ignore) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, notfound)) {
                        person = null;
                        u = retrieveRawData(orcid, notfound, xmlCache, new URL(api_url_template.replace("$orcid$", TextUtility.textURLEncode(orcid))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    if (u == null) {
                        u = new UTLF(utlfCache);
                    }
                    if (person == null) {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            person = new ORCIDItems.PersonalDetails(u, wr);
                        }
                    }
                    String name = null;
                    if (person != null && person.isAvailable()) {
                        name = person.getFullName();
                        if (TextUtility.textIsValid(name)) {
                            plog.print(TextUtility.textIsValid(name) ? "(" + name + ")" : "ok.");
                        }
                        // No update callback is given and the timestamp is 0, so only the
                        // repository entry is written.
                        uregister.registToRepository(u, renew, 'O', null, 0, counters);
                    } else {
                        plog.print("not found.");
                        uregister.checkAndDeleteOnRepository(u, utlfCache, counters, plog, elog);
                    }
                } else {
                    if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null) {
                        elog.println("ORCID Information has been VANISHED: " + utlfId);
                    }
                }
                return person;
            } catch (UTLFException ex) {
                elog.println(orcid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(orcid + ":" + ex);
            }
            return null;
        }
    }

    /**
     * A generic retriever whose ID handler and parser are supplied by the caller. This lets one
     * class cover any endpoint whose item type has a (UTLF, PrintWriter) constructor.
     */
    class UniversalItemRetriever<T extends Item> extends ItemRetriever<T> {
        ORCID.ItemIdHandler<T> idHandler;
        ItemParser<T> itemParser;
        /**
         * When false, the item is fetched and cached but never registered in or deleted from the
         * repository.
         */
        boolean doRegist;

        UniversalItemRetriever(EDB ec, String name, ORCID.ItemIdHandler<T> hdr, String api, ItemParser<T> parser,
                               File dir, RetParam rp, boolean doreg) {
            super(ec, name, api, dir, rp);
            idHandler = hdr;
            itemParser = parser;
            doRegist = doreg;
            setAccessLimiter(personRetriever.getAccessLimiter());
        }

        @Override
        T retrieveItem(String orcid, RetParam rp, RetrieveMode rmode, LogWriter plog, LogWriter elog) {
            File utlfCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".utlf");
            File xmlCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".xml");
            File textCache = new File(createHashCacheSubDir(cacheDir, orcid, 3), TextUtility.textURLEncode(orcid) + ".txt");
            try {
                boolean renew = false;
                UTLFId utlfId = idHandler.createId(orcid);
                UTLF u = null;
                T item = null;
                if (!isStandAlone(rmode) && !(EdbInspector.onlyNewcomer && utlfCache.exists())) {
                    boolean notfound = true;
                    try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                        // The supplied parser builds the item. A null result or an unavailable
                        // item marks the cached record as not found.
                        notfound = utlfCache.exists() && ((item = itemParser.parse((u = new UTLF(utlfCache)), wr))==null || !item.isAvailable());
                    } catch (Exception ignore) {
                    }
                    if (!utlfCache.exists() || needToRefresh(rp.accParam, utlfCache.lastModified(), null, notfound)) {
                        item = null;
                        u = retrieveRawData(orcid, notfound, xmlCache, new URL(api_url_template.replace("$orcid$", TextUtility.textURLEncode(orcid))),
                                api_properties, utlfCache, utlfId, MimeType_XML, rp, plog, elog);
                        renew = true;
                    }
                }
                if (utlfCache.exists()) {
                    if (u == null) {
                        u = new UTLF(utlfCache);
                    }
                    if (item == null) {
                        try (TextDelayedWriter wr = new TextDelayedWriter(textCache)) {
                            item = itemParser.parse(u, wr);
                        }
                    }
                    // An item counts as found only if the parser returned it and it reports itself
                    // available.
                    if (item != null && item.isAvailable()) {
                        plog.print("ok.");
                        if (doRegist) {
                            uregister.registToRepository(u, renew, 'O', null, 0, counters);
                        }
                    } else {
                        plog.print("not found.");
                        if (doRegist) {
                            uregister.checkAndDeleteOnRepository(u, utlfCache, counters, plog, elog);
                        }
                    }
                } else {
                    if (renew && EdbInspector.utlfResolver.resolve(utlfId) != null) {
                        elog.println("ORCID Information has been VANISHED: " + utlfId);
                    }
                }
                return item;
            } catch (UTLFException ex) {
                elog.println(orcid + ":" + ex);
                utlfCache.delete();
            } catch (IOException ex) {
                elog.println(orcid + ":" + ex);
            }
            return null;
        }
    }

    @FunctionalInterface
    public interface ItemParser<T extends Item> {
        T parse(UTLF u, PrintWriter wr);
    }
}
