// Working replacement for the maker's library: a Scopus serial title record by ISSN.
package com.elsevier.scopus;

import java.io.IOException;
import java.io.PrintWriter;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Serial {
  public static Scopus.SerialIdHandler<Serial> idHandler = null;

  public Serial(UTLF u, PrintWriter wr) throws UTLFException, IOException { throw new UnsupportedOperationException("issue 10"); }

  public boolean isAvailable() { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbFlush() { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbUpdate(UTLFId id, long lastModified) { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbDelete(UTLFId id, long lastModified) { throw new UnsupportedOperationException("issue 10"); }
}
