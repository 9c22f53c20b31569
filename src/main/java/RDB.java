/*
 * Decides which extra-database rows are refreshed in this run and hands each chosen update to a
 * shared pool of 16 workers; waitForWorkers blocks until the queued updates finish.
 */
import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.pubmed.PMID;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class RDB extends ExtRDB {

  public RDB(String url) {
    super(url);
  }

  static TaskWorkers taskWorkers = new TaskWorkers(16);

  /**
   * Captured once at class loading, so every slot check in a run uses the same instant.
   */
  static long now = ChronoUtility.nowAsEpochMillisecond();
  static final int REFRESH_SLOTs = 24 * 7;
  /**
   * 337 days (29,116,800,000 ms).
   */
  static long OutOfDateLimit = 337L * EdbInspector.DAY_Milliseconds;
  static int refreshSlotNo = (int) ((now / EdbInspector.DAY_Milliseconds) % REFRESH_SLOTs);
  static int refreshSlotNo1 = (int) (((now / EdbInspector.DAY_Milliseconds) -1) % REFRESH_SLOTs);
  static int refreshSlotNo2 = (int) (((now / EdbInspector.DAY_Milliseconds) -2) % REFRESH_SLOTs);

  static boolean RENEW = false;

  static final int DAYs = 0;

  @FunctionalInterface
  public static interface Sweeper {
    public void sweep(long lastModified);
  }

  @FunctionalInterface
  public static interface Register {
    public void regist(UTLFId utlfId, long lastModified);
  }

  /**
   * PMID ids, forced calls and records modified in the last twelve hours always run; others run
   * only when their slot matches today, so across daily runs each is refreshed about once per 168
   * days. E.g. hashCode -1 is read unsigned as 4294967295, giving slot 87.
   */
  static void addTask(Register register, UTLFId id, long lastModified, boolean force) {
    if (Logistics.extrdbCluster == null) return;
    if (!force && PMID.idHandler.isHandlerOf(id)) force = true;
    boolean doUpdate = force;
    int slot = Integer.remainderUnsigned(id.hashCode(), REFRESH_SLOTs);
    // force update for recent records
    if (!doUpdate && lastModified - (now - 12L * 60L * 60L * 1000L) >= 0) doUpdate = true;
    // With DAYs at 0 only today's slot is tested.
    for (int day = 0; day <= DAYs && !doUpdate; day++) {
      if (slot == (int) (((now / EdbInspector.DAY_Milliseconds) -day) % REFRESH_SLOTs)) doUpdate = true;
    }
    if (doUpdate) taskWorkers.startWorker(register::regist, id, lastModified);
  }

  static void waitForWorkers() { taskWorkers.waitForWorkers(); }

}
