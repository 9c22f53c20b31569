/*
 * Command-line maintenance tool for an EDB database. It connects to EDB, then runs one command
 * named by the first argument that is not an option: checking and filling Japanese pronunciations,
 * loading TUIR values or Scopus author ids from UTLF files, filling or chasing CiNii CRIDs,
 * filling DOIs, checking person equivalents and articles, or pulling external-database records and
 * grant awards. main parses options into static fields, logs in, sizes the RDB worker pool,
 * creates the logs and then dispatches. The command methods read those statics and the shared edb
 * connection, so main must set them first. Every update method here writes to EDB only when
 * -regist was given.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.logistics.CiNii;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.edb.EID;
import jp.ac.tokushima_u.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.UTLFResolver;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.EdbGate;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTrace;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.XML;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

import static jp.ac.tokushima_u.db.common.TextUtility.textIsDOI;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsDigit;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.db.common.TextUtility.textPronounceCompare;
import static jp.ac.tokushima_u.db.common.TextUtility.textToInteger;
import static jp.ac.tokushima_u.db.common.TextUtility.textToOneWord;
import static jp.ac.tokushima_u.db.logistics.Logistics.createRepositoryClient;
import static jp.ac.tokushima_u.db.logistics.Logistics.extrdbCluster;
import static jp.ac.tokushima_u.db.logistics.Logistics.setUTLFResolver;
import static jp.ac.tokushima_u.db.logistics.Logistics.setupExtRDBCluster;

public class EdbInspector {
    /**
     * Printed by the -version option, which main checks before it parses any other argument.
     */
    private static final double EdbInspector_VERSION = 1.0 ;
    private static EDB edb ;
    private static String[] usage = {
        "Usage: EdbInspector -version"
    };
    /**
     * Prints every usage line to stderr and ends the JVM with the given status. main calls it when
     * a connection or login fails, always with status 1.
     */
    private static void usage_and_exit( int status ){
        for ( String s : usage )
            System.err.println( s );
        System.exit( status );
    }

    /**
     * Each of the three overloads replaces the static edb with a fresh EDB and then connects it.
     * On failure it prints a message and returns false, and edb is left holding the unconnected
     * instance. This overload uses no credentials and is the fallback when neither -pkcs12 nor
     * -user is given.
     */
    private static boolean edb_connect(){
        edb = new EDB();
        if ( ! edb.connect() ){
            System.err.println( "Cannot connect to EDB" );
            return false;
        }
        return true;
    }

    /**
     * Password login as the given user. main then checks that edb.operator() is that same user
     * before it asks for the staff password.
     */
    private static boolean edb_connect( EdbEID uid , char[] pas ){
        edb = new EDB();
        if ( ! edb.connect( uid , pas ) ){
            System.err.println( "Cannot connect to EDB" );
            return false;
        }
        return true;
    }

    /**
     * Login with a PKCS#12 file. The password comes from the first line of the -pass file or from
     * a prompt.
     */
    private static boolean edb_connect( String pkcs12file , char[] pas ){
        edb = new EDB();
        if ( ! edb.connect( pkcs12file , pas ) ){
            System.err.println( "Cannot connect to EDB" );
            return false;
        }
        return true;
    }

    /**
     * Stays EdbEID.NULL unless -user is given, and main takes the password-login path only when
     * this is valid.
     */
    private static EdbEID userEID = EdbEID.NULL;
    /**
     * Sets, so giving the same path twice keeps one entry. Both sets are used only to set up the
     * SSL socket factory, and only when they are non-empty and -pkcs12 and -pass are also given.
     */
    private static Set<File> pkiCACerts = new HashSet<>();
    private static Set<File> pkiCRLURLs = new HashSet<>();
    private static String pkcs12file = null;
    /**
     * This holds a file path, not the password itself. main reads the password from the file's
     * first line, and the same path is passed as a File to the SSL socket factory.
     */
    private static String pkcs12pass = null;
    /**
     * Set by -staff. It asks for one more staff login after connecting and exits with status 1 if
     * the session is not staff afterwards.
     */
    private static boolean staff = false;
    /**
     * Set by -regist. It gates every egUpdate in this class and every askRegist prompt, so without
     * it the commands only report.
     */
    private static boolean doRegister = false;
    private static String utlfdbCacheDir ;
    private static boolean rmiSSL ;
    static URegister uregister ;
    /**
     * DoRetrieve by default. -stand-alone and -only-update-cache switch it to StandAlone, and main
     * reads it once to size the RDB worker pool. check-grant-awards switches it later, after the
     * pool is already sized, so that command keeps the pool size chosen from the options.
     */
    static ExtDBRetriever.RetrieveMode retrieveMode = ExtDBRetriever.RetrieveMode.DoRetrieve;
    static boolean onlyUpdateCache = false ;
    static boolean doDelete = false;
    /**
     * Set from -delete-limit and zero unless that option is given.
     */
    static AtomicInteger deleteLimit = new AtomicInteger(0);
    static boolean onlyNewcomer = false;
    static File affiliationAuthorsDir = null ;
    static File affiliationAFIDs = null ;
    static File scopusArticleIdsDir = null ;
    static File extraAuthorsDir = null ;
    static LogWriter processLog, errorLog ;

    /**
     * retrieveExtDB moves stage through these values in declared order, one per phase. The field
     * is package-visible, so other classes can read which phase is running.
     */
    enum STAGE { PERSONS , OURS , WORLD , EPILOGUE };
    static STAGE stage = STAGE.PERSONS ;

    /**
     * Installed by main after connecting. Ordinary trace text is dropped, while warnings, alerts
     * and abnormal-disconnect notices go to stderr.
     */
    static class EdbTracer implements EdbTrace {

        @Override
        public void edbTracePrint(CharSequence s){
        }

        @Override
        public void edbTraceWarningPrint(CharSequence s){
            System.err.println( s );
        }

        @Override
        public void edbTraceAlertPrint(CharSequence s){
            System.err.println( s );
        }

        @Override
        public void edbAbnormallyDisconnected(CharSequence s){
            System.err.println( s );
        }
    }

    // Every prompt reads from this one reader, so answers piped at once reach each prompt in turn.
    static final BufferedReader stdin = new BufferedReader( new InputStreamReader( System.in , StandardCharsets.UTF_8 ) );

    /**
     * Order matters here: console encoding, then options, then authentication, then worker pool
     * and logs, then the tracer, and only then the command. Every command reads the static state
     * set up by the earlier steps.
     */
    public static void main(String[] args) throws Exception {
        // Wraps stdout and stderr in autoflushing UTF-8 streams so Japanese output is encoded the
        // same way on any platform. This must happen before anything is printed.
        System.setOut( new PrintStream( System.out , true , "UTF-8" ) );
        System.setErr( new PrintStream( System.err , true , "UTF-8" ) );

        // -version is recognised only as the first argument and exits before any connection is
        // attempted.
        if ( args.length >= 1 && args[0].equals( "-version" ) ){
            System.out.println( Double.toString( EdbInspector_VERSION ) );
            System.exit( 0 );
        }

        String  cmd = "";
        String  table_xn  = "";
        String  column_xn = "";
        String  rdbURL = null;

        List<String> rargs = new ArrayList<>();
        // An option that takes a value consumes the next argument through ++i only when one
        // exists. Otherwise it falls through and is treated like a plain word. The first plain
        // word becomes cmd and later ones go to rargs. Example: "load-tuir -table article a.utlf
        // b.utlf" gives cmd=load-tuir, table_xn=article and rargs=[a.utlf, b.utlf].
        for ( int i = 0 ; i < args.length ; i ++ ){
            if ( args[i].equals( "-user" ) && (i+1) < args.length ){
                userEID = new EdbEID( textToInteger( args[++i] ) );
            } else
            if ( "-pki-ca-crt".equals( args[i] ) && (i+1) < args.length ){ // PEM/CRTファイル
                pkiCACerts.add( new File( args[++i] ) );
            } else
            if ( "-pki-crl-url".equals( args[i] ) && (i+1) < args.length ){
                pkiCRLURLs.add( new File( args[++i] ) );
            } else
            if ( args[i].equals( "-pkcs12" ) && (i+1) < args.length ){
                pkcs12file = args[++i];
            } else
            if ( args[i].equals( "-pass" ) && (i+1) < args.length ){
                pkcs12pass = args[++i];
            } else
            if ( args[i].equals( "-table" ) && (i+1) < args.length ){
                table_xn  = args[++i];
            } else
            if ( args[i].equals( "-column" ) && (i+1) < args.length ){
                column_xn = args[++i];
            } else
            if ( args[i].equals( "-staff" ) ){
                staff = true;
            } else
            if ( args[i].equals( "-regist" ) ){
                doRegister = true;
            } else
            if ( "-cachedir".equals( args[i] ) && ( i+1 < args.length )){
                utlfdbCacheDir = args[++i];
            } else
            if ( "-do-delete".equals( args[i] ) ){
                doDelete = true;
            } else
            if ( "-delete-limit".equals( args[i] ) && ( i+1 < args.length )){
                deleteLimit.set( textToInteger( args[++i] ) );
            } else
            if ( args[i].equals( "-rmi-ssl" ) ){
                rmiSSL = true;
            } else
            if ( args[i].equals( "-only-newcomer" ) ){
                onlyNewcomer = true;
            } else
            if ( args[i].equals( "-stand-alone" ) ){
                retrieveMode = ExtDBRetriever.RetrieveMode.StandAlone ;
            } else
            if ( args[i].equals( "-only-update-cache" ) ){
                // Update-cache-only mode also forces stand-alone retrieval.
                retrieveMode = ExtDBRetriever.RetrieveMode.StandAlone ;
                onlyUpdateCache = true ;
            } else
            if ( args[i].equals( "-rdb-url" ) && ( i+1 < args.length )){
                rdbURL = args[++i];
            } else
            if ( args[i].equals( "-affiliation-authors-dir" ) && ( i+1 < args.length )){
                affiliationAuthorsDir = new File( args[++i] );
            } else
            if ( args[i].equals( "-affiliation-afids" ) && ( i+1 < args.length )){
                affiliationAFIDs = new File( args[++i] );
            } else
            if ( args[i].equals( "-extra-authors-dir" ) && ( i+1 < args.length )){
                extraAuthorsDir = new File( args[++i] );
            } else
            if ( args[i].equals( "-scopus-article-ids-dir" ) && ( i+1 < args.length )){
                scopusArticleIdsDir = new File( args[++i] );
            } else
            if ( ! textIsValid( cmd )){
                cmd = args[i] ;
            } else {
                rargs.add( args[i] );
            }
        }

        // Login precedence: a PKCS#12 file wins over -user, and plain connect() is used only when
        // neither is given. Any failure on these paths exits with status 1.
        if ( textIsValid( pkcs12file ) ){

            String s = null;
            // The first line of the -pass file is the password. If no -pass was given, or the
            // file's first readLine returns null, the user is prompted instead.
            if ( textIsValid( pkcs12pass ) ){
                BufferedReader sin = new BufferedReader( new InputStreamReader( EdbFile.openForRead( new File( pkcs12pass ) ) ) );
                s = sin.readLine();
                sin.close();
            }
            if ( s == null ){
                System.out.print( "pkcs12 decryption password: " );
                s = stdin.readLine();
            }
            if ( ! edb_connect( pkcs12file , s.toCharArray() ) )
                usage_and_exit( 1 );
            System.out.println();
        } else
        if ( userEID.isValid() ){
            String s;

            System.out.print( userEID + "'s password: " );
            s = stdin.readLine();
            if ( ! edb_connect( userEID , s.toCharArray() ) )
                usage_and_exit( 1 );
            // Rejects the session if the server reports a different operator than the requested
            // -user. The password path then also requires a successful staff login and a staff
            // session.
            if ( ! edb.operator().equals( userEID ) )
                usage_and_exit( 1 );

            System.out.print( "Staff's password: " );
            s = stdin.readLine();
            if ( ! edb.loginAsStaff( s.toCharArray() ) )
                usage_and_exit( 1 );
            if ( ! edb.isStaff() )
                usage_and_exit( 1 );
            System.out.println();
        } else {
            if ( ! edb_connect() )
                usage_and_exit( 1 );
        }
        // -staff runs after whichever login path succeeded. Unlike the paths above, a failed staff
        // login here exits with status 1 without printing usage. purgeObjects is called only after
        // the staff login has been confirmed.
        if ( staff ){
            System.out.print( "Staff password: " );
            String s = stdin.readLine();
            edb.loginAsStaff( s.toCharArray() );
            if ( ! edb.isStaff() )
                System.exit( 1 );
            System.out.println();
            edb.purgeObjects();
        }

        // The two logs passed to the registers and retrievers. Both wrap the UTF-8 console streams
        // set up above, with autoflush on.
        processLog = new LogWriter( new PrintWriter( new OutputStreamWriter( System.out , "UTF-8" ) , true ) );
        errorLog   = new LogWriter( new PrintWriter( new OutputStreamWriter( System.err , "UTF-8" ) , true ) );

        // The external RDB cluster exists only when -rdb-url is given. 10 * 60 * 1000L is ten
        // minutes in milliseconds. Every later extrdbCluster use in main is guarded by a null
        // check or preceded by an exit.
        if ( textIsValid( rdbURL ) )
            setupExtRDBCluster( RDB::new , rdbURL , 16 , 10 * 60 * 1000L );

        // Stand-alone mode gets 256 workers and a queue of 16*1024*1024 tasks. Otherwise there are
        // 20 minimum-priority workers with a queue of 4*1024*1024. The workers are daemons, so
        // only the explicit RDB.waitForWorkers in the default branch holds the program until they
        // finish.
        if ( ExtDBRetriever.isStandAlone( retrieveMode ) ){
            RDB.taskWorkers.setWorkers( 256 );
            RDB.taskWorkers.setWorkerAsDaemon( true );
            RDB.taskWorkers.setWorkerKeepAlive( true );
            RDB.taskWorkers.setTaskQueueSize( 16*1024*1024 );
        } else {
            RDB.taskWorkers.setWorkers( 20 );
            RDB.taskWorkers.setWorkerAsDaemon( true );
            RDB.taskWorkers.setWorkerKeepAlive( true );
            RDB.taskWorkers.setWorkerPriority( Thread.MIN_PRIORITY );
            RDB.taskWorkers.setTaskQueueSize( 4*1024*1024 );
        }

        // Set after connecting, because every edb_connect overload replaces edb with a new
        // instance.
        edb.setTrace( new EdbTracer() );

        if ( "pronounce".equals( cmd )){

            // The check runs between egBegin and egEnd. Registration runs only if no Japanese text
            // was found with two different pronunciations, and it happens after egEnd.
            edb.egBegin();
            boolean st = pronounceCheck( table_xn , column_xn , false ) ;
            edb.egEnd();
            if ( st )
                pronounceRegist( table_xn , column_xn );
        } else
        if ( "load-tuir".equals( cmd )){
            // Each remaining argument is read as one UTLF file, all against the same -table.
            for ( String arg : rargs )
                tuirRegist( table_xn , new File(arg) );
        } else
        if ( "update-crid-from-naid".equals( cmd )){
            // These two commands need only the repository resolver, so they skip the URegister,
            // the retrievers and the shutdown sequence of the default branch.
            UTLFRepositoryClient repository = createRepositoryClient( true , rmiSSL );
            utlfResolver = new UTLFRepositoryResolver( repository , 1 );
            setUTLFResolver( utlfResolver );
            updateCRIDFromNAID( table_xn );
        } else
        if ( "chase-CRID-redirection".equals( cmd )){
            UTLFRepositoryClient repository = createRepositoryClient( true , rmiSSL );
            utlfResolver = new UTLFRepositoryResolver( repository , 1 );
            setUTLFResolver( utlfResolver );
            chaseCRIDRedirection( table_xn );
        } else
        if ( "load-scopus-authorid".equals( cmd )){
            for ( String arg : rargs )
                scopusAuthorIDRegist( table_xn , new File(arg) );
        } else {

            // The SSL factory is initialised before createRepositoryClient, which is given rmiSSL,
            // and only when CA certificates, a PKCS#12 file, a pass file and CRL entries are all
            // present.
            if ( pkiCACerts.size() > 0 && textIsValid( pkcs12file ) && textIsValid( pkcs12pass ) && pkiCRLURLs.size() > 0 )
                RMSSLClientSocketFactory.initialize( pkiCACerts.toArray( new File[0] ) , new File(pkcs12file) , new File(pkcs12pass) , pkiCRLURLs.toArray( new File[0] ) );

            UTLFRepositoryClient repository = createRepositoryClient( true , rmiSSL );
            utlfResolver = new UTLFRepositoryResolver( repository , 1 );
            setUTLFResolver( utlfResolver );
            // With no -cachedir, URegister receives a null cache directory.
            uregister = new URegister( repository , utlfdbCacheDir!=null? new File(utlfdbCacheDir) : null , processLog , errorLog );

            // Used by checkPersonEqIds to look up equivalent ids through the same resolver.
            eqIdRetriever = new Logistics.EqIdRetriever( utlfResolver , true );

            // Called before any retriever is constructed, so every retriever created below is
            // built after this setup.
            ExtDBRetriever.setupForHTTPS();
            if ( "retrieve-grant-awards".equals( cmd )){

                KAKENDir.mkdir();
                kakenr = new KAKENRetriever( edb , KAKENDir , uregister );

                // The KAKEN commands always run over the "person" table and ignore -table.
                retrieveKAKEN( "person" );
            } else
            if ( "check-grant-awards".equals( cmd )){

                // Same as retrieve-grant-awards except that retrieval is forced into stand-alone
                // mode.
                retrieveMode = ExtDBRetriever.RetrieveMode.StandAlone ;

                KAKENDir.mkdir();
                kakenr = new KAKENRetriever( edb , KAKENDir , uregister );

                retrieveKAKEN( "person" );
            } else
            if ( "kaken-master".equals( cmd )){

                KAKENDir.mkdir();
                kakenr = new KAKENRetriever( edb , KAKENDir , uregister );

                kakenr.analyzeMaster( rargs );
            } else {

                // 情報を保管するディレクトリ
                PubMedDir.mkdir();
                CiNiiDir.mkdir();
                WebOfScienceDir.mkdir();
                ScopusDir.mkdir();
                ORCIDDir.mkdir();

                // All five retrievers are built for every command in this branch, even when the
                // command uses only some of them. An unrecognised cmd also lands here: it creates
                // the directories and retrievers, does nothing else and runs the shutdown below.
                pubmedr = new PubMedRetriever( edb , PubMedDir , uregister );
                ciniir  = new CiNiiRetriever( edb , CiNiiDir , uregister );
                scopusr = new ScopusRetriever( edb , ScopusDir , uregister );
                orcidr  = new ORCIDRetriever( edb , ORCIDDir ,uregister );
                edbr    = new EDBRetriever( edb );

                if ( "retrieve-doi".equals( cmd ))
                    retrieveDOI( table_xn );
                else if ( "check-article".equals( cmd )){
                    checkPersonEqIds();
                    new ArticleChecker( edb , processLog , errorLog ).checkArticle( table_xn );
                } else if ( "retrieve-extdb".equals( cmd )){
                    // Without -rdb-url there is no cluster to flush: exit here rather than fail later
                    // with the retriever threads still running.
                    if ( extrdbCluster == null )
                        usage_and_exit( 1 );
                    retrieveExtDB( table_xn );
                }

            }
            // Shutdown order: stop the register, drain the RDB workers, then flush the cluster. It
            // then sweeps entries older than the cutoff now - RDB.OutOfDateLimit, so flushing
            // before sweeping keeps the just-written entries in the result.
            uregister.terminate();
            RDB.waitForWorkers();
            if ( extrdbCluster != null ){
                extrdbCluster.flushAll();
                extrdbCluster.sweepAll( ChronoUtility.nowAsEpochMillisecond() - RDB.OutOfDateLimit );
            }
        }

        // The explicit exit also ends any daemon or keep-alive worker threads still alive.
        edb.egClose();
        System.exit( 0 );
    }

    // 仮名辞書
    static Map<String,String> pronounceDictionary = new HashMap<>();

    /**
     * Set in main before any command that resolves ids, and also handed to Logistics through
     * setUTLFResolver.
     */
    static UTLFResolver utlfResolver ;

    static Logistics.EqIdRetriever eqIdRetriever ;

    static PubMedRetriever pubmedr;
    static CiNiiRetriever ciniir;
    static ScopusRetriever scopusr;
    static ORCIDRetriever orcidr;
    static EDBRetriever edbr ;
    static KAKENRetriever kakenr ;
    /**
     * Scans column cxn of table txn and builds pronounceDictionary from data that have both usable
     * Japanese and a usable pronunciation. Mapped data and data linked to an EID are skipped. It
     * returns false when one Japanese text shows up with pronunciations that textPronounceCompare
     * calls different, and it prints every such conflict rather than stopping at the first.
     */
    static boolean pronounceCheck( String txn , String cxn , boolean onephrase ){
        boolean duplicated = false;
        EdbCatalogue ca = edb.egLook( txn , cxn );
        ca.prefetchObjects( edb );
        for ( EdbEID eid : ca.eidList() ){
            EdbTuple tuple = edb.getTuple( eid );
            if ( tuple == null ){
                continue;
            }
            for ( EdbDatum datum : tuple.iterable( cxn ) ){
                if ( datum.isMapped() || datum.eidIsValid() )
                    continue;

                if ( ! datum.JapaneseIsUsable() || ! datum.PronounceIsUsable() )
                    continue;

                String ja = datum.getUsableJapanese();
                String pr = datum.getUsablePronounce();
                // main passes false, so the keys stay as the raw usable Japanese text, which is
                // the form pronounceRegist looks up.
                if ( onephrase ){
                    ja = textToOneWord( ja );
                    pr = textToOneWord( pr );
                }
                String pr0 = pronounceDictionary.get( ja );
                if ( pr0 == null ){
                    pronounceDictionary.put( ja , pr );
                } else {
                    // When two pronunciations compare as equal the entry is kept as is. The
                    // dictionary always keeps the first pronunciation seen, and a conflict is
                    // reported but never overwrites it.
                    if ( textPronounceCompare( pr0 , pr ) == 0 )
                        continue;
                    System.out.println( "Duplicate: Japanese: " + ja + ", Pronounce: " + pr0 + " != Pronounce: " + pr );
                    duplicated = true;
                }
            }
        }
        return ! duplicated;
    }

    /**
     * Returns false without prompting unless -regist was given. Only "y" or "yes" in any case
     * counts as consent. End of input makes readLine return null, which matches neither word, and
     * a read error is printed, so both mean no.
     */
    static boolean askRegist( String message ){
        if ( ! doRegister )
            return false;

        try {

            System.out.print( message );
            String s = stdin.readLine();

            return "yes".equalsIgnoreCase( s ) || "y".equalsIgnoreCase( s );
        } catch ( IOException ex ){
            System.err.println( ex );
            return false;
        }
    }

    /**
     * Second pass over the whole table: it gives data that have usable Japanese but no usable
     * pronunciation the pronunciation stored in the dictionary. p_ja and p_yes remember the last
     * prompt, so only consecutive data with the same Japanese share one answer. Example: Japanese
     * A, A, B, A asks three times: A, then B, then A again.
     */
    static void pronounceRegist( String txn , String cxn ){

        EdbCatalogue ca = edb.egLook( txn );
        ca.prefetchObjects( edb );
        String p_ja = "";
        boolean p_yes = false ;
        for ( EdbEID eid : ca.eidList() ){
            boolean t_yes = false ;
            EdbTuple tuple = edb.getTuple( eid );
            if ( tuple == null ){
                continue;
            }
            // All edits go to the duplicate, and only the duplicate is sent to egUpdate.
            tuple = tuple.duplicate();
            boolean checked = false ;
            for ( EdbDatum datum : tuple.iterable( cxn ) ){
                if ( datum.isMapped() || datum.eidIsValid() )
                    continue;
                // This is the reverse of pronounceCheck: a datum is skipped when its pronunciation
                // is already usable, because only missing pronunciations are filled.
                if ( ! datum.JapaneseIsUsable() || datum.PronounceIsUsable() )
                    continue;
                String ja  = datum.getUsableJapanese();
                String pr0 = pronounceDictionary.get( ja );
                if ( pr0 == null )
                    continue;

                if ( ! ja.equals( p_ja ) ){
                    System.out.println();
                    System.out.println( "Registered: Japanese: " + ja + ", Pronounce: " + pr0 );
                    p_ja = ja ;
                    p_yes = askRegist( "Regist (y/n): " );
                }
                if ( p_yes ){
                    // Keeps the datum's EID, English and Japanese and replaces only the
                    // pronunciation.
                    datum.set( datum.eid() , datum.getEnglish() , datum.getJapanese() , pr0 );
                    t_yes = true ;
                }

                checked = true ;
            }
            // Tuples with no candidate datum print nothing. Every other tuple prints ○ when the
            // update returned a result, and × when the user declined, the tuple cannot be updated
            // or egUpdate returned null.
            if ( ! checked )
                continue;
            if ( t_yes && edb.egUpdatable( tuple ) ){
                EdbGate.ResEETX res = edb.egUpdate( tuple );
                if ( res == null )
                    System.out.print( "×" );
                else
                    System.out.print( "○" );
            } else
                System.out.print( "×" );
        }
        System.out.println();
    }

    /**
     * Reads a UTLF file in which each top-level dictionary holds "Rows" of EID/TUIR pairs, and
     * sets each named article's article.tuir to that one value. Changed articles are collected
     * into ca_result and, with -regist, updated. Finally they are listed as an XML catalogue in
     * result.xml, so running without -regist previews the changes. Rows may name any article, not
     * only ones in table txn.
     */
    static void tuirRegist( String txn , File src ){
        EdbCatalogue ca = edb.egLook( txn );
        ca.prefetchObjects( edb );

        final String XN_TUIR = "article.tuir";

        EdbCatalogue ca_result = new EdbCatalogue( edb );

        try {
            UTLF u = new UTLF( src );

            for ( UDict dict : u.getObjectList( UDict.class ) ){

                TextProgress tprog = new TextProgress( System.err , 32 , 256 );
                tprog.begin();
                for ( UDict d : dict.getObjectList( UDict.class , new UPath( "Rows" ) ) ) {

                    String e = d.getText( "EID" , "" ) ;
                    String t = d.getText( "TUIR" , "" ) ;
                    // Both fields must be non-empty digit strings. Rejected rows are reported and
                    // skipped, and they do not advance the progress counter.
                    if ( ! textIsValid( e ) || ! textIsDigit( e ) ){
                        System.err.println( "Invalid EID: " + e + " (TUIR=" + t + ")" );
                        continue;
                    }
                    if ( ! textIsValid( t ) || ! textIsDigit( t ) ){
                        System.err.println( "Invalid TUIR: " + t + " (EID=" + e + ")" );
                        continue;
                    }
                    EdbArticle article = edb.getArticle( new EdbEID( textToInteger( e ) ) );
                    if ( article == null ){
                        System.err.println( "Article not found: (EID=" + e + ", TUIR=" + t + ")" );
                        continue;
                    }
                    if ( ! article.getAvailable() ){
                        System.err.println( "Article not available: (EID=" + e + ", TUIR=" + t + ")" );
                        continue;
                    }
                    EdbArticle article2 = (EdbArticle) article.duplicate();
                    // When the article has no TUIR column yet, one is created from the table's
                    // column definition and appended.
                    EdbTC tc = article2.seek( XN_TUIR );
                    if ( tc == null ){
                        tc = new EdbTC( article2 , article2.getTable().seek( XN_TUIR ) );
                        article2.append( tc );
                    }
                    // Clearing the column first means it ends up holding exactly this one value,
                    // whatever it held before.
                    tc.removeAll();
                    tc.add( new EdbDatum( tc , t , null , null ) );
                    // An article whose value did not change stays out of the result listing and is
                    // never sent for update.
                    if ( article2.equivalents( article ) ){
                        System.err.println( "Article not changed: (EID=" + e + ", TUIR=" + t + ")" );
                        continue;
                    }
                    ca_result.add( article2.eid() , article2 );

                    tprog.incrementAndGet();
                    // Updates that cannot be sent, or whose egUpdate succeeds, print nothing. Only
                    // a null result from egUpdate prints ×.
                    if ( doRegister && edb.egUpdatable( article2 ) ){
                        EdbGate.ResEETX res = edb.egUpdate( article2 );
                        if ( res == null )
                            System.err.print( "×" );
                    }
                }
                tprog.end();
            }
        } catch ( UTLFException | IOException ex ){
            System.err.println( ex );
        }

        // List labels start at 1 and follow ca_result's EID order.
        try {
            PrintWriter writer = IOUtility.openPrintWriter( new File( "result.xml" ) );
            EdbPrint ep = EdbPrint.getInstance( edb , "CATALOGUE" , EdbDoc.getInstance( edb , XML.class , writer ) );
            ep.printStart();
            ep.listingStart( 0 );
            int idx = 1 ;
            for ( EdbEID eid : ca_result.eidList() ){
                ep.print( EdbDoc.createListItem( new EdbDoc.ItemLabel( idx )).add( ep.createContent( (EdbArticle) ca_result.lookup( eid ) ) ) );
                ++ idx ;
            }
            ep.listingEnd();
            ep.printEnd();
            writer.close();
        } catch ( IOException ex ){
            System.err.println( ex );
        }

        System.err.println();
    }

    /**
     * For articles in txn that have a NAID but no CRID, it resolves the NAID's record through the
     * repository and imports it with the CiNii importer. The importer's CRID is then written into
     * article.crid. A failed resolve or import is swallowed and that article is skipped. The
     * progress counter counts every EID, including skipped ones.
     */
    static void updateCRIDFromNAID( String txn ){
        EdbCatalogue ca = edb.egLook( txn );
        ca.prefetchObjects( edb );

        final String XN_CRID = "article.crid";

        try {
            Logistics.IdHandler idHdr_NAID_RDFXML = CiNii.idHandler_API_NAID_RDFXML;
            jp.ac.tokushima_u.edb.extdb.CiNii cinii_naid = new jp.ac.tokushima_u.edb.extdb.CiNii( edb , false );

            TextProgress tprog = new TextProgress( System.err , 32 , 256 );
            tprog.begin();
            for ( EdbEID eid : ca.eidList() ){
                tprog.incrementAndGet();
                EdbArticle article = edb.getArticle( eid );
                if ( article == null )
                    continue;
                String crid = article.getCRID();
                // Articles that already have a CRID are left alone. CRIDs that are already set are
                // handled by chaseCRIDRedirection instead.
                if ( textIsValid( crid ) )
                    continue;
                String naid = article.getNAID();
                if ( ! textIsValid( naid ) )
                    continue;
                UTLF u = null;
                try {
                    u = utlfResolver.resolve( idHdr_NAID_RDFXML.createId( naid ) );
                } catch ( IOException e ){
                }
                if ( u == null )
                    continue;
                EdbArticle cinii_article = null;
                try {
                    cinii_article = cinii_naid.importArticle( u , IOUtility.openPrintWriter( null ) );
                } catch ( IOException e ){
                }
                if ( cinii_article == null )
                    continue;
                crid = cinii_article.getCRID();
                if ( ! textIsValid( crid ) )
                    continue;
                System.out.println( "NAID=" + naid + " -> CRID=" + crid );
                EdbArticle article2 = (EdbArticle) article.duplicate();
                EdbTC tc = article2.seek( XN_CRID );
                if ( tc == null ){
                    tc = new EdbTC( article2 , article2.getTable().seek( XN_CRID ) );
                    article2.append( tc );
                }
                tc.removeAll();
                tc.add( new EdbDatum( tc , crid , null , null ) );
                if ( article2.equivalents( article ) ){
                    System.err.println( "Article not changed: (EID=" + eid + ", CRID=" + crid + ")" );
                    continue;
                }

                if ( doRegister && edb.egUpdatable( article2 ) ){
                    EdbGate.ResEETX res = edb.egUpdate( article2 );
                    if ( res == null )
                        System.err.print( "×" );
                }
            }
            tprog.end();
        } catch ( UTLFException ex ){
            System.err.println( ex );
        }

        System.err.println();
    }

    // CRIDから新CRIDを検索
    static void chaseCRIDRedirection( String txn ){
        // The query limits the catalogue to tuples whose crid column has any value.
        EdbCatalogue ca = edb.egLook( txn + ".{@.crid=ANY}" );
        ca.prefetchObjects( edb );

        final String XN_CRID = "article.crid";
        final String XN_NAID = "article.naid";

        try {
            Logistics.IdHandler idHdr_CRID_RDFXML = CiNii.idHandler_API_CRID_RDFXML;
            jp.ac.tokushima_u.edb.extdb.CiNii cinii_naid = new jp.ac.tokushima_u.edb.extdb.CiNii( edb , false );

            // Synchronised because the workers append to it at the same time. Its order follows
            // when workers finish, not catalogue order.
            List<EdbEID> l_changes = Collections.synchronizedList( new ArrayList<>() );

            TextProgress tprog = new TextProgress( System.out , "checking" , 32 , 256 , ca.size() );
            TaskWorkers mgr = new TaskWorkers( 64 );
            tprog.begin();
            for ( EdbEID e : ca.eidList() ){
                tprog.incrementAndGet();

                // Each worker gets its EID as the argument passed with startWorker, and it only
                // records a change; it never updates EDB.
                mgr.startWorker( eid -> {
                    EdbArticle article = edb.getArticle( eid );
                    if ( article == null )
                        return;
                    if ( ! article.getAvailable() )
                        return;
                    String oldCrid = article.getCRID();
                    if ( ! textIsValid( oldCrid ) )
                        return;
                    UTLF u = null;
                    try {
                        u = utlfResolver.resolve( idHdr_CRID_RDFXML.createId( oldCrid ) );
                    } catch ( IOException resolveEx ){
                    }
                    if ( u == null )
                        return;
                    EdbArticle cinii_article = null;
                    try {
                        cinii_article = cinii_naid.importArticle( u , IOUtility.openPrintWriter( null ) );
                    } catch ( IOException importEx ){
                    }
                    if ( cinii_article == null )
                        return;
                    String newCrid = cinii_article.getCRID();
                    if ( ! textIsValid( newCrid ) )
                        return;
                    if ( oldCrid.equals( newCrid ) )
                        return;
                    l_changes.add( eid );
                } , e );
            }
            // The list must not be read until every worker has finished, so phase two waits here.
            mgr.waitForWorkers();
            tprog.end();

            {
                TextProgress tprog1 = new TextProgress( System.err , "updating" , 32 , 256 , l_changes.size() );
                int count = 256 ;
                tprog1.begin();
                for ( EdbEID eid : l_changes ){
                    tprog1.incrementAndGet();
                    EdbArticle article = edb.getArticle( eid );
                    if ( article == null || ! article.getAvailable() )
                        continue;
                    String crid1 = article.getCRID();
                    if ( ! textIsValid( crid1 ) )
                        continue;
                    // Phase two resolves and imports again instead of reusing phase-one results.
                    // It acts only if the CRID still differs at this point.
                    UTLF u = null;
                    try {
                        u = utlfResolver.resolve( idHdr_CRID_RDFXML.createId( crid1 ) );
                    } catch ( IOException e ){
                    }
                    if ( u == null )
                        continue;
                    EdbArticle cinii_article = null;
                    try {
                        cinii_article = cinii_naid.importArticle( u , IOUtility.openPrintWriter( null ) );
                    } catch ( IOException e ){
                    }
                    if ( cinii_article == null )
                        continue;
                    String crid2 = cinii_article.getCRID();
                    if ( ! textIsValid( crid2 ) || crid1.equals( crid2 ) )
                        continue;
                    System.out.println( "EID=" + eid + " CRID = " + crid1 + " -> " + crid2 );

                    EdbArticle article2 = (EdbArticle) article.duplicate();

                    // CRID 更新
                    EdbTC tc = article2.seek( XN_CRID );
                    if ( tc == null ){
                        tc = new EdbTC( article2 , article2.getTable().seek( XN_CRID ) );
                        article2.append( tc );
                    }
                    tc.removeAll();
                    tc.add( new EdbDatum( tc , crid2 , null , null ) );

                    // NAID は除去
                    tc = article2.seek( XN_NAID );
                    if ( tc != null )
                        article2.remove( tc );

                    if ( article2.equivalents( article ) ){
                        System.err.println( "Article not changed: (EID=" + eid + ", CRID=" + crid1 + ")" );
                        continue;
                    }

                    if ( doRegister && edb.egUpdatable( article2 ) ){
                        EdbGate.ResEETX res = edb.egUpdate( article2 );
                        if ( res == null )
                            System.err.print( "×" );
                    }

                    // Caps one run at 256 articles that reach this point. Articles skipped
                    // earlier, including unchanged ones, do not count toward the cap.
                    if ( --count <= 0 )
                        break;
                }
                tprog1.end();
            }
        } catch ( UTLFException ex ){
            System.err.println( ex );
        }

        System.err.println();
    }

    /**
     * Reads "Rows" of EID/ScopusId pairs from a UTLF file. The EID field can hold several
     * newline-separated UTLF ids, and each must be handled by EID.idHandler. Each resolved person
     * gets the Scopus id through addScopus and is updated only when that reports a change and
     * -regist is set. Every person found is listed in result.xml, changed or not.
     */
    static void scopusAuthorIDRegist( String txn , File src ){
        EdbCatalogue ca = edb.egLook( txn );
        ca.prefetchObjects( edb );

        final String XN_ScopusAuthorID = "person.scopus";

        Logistics.IdHandler idhdr_EID = EID.idHandler ;

        EdbCatalogue ca_result = new EdbCatalogue( edb );

        try {
            UTLF u = new UTLF( src );

            for ( UDict dict : u.getObjectList( UDict.class ) ){

                TextProgress tprog = new TextProgress( System.err , 32 , 256 );
                tprog.begin();
                for ( UDict d : dict.getObjectList( UDict.class , new UPath( "Rows" ) ) ) {

                    String eid = d.getText( "EID" , "" ) ;
                    String scopusid = d.getText( "ScopusId" , "" ) ;

                    // Rows without a digit-only ScopusId are skipped silently and do not count
                    // toward progress.
                    if ( textIsValid( scopusid ) && textIsDigit( scopusid ) ){

                        tprog.incrementAndGet();

                        if ( ! textIsValid( eid ) ){
                            System.err.println( "Invalid EID: " + eid + " (ScopusId=" + scopusid + ")" );
                            continue;
                        }

                        for ( String e : eid.split( "\n" ) ){

                            if ( ! UTLFId.isUTLFId( e )){
                                System.err.println( "Invalid EID: " + e + " (ScopusId=" + scopusid + ")" );
                                continue;
                            }

                            UTLFId utlfid_eid = new UTLFId( e );
                            if ( ! idhdr_EID.isHandlerOf( utlfid_eid ) ){
                                System.err.println( "Invalid EID: " + e + " (ScopusId=" + scopusid + ")" );
                                continue;
                            }

                            // The local id taken at index 1 of the UTLF id is parsed as the
                            // person's EID number.
                            EdbPerson person = edb.getPerson( new EdbEID( textToInteger( idhdr_EID.getLocalId( utlfid_eid , 1 ) ) ) );
                            if ( person == null ){
                                System.err.println( "Person not found: (EID=" + e + ", ScopusId=" + scopusid + ")" );
                                continue;
                            }
                            if ( ! person.getAvailable() ){
                                System.err.println( "Person not available: (EID=" + e + ", ScopusId=" + scopusid + ")" );
                                continue;
                            }

                            EdbPerson person2 = (EdbPerson) person.duplicate();

                            boolean changed = person2.addScopus( scopusid );
                            // Added whether or not addScopus changed anything. In tuirRegist, by
                            // contrast, unchanged articles are left out.
                            ca_result.add( person2.eid() , person2 );

                            if ( changed && doRegister && edb.egUpdatable( person2 ) ){
                                EdbGate.ResEETX res = edb.egUpdate( person2 );
                                if ( res == null )
                                    System.err.print( "×" );
                            }
                        }
                    }
                }
                tprog.end();
            }
        } catch ( UTLFException | IOException ex ){
            System.err.println( ex );
        }

        try {
            PrintWriter writer = IOUtility.openPrintWriter( new File( "result.xml" ) );
            EdbPrint ep = EdbPrint.getInstance( edb , "CATALOGUE" , EdbDoc.getInstance( edb , XML.class , writer ) );
            ep.printStart();
            ep.listingStart( 0 );
            int idx = 1 ;
            for ( EdbEID eid : ca_result.eidList() ){
                ep.print( EdbDoc.createListItem( new EdbDoc.ItemLabel( idx )).add( ep.createContent( (EdbPerson) ca_result.lookup( eid ) ) ) );
                ++ idx ;
            }
            ep.listingEnd();
            ep.printEnd();
            writer.close();
        } catch ( IOException ex ){
            System.err.println( ex );
        }

        System.err.println();
    }

    /**
     * Seeded from the current time, so its sequence differs from run to run.
     */
    static Random random = new Random( ChronoUtility.nowAsEpochMillisecond() );
    /**
     * Working directories relative to the current directory. main creates them with a single-level
     * mkdir, which leaves existing directories as they are.
     */
    static File WebOfScienceDir = new File( "webofscience" );
    static File ScopusDir = new File( "scopus" );
    static File ORCIDDir = new File( "orcid" );
    static File PubMedDir = new File( "pubmed" );
    static File CiNiiDir = new File( "cinii" );
    static File KAKENDir = new File( "kaken" );
    /**
     * Running counter that retrieveDOI, retrieveExtDB and retrieveKAKEN each reset to zero when
     * they start.
     */
    static AtomicInteger number = new AtomicInteger( 0 );
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    static final long DAY_Milliseconds = 24L * 60L * 60L * 1000L ;
    /**
     * For each available article without a DOI, it asks PubMed by PMID and, if that gives no DOI,
     * CiNii by CRID. A DOI that does not match the DOI pattern is logged and dropped. With
     * -regist, the DOI is appended as a new @.doi column and the article is updated. The number
     * prefix counts every EID in the catalogue, including skipped ones.
     */
    static void retrieveDOI( String txn ){
        EdbCatalogue ca = edb.egLook( txn );
        ca.prefetchObjects( edb );

        boolean p_yes = false ;
        edb.setTextOperationVerbose( false );
        number.set( 0 );
        for ( EdbEID eid : ca.eidList() ){

            int num = number.incrementAndGet() ;

            EdbTuple tuple = edb.getTuple( eid );
            if ( tuple == null || ! tuple.isArticle() )
                continue;

            // The article is duplicated before any checks, so the copy that gets a DOI appended is
            // the one sent to egUpdate.
            EdbArticle article = (EdbArticle) tuple.duplicate();

            if ( ! article.getAvailable() )
                continue;

            String doi = article.getDOI();
            if ( textIsValid( doi ) )
                continue;

            String pmid = article.getPMID();
            if ( ! textIsValid( doi ) && textIsValid( pmid ) ){
                processLog.print( num + ": " );
                EdbArticle narticle = pubmedr.retrieveArticle( pmid , article.getDate() , retrieveMode , processLog , errorLog );
                if ( narticle != null ){
                    doi = narticle.getDOI();
                    if ( textIsValid( doi ) )
                        processLog.print( " -> DOI: \"" + doi + "\".  " );
                    else
                        processLog.print( " -> DOI: (none).\n" );
                }
            }

            String crid = article.getCRID();
            // CiNii is tried only when PubMed was not asked or returned no valid DOI.
            if ( ! textIsValid( doi ) && textIsValid( crid ) ){
                processLog.print( num + ": " );
                EdbArticle narticle = ciniir.retrieveArticle( ciniir.cinii_crid , crid , article.getDate() , retrieveMode , processLog , errorLog );
                if ( narticle != null ){
                    doi = narticle.getDOI();
                    if ( textIsValid( doi ) )
                        processLog.print( " -> DOI: \"" + doi + "\".  " );
                    else
                        processLog.print( " -> DOI: (none).\n" );
                }
            }

            if ( ! textIsValid( doi ) )
                continue;

            if ( ! textIsDOI( doi ) ){
                processLog.println( doi + " is not DOI pattern!" );
                continue;
            }

            if ( ! doRegister )
                continue;

            // A new column is appended without looking for an existing one. The earlier check
            // guarantees that the article had no valid DOI at this point.
            EdbTC tc = new EdbTC( article , article.getTable().seek( "@.doi" ) );
            tc.add( new EdbDatum( tc , doi , null , null ) );
            article.append( tc );

            processLog.print( "Registering EID: " + article.eid() + "... " );

            if ( edb.egUpdatable( article ) ){
                EdbGate.ResEETX res = edb.egUpdate( article );
                if ( res == null )
                    processLog.print( "FAILURE." );
                else
                    processLog.print( "ok." );
            } else
                processLog.print( "FAILURE." );
            processLog.println();
        }
        processLog.println();
    }

    /**
     * For every person, it compares the equivalent ids that the repository reports for the
     * person's EID with the person's own expand list. It prints each equivalent that is missing
     * from that list and is an available person in EDB. Sixteen workers do the comparisons, and
     * the method returns only after all of them finish.
     */
    static void checkPersonEqIds() throws Exception {
        jp.ac.tokushima_u.db.logistics.EDB.EIDHandler eidHdr = EID.idHandler ;

        EdbCatalogue ca = edb.egLook( "person" );
        ca.prefetchObjects( edb );

        List<EdbEID> list = ca.eidList();

        TextProgress tprog = new TextProgress( System.out , 32 , 256 );
        TaskWorkers mgr = new TaskWorkers( 16 );
        tprog.begin();
        for ( EdbEID eid : list ){
            tprog.incrementAndGet();
           // The person is fetched on the calling thread, and the worker captures that object. The
           // progress counter advances even for EIDs with no person.
           EdbPerson person = edb.getPerson( eid );
           if ( person == null )
               continue;
           mgr.startWorker( () -> {
               Set<UTLFId> s_expand_eids = new HashSet<>();
               for ( EdbEID e : person.getExpand() )
                   s_expand_eids.add( e.createLogisticsId() );

               // Both sides are compared as logistics ids, so an equivalent is reported only when
               // its id is missing from the expand set built above.
               for ( Logistics.Id id : eqIdRetriever.retrieveEqIds( eid.createLogisticsId() , eidHdr ) ){
                   if ( ! s_expand_eids.contains( id ) ){
                       EdbPerson person2 = edb.getPerson( new EdbEID( textToInteger( eidHdr.getLocalId( id , 1 ) ) ) );
                       if ( person2 != null && person2.getAvailable() )
                           System.err.println( "checkPersonEqIds: " + eid + " " + eidHdr.getLocalId( id , 1 ) );
                   }
               }
           });
        }
        mgr.waitForWorkers();
        tprog.end();
    }

    /**
     * Runs the external-database retrieval in fixed stages. It fetches the subject list and source
     * ISSNs first, then goes from EDB persons, to EDB articles, to outside articles and extra
     * authors, and finally waits for everything to finish and prints statistics. The cluster is
     * flushed after each stage so each stage's results are written before the next begins.
     */
    static void retrieveExtDB( String txn ) throws Exception {
        number.set( 0 );

        // The six queued retriever threads that are woken at each stage and whose queues are
        // polled until they are empty.
        ExtDBRetriever.ThreadQueuedRetriever threads[] = new ExtDBRetriever.ThreadQueuedRetriever[]{
            orcidr ,
            scopusr.authorProfileRetriever ,
            scopusr.articleAbstractRetriever ,
            scopusr.metricsRetriever ,
            scopusr.affiliationRetriever ,
            scopusr.issnRetriever
        };

        // 最初にsource(ISSN)を取得する
        ExtDBRetriever.RetrCtxt rctxt = new ExtDBRetriever.RetrCtxt( 0 );
        // retrieveExtDB calls extrdbCluster.flushAll without a null check. main sets up that
        // cluster only when -rdb-url is given, and exits before this call when it is not.
        scopusr.setSubjectList( rctxt , processLog , errorLog );
        extrdbCluster.flushAll();
        scopusr.setSourceISSN( new ExtDBRetriever.RetrCtxt( 13 ) , processLog , errorLog );
        extrdbCluster.flushAll();

        // EDBの"person"を対象に著者情報を追加
        stage = STAGE.PERSONS;
        // Affiliation id and affiliation author files are loaded only when their options were
        // given, before EDB persons are processed.
        if ( affiliationAFIDs != null )
            scopusr.loadAffiliationAFIDs( rctxt.dig() , affiliationAFIDs , processLog , errorLog );
        if ( affiliationAuthorsDir != null )
            scopusr.loadAffiliationAuthors( rctxt.dig() , affiliationAuthorsDir , processLog , errorLog );
        edbr.processPersons( rctxt , processLog , errorLog );
        extrdbCluster.flushAll();

        // EDBの"article"を対象に抄録を追加
        stage = STAGE.OURS;
        // The retriever threads are woken before articles are queued, and woken again for the
        // outside-article stage below.
        for ( ExtDBRetriever.ThreadQueuedRetriever th : threads )
            th.awake();
        edbr.processArticles( rctxt , txn , processLog , errorLog );
        extrdbCluster.flushAll();

        // EDBを一旦クリア
        edb.purgeObjects();

        // 外部文献を追加
        stage = STAGE.WORLD;
        for ( ExtDBRetriever.ThreadQueuedRetriever th : threads )
            th.awake();
        // Outside article ids and extra authors are loaded only when their directory options were
        // given.
        if ( scopusArticleIdsDir != null )
            scopusr.loadArticleIDs( new ExtDBRetriever.RetrCtxt( 13 ) , scopusArticleIdsDir , processLog , errorLog );
        if ( extraAuthorsDir != null )
            scopusr.loadExtraAuthors( new ExtDBRetriever.RetrCtxt( 13 ) , extraAuthorsDir , processLog , errorLog );

        processLog.println( "Waiting for threads termination (1)" );
        // Polls every ten seconds until all six retriever queues are empty. An interrupt only cuts
        // the sleep short, and the loop carries on.
        for (;;){
            boolean empty = true ;
            for ( ExtDBRetriever.ThreadQueuedRetriever th : threads ){
                if ( ! th.isEmpty() ){
                    empty = false ;
                    break;
                }
            }
            if ( empty )
                break;
            try {
                Thread.sleep( 10 * 1000L );
            } catch ( InterruptedException ex ){
            }
        }

        // After the queues are empty, the two Scopus worker pools are drained before the threads
        // are terminated, and the cluster gets one last flush.
        stage = STAGE.EPILOGUE;

        processLog.println( "Waiting for threads termination (2)" );
        scopusr.authorArticleRetrieverWorkers.waitForWorkers();
        scopusr.authorArticleToAdditionalWorkers.waitForWorkers();
        for ( ExtDBRetriever.ThreadQueuedRetriever th : threads )
            th.terminate();
        extrdbCluster.flushAll();

        processLog.println();
        processLog.println();
        errorLog.println();
        errorLog.println();

        // Statistics are printed only after all threads have stopped, so the counts are final.
        pubmedr.printStatistics( PubMedRetriever.myAccParam , processLog );
        ciniir.printStatistics( CiNiiRetriever.myAccParam , processLog );

        scopusr.printStatistics( processLog );
        orcidr.printStatistics( processLog );
    }

    /**
     * Fetches grant awards for each available person in txn, one by one, sharing one retrieval
     * context, and then prints the KAKEN statistics. number counts every EID, including persons
     * that are skipped.
     */
    static void retrieveKAKEN( String txn ) throws Exception {
        EdbCatalogue ca = edb.egLook( txn );
        ca.prefetchObjects( edb );

        edb.setTextOperationVerbose( false );

        number.set( 0 );
        List<EdbEID> list = ca.eidList();
        ExtDBRetriever.RetrCtxt rctxt = new ExtDBRetriever.RetrCtxt( 0 );
        for ( EdbEID eid : list ){
            number.incrementAndGet() ;

            EdbPerson person = edb.getPerson( eid );
            if ( person == null || ! person.getAvailable() )
                continue;

            kakenr.retrieveGrantAwards( rctxt , person , processLog , errorLog );
        }
        processLog.println();
        processLog.println();
        errorLog.println();
        errorLog.println();

        kakenr.printStatistics( KAKENRetriever.myAccParam , processLog );
    }
}
