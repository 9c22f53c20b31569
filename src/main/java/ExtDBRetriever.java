/*
 * Fetches records from external web databases over HTTP(S) for subclasses that supply getName, and
 * paces and caps those requests. A typical retrieval calls begin to check the access cap, then
 * needToRefresh to decide whether a cached copy is stale, then idling to space the request from
 * the previous one. It then calls retrieveToFile, which downloads through a semaphore into a
 * temporary file and renames it onto the target. Per-site pacing state lives in an AccessLimiter:
 * the request counter, the cap, lastAccess and the rate-limit header values. setupForHTTPS
 * installs a process-wide SSL socket factory and cookie handler, which apply to connections opened
 * after it runs.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.extdb.ExtDBSSLHandler;

abstract public class ExtDBRetriever {
    protected EDB edb;
    // Mode Retrieve
    enum RetrieveMode {
        DoRetrieve,     // オンライン情報を参照する
        StandAlone      // オフライン
    };
    static boolean isStandAlone(RetrieveMode rm) { return (rm == RetrieveMode.StandAlone); }
    // 各種ミリ秒
    private static final long DayMilliSecond = (1000L * 60 * 60 * 24);
    /**
     * A year is taken as exactly 365 days, so leap days are ignored in the publication-age
     * weighting of needToRefresh.
     */
    private static final long YearMilliSecond = DayMilliSecond * 365;
    // スレッドミリ秒
    static long ThreadIdlingMilliseconds = 10 * 1000L;         // スレッド休息ミリ秒
    /**
     * Floor for the wait computed in idling, so even a very small random delay still leaves at
     * least 600 ms between requests.
     */
    static long Retrieve_MinimumInterval = 600;                // 対サイト最小アクセス間隔ミリ秒
    // タイムアウト設定
    static int TO_CONNECT = 15 * 1000;
    static int TO_READ = 90 * 1000;
    static long TO_IDLING = 300 * 1000;
    static final long Max_TooOldDays = 2 * 365;
    // 情報をリトリーブに行く深さ
    static class RetrCtxt {
        /**
         * dig returns a new context one level deeper and leaves this one unchanged, so sibling
         * retrievals started from the same parent all see the parent's depth plus one; reachTo(2)
         * is true at depth 2 and deeper.
         */
        int depth = 0;
        RetrCtxt(int d) { depth = d; }
        RetrCtxt dig() { return new RetrCtxt(depth+1); }
        int getDepth() { return depth; }
        boolean reachTo(int d) { return(depth >= d); }
    }
    // キュー登録
    static class QueueInfo<T extends QueueInfo> implements Comparable<T> {
        RetrCtxt rctxt;
        String id;
        QueueInfo(RetrCtxt rc, String i) { rctxt = rc; id = i; }
        /**
         * Orders by depth ascending, so shallower entries come first in a sorted set; two entries
         * of equal depth compare as equal here.
         */
        @Override public int compareTo(T other) { return(rctxt.getDepth() - other.rctxt.getDepth()); }
        String getId() { return id; }
    };
    static class DummyQueueInfo extends QueueInfo<DummyQueueInfo> {
        DummyQueueInfo(RetrCtxt rc, String id) { super(rc, id); }
        @Override public int compareTo(DummyQueueInfo other) { 
            int v = super.compareTo(other);
            if ( v != 0 ) return v;
            // Breaks depth ties by id, so in a sorted set two different IDs at the same depth are
            // kept as distinct elements rather than one replacing the other.
            return(id.compareTo(other.id));
        }
    };
    // ID 在籍管理
    static class TriedIds<V extends QueueInfo<V>> {
        /**
         * s_tried holds every id passed to doTry; s_queue is the caller's set, shared by
         * reference; m_q2value maps each queued id to its element so the element can be found and
         * removed; the map exists only when a queue was supplied.
         */
        private Set<String> s_tried = new HashSet<String>();
        private Set<V> s_queue;
        private Map<String,V> m_q2value;
        TriedIds(Set<V> queue) {
            s_queue = queue;
            if ( s_queue != null ) m_q2value = new HashMap<String,V>();
        }
        /**
         * Returns true only on the first call for an id, then removes any queued element for it;
         * the error line is printed when the map lists an id whose element is no longer in the
         * set.
         */
        boolean doTry(String id) {  // リトリーブ済にしてキューから削除
            synchronized(this) {
                boolean st = !s_tried.contains(id);
                s_tried.add(id);
                if ( s_queue != null ) {
                    if ( m_q2value != null ) {
                        if ( m_q2value.containsKey(id) ) {
                            if ( !s_queue.remove(m_q2value.get(id)) ) {
                                System.err.println("ID="+id+" is not found.");
                            }
                            m_q2value.remove(id);
                        }
                    }
                }
                return st;
            }
        }
        boolean hasBeenTried(String id) { 
            synchronized(this) {
                return s_tried.contains(id);
            }
        }
        boolean hasBeenTriedOrQueued(String id) { 
            synchronized(this) {
                return s_tried.contains(id) || (m_q2value!=null && m_q2value.containsKey(id)); 
            }
        }
        /**
         * Ignored for ids already tried, when there is no queue, or for a null value. An existing
         * entry is replaced only if it compares greater than or equal to the new one: existing
         * depth 3 and new depth 2 gives 1, so it is replaced; existing 1 and new 2 gives -1, so
         * the old one stays.
         */
        void addToQueue(String id, V value) {  // 処理予定キューに追加
            synchronized(this) {
                if ( s_tried.contains(id) ) return;
                if ( s_queue != null && m_q2value != null && value != null ) {
                    V v = m_q2value.get(id);
                    if ( v != null ) {
                        if ( v.compareTo(value) >= 0 ) {                  // 同値の場合後を採る
                            // Removing the old element before adding keeps the set and the map at
                            // one element per id.
                            s_queue.remove(v);
                            s_queue.add(value); 
                            m_q2value.put(id,value);
                        }
                    } else { 
                        s_queue.add(value); 
                        m_q2value.put(id,value);
                    }    
                }
            }
        }
        V getQueuedValue(String id) {
            synchronized(this) {
                return(m_q2value!=null ? m_q2value.get(id) : null);
            }
        }
        /**
         * Returns a snapshot copy, so callers may iterate it without holding the lock. With 10
         * queued and size 3 it holds the first 3 in the set's iteration order; a size of 0 or
         * less, or one at least the queue size, copies everything.
         */
        List<V> queue(int size) {
            synchronized(this) {
                List<V> list = new ArrayList<V>();
                if ( s_queue == null ) return list;
                if ( size > 0 && s_queue.size() > size ) {
                    for ( V v : s_queue ) {
                        list.add(v);
                        if(--size<=0){ break; }
                    }
                } else  list.addAll(s_queue);
                return list;
            }
        }
        boolean queueIsEmpty() {
            synchronized(this) {
                if ( s_queue == null ) return true;
                return s_queue.isEmpty();
            }
        }
        int queueSize() {
            synchronized(this) {
                if ( s_queue == null ) return 0;
                return s_queue.size();
            }
        }
    }
    // 更新日時による更新の判断
    static class AccParam {
        final double ret_Idling;
        final long ret_Fresh;
        final long ret_TooOld;
        final long ret_RetryNotFound;
        /**
         * Converts configured units to milliseconds: idle seconds becomes a double, and day counts
         * become longs; fresh = 30 gives 30 × 86,400,000 = 2,592,000,000 ms.
         */
        AccParam(double idle, long fresh, long tooOld, long retryNF) {
            ret_Idling = idle*1000.0;
            ret_Fresh = fresh*DayMilliSecond;
            ret_TooOld = tooOld*DayMilliSecond;
            ret_RetryNotFound = retryNF*DayMilliSecond; 
        }
    }
    // Rate limit
    static class RateLimit {
        /**
         * Filled by checkResponseHeader from X-RateLimit headers. reset is treated as epoch
         * seconds, since print multiplies it by 1000. isValid becomes true only after a positive
         * limit has been seen.
         */
        long limit = 0;
        long remaining = 0;
        long reset = 0;
        boolean isValid() { return(limit > 0); }
        void print(LogWriter log) {
            log.print("["+remaining+"/"+limit+" "+ChronoUtility.dateTimeToISO8601(ChronoUtility.epochMillisecondToDateTime(reset*1000L))+"]");
        }
    }
    // Access limit
    static class AccessLimiter {
        static double REDUCTION_RATIO = 199/*200-1*/;
        AtomicInteger accessCounter = new AtomicInteger();
        int configMaxAccess;
        /**
         * A negative maxAccessCount means no cap: exceeded is then false and renewMax leaves it
         * alone. configMaxAccess is the ceiling that renewMax never exceeds.
         */
        int maxAccessCount;
        long lastAccess;
        RateLimit rateLimit = new RateLimit();
        AccessLimiter(int max) {
            configMaxAccess = max;
            maxAccessCount = max;
            accessCounter.set(0);
        }
        boolean exceeded() { return maxAccessCount >= 0 && accessCounter.get() >= maxAccessCount; }
        /**
         * Clamps the new cap into the range from the current count up to the configured maximum.
         * With a configured maximum of 1000 and 250 accesses so far, a request of 100 becomes 250
         * and a request of 5000 becomes 1000.
         */
        void renewMax(int newMax) {
            if ( maxAccessCount < 0 ) return;
            if ( newMax >= configMaxAccess ) newMax = configMaxAccess;
            int v = accessCounter.get();        // 現在のアクセス数未満にはしない
            if ( newMax < v ) newMax = v;
            maxAccessCount = newMax;
        }
    }
    AccessLimiter accessLimiter;
    void setAccessLimiter(AccessLimiter limiter) { accessLimiter = limiter; }
    AccessLimiter getAccessLimiter() { return accessLimiter; }
    /**
     * Set when a server answers 429; from then on tooManyAccesses is true, and nothing in this
     * class clears it.
     */
    private boolean tooManyAlertIsDetected = false;
    // 取得件数
    class Counters {
        AtomicInteger cnt_all = new AtomicInteger(0);
        AtomicInteger cnt_found = new AtomicInteger(0);
        AtomicInteger cnt_notfound = new AtomicInteger(0);
        AtomicInteger cnt_retrieved = new AtomicInteger(0);
        AtomicInteger cnt_update = new AtomicInteger(0);  
    };
    Counters counters = new Counters();
    private Random random;
    int accessCount() { return(accessLimiter.accessCounter.get()); }
    int maxAccessCount() { return(accessLimiter.maxAccessCount); }
    /**
     * Lets a caller undo the increment that retrieveToFile makes before each request.
     */
    void decrementAccessCount() { accessLimiter.accessCounter.decrementAndGet(); }
    boolean tooManyAccesses() { 
        if ( tooManyAlertIsDetected ) return true;
        return accessLimiter.exceeded(); 
    }
    void printStatistics(AccParam ap, LogWriter os) {
        os.println("["+getName()+"]");
        // ret_Fresh and DayMilliSecond are both long, so the printed day counts are whole days,
        // truncated; the idling value is a double and keeps its fraction.
        os.print  ("\tFresh: "+TextUtility.textFromReal3g(1,(ap.ret_Fresh/DayMilliSecond))+" days");
        os.print(", TooOld: "+TextUtility.textFromReal3g(1,(ap.ret_TooOld/DayMilliSecond))+" days");
        os.print(", RetryNotFound: "+TextUtility.textFromReal3g(1,(ap.ret_RetryNotFound/DayMilliSecond))+" days");
        os.print(", Idling: "+TextUtility.textFromReal3g(1,(ap.ret_Idling/1000.0))+" sec");
        os.println();
        os.print  ("\tAll: "+counters.cnt_all.get());
        os.print(", Found: "+counters.cnt_found.get());
        os.print(", NotFound: "+counters.cnt_notfound.get());
        os.print(", RETR: "+accessLimiter.accessCounter.get()+"/"+accessLimiter.maxAccessCount+" ("+counters.cnt_update.get()+"/"+counters.cnt_retrieved.get()+")");
        if ( accessLimiter.rateLimit.isValid() ) { os.print(" "); accessLimiter.rateLimit.print(os); }
        os.println();
    }
    ExtDBRetriever(EDB ec, AccessLimiter accLimiter) { 
        edb = ec; 
        accessLimiter = accLimiter;
        // Backdating lastAccess by 100 s means the first idling call waits only if its random
        // delay exceeds 100 s. The delay is at most twice the average, so averages up to 50 s
        // never wait the first time. If the limiter is shared, this also overwrites the lastAccess
        // other retrievers set.
        accessLimiter.lastAccess = ChronoUtility.nowAsEpochMillisecond() - 100*1000;
        random = new Random(accessLimiter.lastAccess);
    }
    abstract String getName();
    /**
     * Accepts every cookie and is shared by all retrievers in the process once setupForHTTPS
     * installs it as the default.
     */
    protected static CookieManager cookieHandler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Builds the SSL handler from the root certificates that Logistics returns, and makes its
     * socket factory the default for every HttpsURLConnection. Any exception is only printed, so
     * extdbSSL may stay null and HTTPS then uses the JVM defaults.
     */
    static void setupForHTTPS() {
        try {
            List<String> certs = Logistics.getRootCertificates();
            extdbSSL = new ExtDBSSLHandler(certs,null);
            HttpsURLConnection.setDefaultSSLSocketFactory(extdbSSL.getSSLSocketFactory());
            CookieHandler.setDefault(cookieHandler);
        } catch ( Exception ex ) {
            System.err.println(ex);
        }
    }
    static ExtDBSSLHandler extdbSSL = null;
    /**
     * Only logs a progress prefix and checks the cap; it does not count an access, which
     * retrieveToFile does when it actually connects.
     */
    boolean begin(RetrCtxt ctxt, String idstr, LogWriter plog, LogWriter elog) {
        plog.print(EdbInspector.number.get()+":"+getName()+"["+accessCount()+"/"+maxAccessCount()+"]("+ctxt.getDepth()+") ");
        plog.print(idstr+"... ");
        if ( tooManyAccesses() ) {
            plog.print("[too many] ");
            return false;
        } else {
            return true;
        }
    }
    /**
     * The length of a vector of two standard normal samples follows a Rayleigh distribution with
     * mean √(π/2) ≈ 1.2533. Dividing by that gives mean 1, and capping at 2 keeps the delay
     * between 0 and twice the average. For x = 1 and y = 1: √2 / 1.2533 ≈ 1.128, so the delay is
     * 1.128 × ave.
     */
    private double rayleigh_idle(double ave) {
        double x = random.nextGaussian();
        double y = random.nextGaussian();
        double r = Math.sqrt(x*x+y*y) / Math.sqrt(Math.PI/2);
        r = Math.min(r,2.0);
        return (r * ave);
    }
    protected void idling(AccParam ap, LogWriter plog, LogWriter elog) {
        double idle_time = rayleigh_idle(ap.ret_Idling);
        if ( idle_time < Retrieve_MinimumInterval ) idle_time = Retrieve_MinimumInterval;
        plog.print("(I:"+TextUtility.textFromReal3g(1,(idle_time/1000.0))+"[sec])");
        // The deadline is measured from the last access, not from now, so time already spent
        // processing counts toward the gap. For a 3000 ms delay, 1000 ms after the last access,
        // the sleep is about 2000 ms.
        long until = (long)(accessLimiter.lastAccess + idle_time);
        for ( ; ; ) {
            long idling = until - ChronoUtility.nowAsEpochMillisecond();
            if ( idling <= 0 ) break;
            // Loops because sleep can be interrupted; an interrupt is swallowed and the remaining
            // time is recomputed until the deadline passes.
            try { Thread.sleep(idling); } catch ( InterruptedException ex ) { }
        }
        accessLimiter.lastAccess = ChronoUtility.nowAsEpochMillisecond();
    }
    /**
     * Every 4.8 years since publication doubles the distance of the effective age from TooOld,
     * which makes older publications less likely to be refreshed.
     */
    private static double REFRESH_HALF_YEARs = 4.8;
    /**
     * StandAlone never refreshes. Without a usable publication date, a found record younger than
     * Fresh is kept, one at least TooOld is refreshed, and in between the chance rises linearly.
     * With Fresh 30 d and TooOld 365 d, age 200 d gives (200−30)/335 ≈ 0.507 plus a uniform [0,1)
     * draw, so about 50.7% of calls refresh.
     */
    protected boolean needToRefresh(AccParam ap, long lastmodified, EdbDate pubdate, boolean notfound) {
        if ( EdbInspector.retrieveMode == RetrieveMode.StandAlone ) return false;
        long now = ChronoUtility.nowAsEpochMillisecond();
        double age = now-lastmodified;
        if ( !notfound && age < ap.ret_Fresh ) return false;
        if ( !notfound && age >= ap.ret_TooOld ) return true;
        if ( notfound && age >= ap.ret_RetryNotFound ) return true;
        if ( pubdate != null && pubdate.isUsable() ) {
            // 出版からの経過年数に応じて実効的な経過時間を補正する
            double pubage = now-pubdate.toLocalDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if ( pubage < 0 ) pubage = 0;
            double mag = Math.pow(2,pubage/(REFRESH_HALF_YEARs*YearMilliSecond));
            // Moves the age away from TooOld by the factor mag, which is at least 1 because pubage
            // is clamped to 0. With age 200 d and publication 4.8 years ago, mag is 2, so the age
            // becomes 365 − 165×2 = 35 d. That gives (35−30)/335 ≈ 1.5% chance.
            age = ap.ret_TooOld - (ap.ret_TooOld-age)*mag;
        }
        if ( !notfound && age < ap.ret_Fresh ) return false;
        if ( !notfound && age >= ap.ret_TooOld ) return true;
        if ( notfound && age < ap.ret_RetryNotFound ) return false;
        age = (age-ap.ret_Fresh) / (ap.ret_TooOld-ap.ret_Fresh);
        age += random.nextDouble();
        return(age >= 1.0);
    }
    /**
     * The header with a null key is the status line. Only lines starting with "HTTP/1.1 " are
     * parsed, so "HTTP/1.1 200 OK" gives 200 and other protocol versions leave 0. Header names are
     * matched case-sensitively, and only the first value of each rate-limit header is used.
     */
    private int checkResponseHeader(HttpURLConnection con) {
        int resultCode = 0;
        for ( Map.Entry<String,List<String>> hdr : con.getHeaderFields().entrySet() ) {
            String key = hdr.getKey();
            if ( key == null ) {
                for ( String v : hdr.getValue() ) {
                    if ( v.startsWith("HTTP/1.1 ") ) {
                        resultCode = TextUtility.textToInteger(v.substring(9,12));
                    }
                }
            } else {
                switch ( key ) {
                case "X-RateLimit-Reset":
                    for ( String v : hdr.getValue() ) { 
                        accessLimiter.rateLimit.reset = TextUtility.textToLong(v);
                        break;
                    }
                    break;
                case "X-RateLimit-Remaining":
                    for ( String v : hdr.getValue() ) { 
                        accessLimiter.rateLimit.remaining = TextUtility.textToLong(v);
                        break;
                    }
                    break;
                case "X-RateLimit-Limit":
                    for ( String v : hdr.getValue() ) { 
                        accessLimiter.rateLimit.limit = TextUtility.textToLong(v);
                        break;
                    }
                    break;
                }
            }
        }
        return resultCode;
    }
    /**
     * properties must be non-null, since its keys are iterated. The semaphore bounds concurrent
     * downloads among threads sharing it and is released in finally. The counter is incremented
     * before connecting, so failed attempts also count toward the cap.
     */
    protected boolean retrieveToFile(File file, URL url, Map<String,String> properties, Semaphore sem, Proxy proxy, LogWriter plog, LogWriter elog, boolean ignoreNotFound) {
        boolean st = false;
        sem.acquireUninterruptibly();
        try {
          accessLimiter.accessCounter.incrementAndGet();
          HttpURLConnection connection = null;
          try {
            connection = (HttpURLConnection)url.openConnection(proxy != null ? proxy : Proxy.NO_PROXY);
            for ( String key : properties.keySet() ) {
                connection.setRequestProperty(key,properties.get(key));
            }
            connection.setConnectTimeout(TO_CONNECT);
            connection.setReadTimeout(TO_READ);
            connection.connect();
            int status = checkResponseHeader(connection);
            st = (status == HttpURLConnection.HTTP_OK);
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                if ( file != null ) {
                    // The temporary file is created beside the target so the rename stays within
                    // one directory. The target is replaced only after the whole body has been
                    // written.
                    File tmp = File.createTempFile("temp", null, file.getParentFile());
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                        for ( ; ; ) {
                            byte [] buf = new byte[8192];
                            int len = in.read(buf,0,buf.length);
                            if ( len <= 0 ) break;
                            out.write(buf,0,len);
                        }
                        // Closing here flushes the buffered bytes before the rename; the later
                        // automatic close of an already closed stream does nothing.
                        out.close();
                        tmp.renameTo(file);
                    } finally {
                        // Left only by a failed download or rename.
                        tmp.delete();
                    }
                } else {
                    // With no target file, the body is read and discarded, which still completes
                    // the request.
                    for ( ; ; ) {
                        byte [] buf = new byte[8192];
                        int len = in.read(buf,0,buf.length);
                        if ( len <= 0 ) break;
                    }
                }
            }
            st = true;
          } catch ( IOException ex ) {
            int rCode = -1;
            if ( connection != null ) {
                try { rCode = connection.getResponseCode(); }
                catch ( IOException ex2 ) { elog.println(ex2); }
            }
            // HttpURLConnection throws FileNotFoundException for 404 and 410 responses. With
            // ignoreNotFound, those and 409 leave an empty file at the target and report success,
            // so a later run sees a cached but empty record.
            if ( ignoreNotFound && (ex instanceof FileNotFoundException || rCode == HttpURLConnection.HTTP_CONFLICT /*409*/) ) {
                try { IOUtility.openPrintWriter(file).close(); st = true; }
                catch ( IOException ex2 ) { st = true; }
            } else {
                elog.println(ex);
                elog.println("URL: "+url);
                // 429 is Too Many Requests; setting the flag makes tooManyAccesses true, so begin
                // refuses further work for this retriever.
                if ( rCode == 429 ) {
                    try { elog.println("Response code: "+rCode+" ("+connection.getResponseMessage()+")"); }
                    catch ( IOException ex2 ) { elog.println(ex2); }
                    tooManyAlertIsDetected = true;
                }
            }
          }
        } finally {
            sem.release();
        }
        return st;
    }
    /**
     * Connects with no proxy and treats missing records as empty results.
     */
    protected boolean retrieveToFile(File file, URL url, Map<String,String> properties, Semaphore sem, LogWriter plog, LogWriter elog) { 
        return retrieveToFile(file, url, properties, sem, Proxy.NO_PROXY, plog, elog, true);
    }
    /**
     * Unlike the full variant, this one sends no request properties, lets openConnection pick the
     * proxy, and reads no rate-limit headers. Every IOException, including a 404, is logged and
     * returns false, and a 429 does not set the alert flag.
     */
    protected boolean retrieveToFile(File file, URL url, Semaphore sem, LogWriter plog, LogWriter elog) {
        boolean st = false;
        sem.acquireUninterruptibly();
        try {
          accessLimiter.accessCounter.incrementAndGet();
          try {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(TO_CONNECT);
            connection.setReadTimeout(TO_READ);
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                if ( file != null ) {
                    File tmp = File.createTempFile("temp", null, file.getParentFile());
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                        for ( ; ; ) {
                            byte [] buf = new byte[8192];
                            int len = in.read(buf,0,buf.length);
                            if ( len <= 0 ) break;
                            out.write(buf,0,len);
                        }
                        out.close();
                        tmp.renameTo(file);
                    } finally {
                        // Left only by a failed download or rename.
                        tmp.delete();
                    }
                } else {
                    for ( ; ; ) {
                        byte [] buf = new byte[8192];
                        int len = in.read(buf,0,buf.length);
                        if ( len <= 0 ) break;
                    }
                }
            }
            st = true;
          } catch ( IOException ex ) {
            elog.println(ex);
            elog.println("URL: "+url);
          }
        } finally {
            sem.release();
        }
        return st;
    }
    /**
     * Uses the same write-then-rename step as retrieveToFile, so a failed save does not overwrite
     * the existing file. It returns the created UTLF, or null after logging the error.
     */
    protected UTLF saveAsUTLF(File file, UTLFId id, String title, CharSequence content, String mimetype, LogWriter plog, LogWriter elog) {
        try {
            UTLF u = UTLFFactory.createEncapsulatedUTLF(id, title, content, mimetype, "public");
            File tmp = File.createTempFile("temp", null, file.getParentFile());
            u.save(tmp);
            tmp.renameTo(file);
            return u;
        } catch ( UTLFException | IOException ex ) {
            elog.println(file+":"+ex);
            return null;
        }
    }
    // ISSN および DOI のチェック済み集合
    Set<EdbEID> check_ISSN = Collections.synchronizedSet(new HashSet<EdbEID>());
    Set<EdbEID> check_DOI = Collections.synchronizedSet(new HashSet<EdbEID>());
    public Set<EdbEID> getCheckedSet_ISSN() { return check_ISSN; }
    public Set<EdbEID> getCheckedSet_DOI() { return check_DOI; }
    interface ThreadQueuedRetriever<V> extends Runnable {
        void offerRetrieve(V value);
        void awake();
        void terminate();
        boolean isEmpty();
    }
}
