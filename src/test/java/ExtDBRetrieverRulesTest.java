/*
 * Calls ExtDBRetriever's bookkeeping directly, without running the program: TriedIds,
 * AccessLimiter, idling and needToRefresh. retriever builds an anonymous subclass with a fixed
 * name and a limiter with the given maximum, and q pairs an id with a retrieval context of a given
 * depth. needToRefresh reads the static EdbInspector.retrieveMode, so restoreMode resets it after
 * each test, and the tests do not depend on their order.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The retrieval bookkeeping every crawl rests on: tried/queued ids, the access limit, idling and the refresh decision. */
class ExtDBRetrieverRulesTest {
  /**
   * Milliseconds in one day, as a long so that products such as 800 * DAY cannot overflow int.
   */
  static final long DAY = 24 * 60 * 60 * 1000L;

  static ExtDBRetriever retriever(int max) {
    return new ExtDBRetriever(null, new ExtDBRetriever.AccessLimiter(max)) { String getName() { return "test"; } };
  }

  static ExtDBRetriever.DummyQueueInfo q(int depth, String id) { return new ExtDBRetriever.DummyQueueInfo(new ExtDBRetriever.RetrCtxt(depth), id); }

  @AfterEach
  void restoreMode() { EdbInspector.retrieveMode = ExtDBRetriever.RetrieveMode.DoRetrieve; }

  @Test
  void triedIdsKeepTheShallowestRequestAndNeverRequeueATriedId() {
    // With B at depth 1 and A at depth 2, queue(1) returns B first.
    ExtDBRetriever.TriedIds<ExtDBRetriever.DummyQueueInfo> ids = new ExtDBRetriever.TriedIds<>(new TreeSet<ExtDBRetriever.DummyQueueInfo>());
    ids.addToQueue("B", q(2, "B"));
    ids.addToQueue("B", q(1, "B"));
    ids.addToQueue("B", q(3, "B"));
    ids.addToQueue("A", q(2, "A"));
    assertEquals(1, ids.getQueuedValue("B").rctxt.getDepth(), "the shallower request wins");
    assertEquals(2, ids.queueSize());
    assertEquals(List.of("B"), ids.queue(1).stream().map(v -> v.getId()).toList(), "the first entries in queue order");
    assertTrue(ids.hasBeenTriedOrQueued("A") && !ids.hasBeenTried("A"));
    // doTry returns true only on an id's first try, and the tried id leaves the queue.
    assertTrue(ids.doTry("B"));
    assertFalse(ids.doTry("B"), "only the first try counts");
    // queue(0) returns every remaining entry, so a count of 0 does not mean none.
    assertEquals(List.of("A"), ids.queue(0).stream().map(v -> v.getId()).toList(), "a tried id leaves the queue");
    ids.addToQueue("B", q(0, "B"));
    assertEquals(1, ids.queueSize(), "a tried id is not queued again");
    // Without a queue only the tried set is kept.
    ExtDBRetriever.TriedIds<ExtDBRetriever.DummyQueueInfo> plain = new ExtDBRetriever.TriedIds<>(null);
    plain.addToQueue("C", q(0, "C"));
    assertTrue(plain.queueIsEmpty() && plain.queue(0).isEmpty() && !plain.hasBeenTriedOrQueued("C"));
  }

  @Test
  void accessLimitStopsRetrievalAndRenewalIsClamped() {
    ExtDBRetriever r = retriever(100);
    ExtDBRetriever.AccessLimiter lim = r.getAccessLimiter();
    // Setting the counter directly acts as 40 accesses already made.
    lim.accessCounter.set(40);
    // renewMax clamps the new maximum between the current count and the configured maximum: 20
    // becomes 40 and 500 becomes 100.
    lim.renewMax(20);
    assertEquals(40, r.maxAccessCount(), "never below the accesses already made");
    lim.renewMax(500);
    assertEquals(100, r.maxAccessCount(), "never above the configured maximum");
    assertFalse(r.tooManyAccesses());
    lim.accessCounter.set(100);
    assertTrue(r.tooManyAccesses());
    // Once the count reaches the maximum of 100, begin returns false.
    assertFalse(r.begin(new ExtDBRetriever.RetrCtxt(0), "X", LogWriter.nullWriter, LogWriter.nullWriter), "begin refuses past the limit");
    // With a maximum of -1, neither a huge count nor a renewal to 5 switches the limit on.
    ExtDBRetriever.AccessLimiter unlimited = new ExtDBRetriever.AccessLimiter(-1);
    unlimited.accessCounter.set(1000000);
    unlimited.renewMax(5);
    assertFalse(unlimited.exceeded(), "a negative maximum means no limit");
  }

  @Test
  void idlingKeepsTheMinimumIntervalSinceTheLastAccess() {
    ExtDBRetriever r = retriever(10);
    StringWriter sw = new StringWriter();
    long start = System.currentTimeMillis();
    // Setting lastAccess to now makes idling wait the full minimum interval.
    r.getAccessLimiter().lastAccess = start;
    r.idling(new ExtDBRetriever.AccParam(0, 30, 730, 90), new LogWriter(new PrintWriter(sw)), LogWriter.nullWriter);
    // The 5 ms slack allows for clock granularity; the log line reports the wait in seconds with
    // three decimals.
    assertTrue(System.currentTimeMillis() - start >= ExtDBRetriever.Retrieve_MinimumInterval - 5);
    assertEquals("(I:0.600[sec])", sw.toString());
    assertTrue(r.getAccessLimiter().lastAccess >= start + ExtDBRetriever.Retrieve_MinimumInterval - 5);
  }

  @Test
  void refreshDecisionFollowsAgeLimitsAndMode() {
    ExtDBRetriever r = retriever(10);
    // The cases below show how 30, 730 and 90 act in days. A 10-day-old record is fresh and an
    // 800-day-old one is too old; a not-found record is retried at 100 days but not at 50.
    ExtDBRetriever.AccParam ap = new ExtDBRetriever.AccParam(1, 30, 730, 90);
    long now = System.currentTimeMillis();
    assertFalse(r.needToRefresh(ap, now - 10 * DAY, null, false), "fresh");
    assertTrue(r.needToRefresh(ap, now - 800 * DAY, null, false), "too old");
    assertTrue(r.needToRefresh(ap, now - 100 * DAY, null, true), "not found, retry is due");
    assertFalse(r.needToRefresh(ap, now - 50 * DAY, null, true), "not found, retry not yet due");
    int yes = 0;
    // Between the two limits, refresh is random: at 380 days, midway between 30 and 730, about
    // half of 2000 calls refresh, and the 800–1200 bounds leave room for chance.
    for (int i = 0; i < 2000; i++) if (r.needToRefresh(ap, now - 380 * DAY, null, false)) yes++;
    assertTrue(yes > 800 && yes < 1200, "halfway between Fresh and TooOld refreshes about half the time: " + yes);
    // An old publication stretches the age scale: a 100-day-old record of a 10-year-old article stays fresh.
    java.time.LocalDate pub = java.time.LocalDate.now().minusYears(10);
    jp.ac.tokushima_u.edb.EdbDate old = new jp.ac.tokushima_u.edb.EdbDate(pub.getYear(), pub.getMonthValue(), pub.getDayOfMonth());
    // All 200 tries must be false, so the stretched scale puts a 100-day-old record below any
    // chance of refresh.
    for (int i = 0; i < 200; i++) assertFalse(r.needToRefresh(ap, now - 100 * DAY, old, false));
    // StandAlone mode suppresses refresh even for an 800-day-old record; restoreMode resets the
    // mode afterwards.
    EdbInspector.retrieveMode = ExtDBRetriever.RetrieveMode.StandAlone;
    assertFalse(r.needToRefresh(ap, now - 800 * DAY, null, false), "stand-alone never refreshes");
  }
}
