// Working replacement for the maker's library: a Scopus abstract record (FULL view).
package com.elsevier.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class ArticleAbstract extends Common {
  public static Scopus.ArticleIdHandler<ArticleAbstract> idHandler = null;

  public Item item = new Item();

  public static class Item {
    public Bibrecord bibrecord = new Bibrecord();
  }

  public static class Bibrecord {
    public Head head = new Head();
  }

  public static class Head {
    public List<SCOPUS_AuthorGroup> l_authorGroups = new ArrayList<>();
  }

  public static class SCOPUS_Affiliation {
    public boolean isInJapan() { throw new UnsupportedOperationException("issue 10"); }
  }

  public static class SCOPUS_AuthorGroup {
    public SCOPUS_Affiliation affiliation;
    public List<SCOPUS_Author> l_authors = new ArrayList<>();
  }

  public ArticleAbstract(UTLF u, PrintWriter wr) throws UTLFException, IOException { throw new UnsupportedOperationException("issue 10"); }

  public boolean isAvailable() { throw new UnsupportedOperationException("issue 10"); }

  public String getDate() { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbCreateTable(ExtRDB.Cluster cluster, boolean renew) { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbFlush() { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbUpdate(UTLFId id, long lastModified) { throw new UnsupportedOperationException("issue 10"); }

  public static void extrdbDelete(UTLFId id, long lastModified) { throw new UnsupportedOperationException("issue 10"); }
}
