/*
 * Fetches grant award records from the KAKEN open search service for each ERAD researcher ID
 * linked to a person. Each ID gets an XML cache file and a UTLF wrapper. The data is registered in
 * a repository when the XML holds grantAward elements, or deleted from it when it holds none. The
 * constructor loads an AppId from a configuration UTLF and renews the grant award table. The
 * per-person method loops over the IDs and calls the per-RID overload, which decides whether to
 * download and then checks the cache with a DOM parser. A separate path, analyzeMaster, parses
 * master XML files into institution names keyed by NII code and prints them.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.ERAD;
import jp.ac.tokushima_u.db.logistics.KAKEN;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.erad.RID;
import jp.ac.tokushima_u.db.logistics.kaken.GrantAward;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.cache.DTDCache;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//
// KAKENからの情報の取得
//
public class KAKENRetriever extends ExtDBRetriever {

    //
    static private int IDLING = 30; // リクエスト間隔
    /**
     * Passed to the AccessLimiter handed to the superclass in the constructor.
     */
    static private int MAX_ACCESS_COUNT = 512; // EXTDB接続最大数
    //
    static private int Fresh_DAYS = 30; // 最新とみなす日数
    /**
     * Together with the other day counts this goes into myAccParam, which the per-RID method
     * passes to needToRefresh and idling.
     */
    static private int TooOld_DAYS = 50; // 情報が古すぎるとみなす日数
    static private int Retry_DAYS = 50; // 情報の取得に失敗した後、再試行しない日数
    //
    static AccParam myAccParam =
            new AccParam(IDLING, Fresh_DAYS, TooOld_DAYS, Retry_DAYS);

    /**
     * Returned by getName.
     */
    private static final String NAME = "KAKEN";

    @Override
    String getName() {
        return NAME;
    }

    //
    // KAKENID解析
    //
    Logistics.IdHandler
            idHdr_GrantAwards_XML
            = KAKEN.idHandler_API_GrantAwards_XML;

    /**
     * Used to look up the ERAD RIDs that are equivalent to a person's logistics ID.
     */
    ERAD.RIDHandler
            idHdr_ERAD_RID
            = RID.idHandler;

    //
    // インスタンス変数
    //
    private File cacheDir; // データのキャッシュ先
    /**
     * Stays empty if the configuration cannot be resolved or has no AppId entry, and is then
     * substituted into the URL as an empty string.
     */
    private String AppId = ""; // AppId

    //
    // コンストラクタ
    //
    static final String
            IMPORT_URL
            = "https://kaken.nii.ac.jp/opensearch/?appid=$appid$&format=xml&rw=500&qm=$rid$";
    /**
     * Receives the parsed UTLF for registration or deletion in the repository.
     */
    URegister uregister;

    /**
     * The superclass gets an access limiter capped at MAX_ACCESS_COUNT, and the cache directory
     * holds the per-RID .xml and .utlf files.
     */
    KAKENRetriever(final EDB ec, File dir, final URegister ureg) {
        super(ec, new AccessLimiter(MAX_ACCESS_COUNT));
        cacheDir = dir;
        uregister = ureg;

        //
        // AppId
        //
        try {
            // The AppId is read from the KAKEN configuration UTLF resolved through the shared
            // resolver.
            UTLF u = EdbInspector.utlfResolver.resolve(new KAKEN().ID_Configuration);
            if (u != null) {
                final UDict dict = u.getContentDict();
                if (dict != null) {
                    AppId = dict.getText("AppId", "");
                }
                // Printed only when the configuration UTLF resolved, even if it had no dictionary.
                System.err.println("KAKEN AppId: " + AppId);
            }
        } catch (UTLFException | IOException ex) {
            // Resolution errors are only reported, so the retriever is still built with the empty
            // AppId.
            System.err.println(ex);
        }

        //
        // 表の生成
        //
        GrantAward.extrdbCreateTable(Logistics.extrdbCluster, RDB.RENEW);
    }

    //
    // EdbPersonの情報取得(KAKEN)
    //
    boolean retrieveGrantAwards(RetrCtxt rctxt, EdbPerson person, LogWriter plog, LogWriter elog) {

        //
        // ERADのRIDから獲得採択情報の取得
        //
        UTLFId utlfid = person.createLogisticsId();
        // Local ID component 1 of each equivalent ERAD ID is used as the RID, and each RID is
        // counted in cnt_all before begin decides whether to process it.
        for (Logistics.Id id : EdbInspector.eqIdRetriever.retrieveEqIds(utlfid, idHdr_ERAD_RID)) {
            String rid = id.getLocalId(1);
            counters.cnt_all.incrementAndGet();
            // When begin refuses a RID, only the line break is written and neither found nor
            // notfound is counted.
            if (begin(rctxt, "RID=" + rid, plog, elog)) {
                boolean st = retrieveGrantAwards(rid, plog, elog);
                plog.print(st ? "ok." : "FAILURE!");
                if (st) {
                    counters.cnt_found.incrementAndGet();
                } else {
                    counters.cnt_notfound.incrementAndGet();
                }
            }
            plog.println();
        }
        // The per-person result is always true; success or failure per RID only shows in the log
        // and counters.
        return true;
    }

    //
    // IMPORT URLの作成
    //
    private URL createImportURL(String rid) {
        // Pattern.quote makes the dollar signs of the placeholders match literally. For example,
        // RID 12345 fills qm=12345 with the AppId in appid. A malformed result is reported and
        // null is returned.
        try {
            return new URL(IMPORT_URL
                    .replaceAll(Pattern.quote("$appid$"), AppId)
                    .replaceAll(Pattern.quote("$rid$"), rid)
            );
        } catch (MalformedURLException ex) {
            System.err.println(ex);
        }
        return null;
    }

    //
    // KAKENとの通信(多重化防止)
    //
    TriedIds<DummyQueueInfo> triedRIDs = new TriedIds<>(null);
    /**
     * Static, so all instances share one permit, and fair, so downloads run one at a time in
     * arrival order.
     */
    static Semaphore sem_retrieve_KAKEN = new Semaphore(1, true);

    //
    //  EdbPersonの情報取得(KAKEN)
    //
    boolean retrieveGrantAwards(String rid, LogWriter plog, LogWriter elog) {
        // Cache files are named by the URL-encoded RID, so every RID maps to its own pair of files
        // in cacheDir.
        File utlfCache = new File(cacheDir, TextUtility.textURLEncode(rid) + ".utlf");
        File xmlCache = new File(cacheDir, TextUtility.textURLEncode(rid) + ".xml");
        try {
            // No download happens when the RID was already tried, when running stand-alone, when
            // newcomer mode finds an existing UTLF cache, or when both caches exist and
            // needToRefresh reports them fresh. In those cases the existing cache is read below.
            // Otherwise renew becomes true whether or not the download succeeds.
            boolean renew = false;

            //
            // 一度しか試行しない
            //
            if (!triedRIDs.doTry(rid)) {
            } //
            else {
                //
                // スタンドアローンモードでは外部データの取得は行わない
                //
                if (EdbInspector.retrieveMode == RetrieveMode.StandAlone) {
                } //
                else {
                    //
                    // NEWCOMERモードで取得済みの場合、取得は行わない
                    //
                    if (EdbInspector.onlyNewcomer && utlfCache.exists()) {
                    } //
                    else {
                        //
                        // キャッシュがないか新しさにより、再取得
                        //
                        if (utlfCache.exists() && xmlCache.exists() && !needToRefresh(myAccParam, utlfCache.lastModified(), null, false)) {
                        } //
                        else {
                            //
                            // KAKENとの通信開始
                            //
                            plog.print("RETR");

                            //
                            // アクセス制限
                            //
                            idling(myAccParam, plog, elog);
                            // idling has waited according to myAccParam before the download
                            // starts.
                            plog.print("... ");

                            //
                            // XMLの取得
                            //
                            if (!retrieveToFile(xmlCache, createImportURL(rid), sem_retrieve_KAKEN, plog, elog)) {
                                // Only the XML cache is removed on a failed download; a UTLF cache
                                // from an earlier run stays and is still read below.
                                plog.print("FAILURE.");
                                xmlCache.delete();
                            } //
                            //
                            // XMLの解析
                            //
                            else {
                                //
                                // UTLF
                                //
                                saveAsUTLF(utlfCache, idHdr_GrantAwards_XML.createId(rid), rid,
                                        IOUtility.fileToBuffer(xmlCache), "application/xml", plog, elog);
                                // saveAsUTLF wraps the downloaded XML bytes, labelled
                                // application/xml, under a grant-awards ID built from the RID and
                                // writes them to the UTLF cache.
                                plog.print("ok.");
                            }

                            //
                            // 新しいキャッシュ
                            //
                            plog.print("  ");
                            renew = true;
                        }
                    }
                }
            }

            //
            // データの有無
            //
            UTLF u;
            // Without a UTLF cache the RID counts as not found. Otherwise the data is registered
            // when it holds at least one grantAward, or its repository copy is checked for
            // deletion when it holds none.
            if (!utlfCache.exists()) {
            } else if (checkHasEntry(u = new UTLF(utlfCache)).size() > 0) {
                //
                // データがある
                //
                uregister.registToRepository(u, renew, 'K',
                        GrantAward::extrdbUpdate,
                        xmlCache.lastModified(),
                        counters);
                // Registration uses the 'K' tag, the XML cache's modification time and the renew
                // flag from the download step.
                return true;
            } else {
                //
                // データが無い場合、リポジトリーにも格納されている場合、削除する
                //
                uregister.checkAndDeleteOnRepository(u, utlfCache,
                        GrantAward::extrdbDelete,
                        counters, plog, elog);
            }
        } catch (UTLFException ex) {
            // UTLFエラー → キャッシュを消去する
            elog.println(rid + ":" + ex);
            // Removing the broken UTLF cache means a later call, unless a skip condition applies,
            // downloads again instead of rereading the bad file.
            utlfCache.delete();
        } catch (IOException ex) {
            // I/O errors leave both cache files in place.
            elog.println(rid + ":" + ex);
        }

        //
        // データがない
        //
        plog.print(" not found.");
        // Reached on a missing cache, an empty result, or any caught exception.
        return false;
    }

    //
    // データが一つでも存在するか
    //
    private List<GrantAward> checkHasEntry(UTLF utlf)
            throws UTLFException {
        // A null UTLF is rejected as a UTLFException, which the caller handles by deleting the
        // cache.
        if (utlf == null) {
            throw new UTLFException("Illegal UTLF");
        }

        ArrayList<GrantAward> list = new ArrayList<>();

        // The UTLF must contain one UData object; if none is found, the exception again makes the
        // caller delete the cache.
        UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
        if (data == null) {
            throw new UTLFException("Data is not found.");
        }

        //
        // 見つからない場合は空データ
        //
        String content = new String(data.getData(), IOUtility.CS_UTF8);
        // Content that is empty or does not start with an XML declaration gives an empty list,
        // which the caller treats as having no data.
        if (!(TextUtility.textIsValid(content) && content.startsWith("<?xml "))) {
        } //
        else {
            //
            // XMLの解析
            //
            StringReader sr = new StringReader(content);
            // A parse failure or a root other than grantAwards also leaves the list empty.
            Element root = parseGrantAwardsXML(sr);
            if (root == null) {
            } //
            else if (!"grantAwards".equals(root.getNodeName())) {
            } //
            else {
                // Only element children of the root named grantAward are collected. Text, comments
                // and other elements are skipped.
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    if ("grantAward".equals(node.getNodeName())) {
                        //
                        // grantAward要素
                        //
                        GrantAward ga = new GrantAward(new XMLUtility.XMLElement(node), null);
                        list.add(ga);
                    }
                }
            }
        }

        return list;
    }

    //
    // grantAwards XMLの簡易解析(DOM)
    //
    private static DTDCache dtdHandler; // DTDのキャッシュ
    /**
     * Attribute that tells a code element's kind (nii, mext, jsps) in the master data.
     */
    private static final String AN_type = "type";
    /**
     * Attribute that tells a name element's language (en, ja).
     */
    private static final String AN_lang = "lang";

    /**
     * A new DocumentBuilder is built on each call. The factory is created and configured,
     * namespace-aware and non-validating, while holding the XMLUtility lock. DTD and entity
     * lookups go through the shared DTDCache. Any exception yields null.
     */
    private DocumentBuilder getGrantAwardsXMLParser() {
        //
        // 解析器生成
        //
        DocumentBuilder parser = null;
        try {
            XMLUtility.xml_module_lock();
            try {
                DocumentBuilderFactory factory =
                        DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setValidating(false);
                parser = factory.newDocumentBuilder();
            } finally {
                XMLUtility.xml_module_unlock();
            }
            if (dtdHandler == null) {
                dtdHandler = new DTDCache(extdbSSL.getSSLSocketFactory());
            }
            parser.setEntityResolver(dtdHandler);
        } catch (Exception ex) {
            System.err.println(ex);
            return null;
        }

        return parser;
    }

    //
    // grantAwardsのXML の解析(DOM)
    //
    private Element parseGrantAwardsXML(final DocumentBuilder parser, final Reader reader) {

        try {
            // If the parser is null, this call throws a NullPointerException, which the catch
            // below reports, so the result is null as well.
            Document document = parser.parse(new InputSource(reader));

            if (document == null) {
                System.err.println("parseMultipleXML: parse failed");
                return null;
            }

            //
            // ルート
            //
            Element root = document.getDocumentElement();
            if (root == null) {
                System.err.println("parseXML: root element failed");
                return null;
            }
            return root;

        } catch (Exception ex) {
            System.err.println(ex);
        }

        return null;
    }

    //
    // grantAwardsのXML の解析(DOM)
    //
    private Element parseGrantAwardsXML(final Reader reader) {
        // Every call builds a fresh parser, so each document gets its own DocumentBuilder.
        return parseGrantAwardsXML(getGrantAwardsXMLParser(), reader);
    }

    //==========================================================================
    // マスターの解析
    //==========================================================================
    //
    // マスター解析
    //
    void analyzeMaster(List<String> list) {
        // All files feed the same m_institutions map, so records for one NII code from several
        // files are merged. The map is printed once at the end.
        for (String fn : list) {
            System.out.print("Parse Master: " + fn + "... ");
            try (Reader reader = IOUtility.openReader(new File(fn))) {
                Element root = parseGrantAwardsXML(reader);
                // Printed even when parsing failed, since the null check comes after it.
                System.out.println("done");
                // A file that fails to parse has been reported; the other files are still read.
                if (root != null) analyzeMaster(root);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        // HashMap iteration order, so institutions are printed in no defined order.
        for (InstitutionName in : m_institutions.values()) {
            in.print(System.out);
        }
    }

    //
    // Node属性の取得
    //
    private String getAttribute(Node node, String name) {
        // Returns null for nodes without attributes or without the named one. Callers compare with
        // a literal's equals, so null simply fails to match.
        NamedNodeMap nnm = node.getAttributes();
        if (nnm != null) {
            Node attr = nnm.getNamedItem(name);
            if (attr != null) {
                return attr.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Collects attribute nodes in the order the NamedNodeMap gives them; a node without attributes
     * gives an empty list.
     */
    private List<Node> getAttributes(Node node) {
        List<Node> list = new ArrayList<>();

        NamedNodeMap nnm = node.getAttributes();
        if (nnm != null) {
            int n = nnm.getLength();
            for (int i = 0; i < n; ++i) {
                list.add(nnm.item(i));
            }
        }
        return list;
    }

    //
    // node直下の要素のリスト
    //
    private List<Node> getChildren(Node node) {

        List<Node> list = new ArrayList<>();
        NodeList nl = node.getChildNodes();
        if (nl == null) {
            return list;
        }

        // Starts from the first child and follows sibling links, keeping only Element nodes in
        // document order.
        for (Node n = nl.item(0); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
            } else {
                list.add(n);
            }
        }
        return list;
    }

    //
    // マスター解析
    //
    private void analyzeMaster(Element root) {
        // Institutions are expected two levels below the root: under each element child of the
        // root. Child elements with other names are ignored.
        System.out.println("Root: " + root.getNodeName());
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            for (Node n : getChildren(node)) {
                switch (n.getNodeName()) {
                    case "institution":
                        analyzeInstitution(n);
                        break;
                }
            }
        }
    }

    //
    // InstitutionName
    //
    class InstitutionName {

        /**
         * Filled by analyzeInstitution; a field that is not set stays null.
         */
        String niiCode, mextCode, jspsCode;
        String name_en, name_ja, name_yomi;

        InstitutionName(String nii) {
            niiCode = nii;
        }

        /**
         * NII, EN and JA lines are always written, so a missing name prints as null. MEXT, JSPS
         * and YOMI lines appear only for valid text.
         */
        void print(PrintStream out) {
            out.println("\t<instutution>");
            out.println("\t\t<utlf:key>NII</utlf:key><utlf:string>" + niiCode + "</utlf:string>");
            if (TextUtility.textIsValid(mextCode)) {
                out.println("\t\t<utlf:key>MEXT</utlf:key><utlf:string>" + mextCode + "</utlf:string>");
            }
            if (TextUtility.textIsValid(jspsCode)) {
                out.println("\t\t<utlf:key>JSPS</utlf:key><utlf:string>" + jspsCode + "</utlf:string>");
            }
            out.println("\t\t<utlf:key>EN</utlf:key><utlf:string>" + name_en + "</utlf:string>");
            out.println("\t\t<utlf:key>JA</utlf:key><utlf:string>" + name_ja + "</utlf:string>");
            if (TextUtility.textIsValid(name_yomi)) {
                out.println("\t\t<utlf:key>YOMI</utlf:key><utlf:string>" + name_yomi + "</utlf:string>");
            }
            out.println("\t</instutution>");
        }
    }
    /**
     * Keyed by NII code; filled by analyzeInstitution and printed by analyzeMaster.
     */
    Map<String, InstitutionName> m_institutions = new HashMap<>();

    //
    // 機関名解析
    //
    private void analyzeInstitution(Node node) {
        // When several children carry the same type or language, the last one wins.
        String niiCode = null, mextCode = null, jspsCode = null;
        String en = null, ja = null, yomi = null;

        for (Node n : getChildren(node)) {
            switch (n.getNodeName()) {
                case "code":
                    if ("nii".equals(getAttribute(n, AN_type))) {
                        niiCode = n.getTextContent();
                    }
                    if ("mext".equals(getAttribute(n, AN_type))) {
                        mextCode = n.getTextContent();
                    }
                    if ("jsps".equals(getAttribute(n, AN_type))) {
                        jspsCode = n.getTextContent();
                    }
                    break;
                case "name":
                    if ("en".equals(getAttribute(n, AN_lang))) {
                        en = n.getTextContent();
                    }
                    if ("ja".equals(getAttribute(n, AN_lang))) {
                        ja = n.getTextContent();
                    }
                    break;
                case "name_yomi":
                    yomi = n.getTextContent();
                    break;
                // Succession and closure records are skipped on purpose; only the default case
                // reports unknown element names.
                case "established":
                // 創設
                case "succeeded_from":
                // 直接の前身
                case "closed":
                // 廃止
                case "merged_from":
                // 合併転入
                case "split_from":
                // 分割転入
                case "absorbed_into":
                // 合併転出
                case "divided_into":
                    // 分割転出
                    break;
                default:
                    System.err.println("Node: " + n.getNodeName());
                    break;
            }
        }

        //
        // 登録
        //
        if (TextUtility.textIsValid(niiCode)) {
            // Only records with a valid NII code are stored. For each field the first valid value
            // is kept and a later differing value is only reported. For example, MEXT A followed
            // by B keeps A and prints duplicate mextCode: (A)(B). A later record without the code
            // also prints, with null as the second value.
            InstitutionName in = m_institutions.get(niiCode);
            if (in == null) {
                m_institutions.put(niiCode, in = new InstitutionName(niiCode));
            }
            if (TextUtility.textIsValid(in.mextCode)) {
                if (!in.mextCode.equals(mextCode)) {
                    System.err.println("duplicate mextCode: (" + in.mextCode + ")(" + mextCode + ")");
                }
            } else {
                in.mextCode = mextCode;
            }
            if (TextUtility.textIsValid(in.jspsCode)) {
                if (!in.jspsCode.equals(jspsCode)) {
                    System.err.println("duplicate jspsCode: (" + in.jspsCode
                            + ")(" + jspsCode + ")");
                }
            } else {
                in.jspsCode = jspsCode;
            }

            if (TextUtility.textIsValid(in.name_en)) {
                if (!in.name_en.equals(en)) {
                    System.err.println("duplicate en: (" + in.name_en
                            + ")(" + en + ")");
                }
            } else {
                in.name_en = en;
            }
            if (TextUtility.textIsValid(in.name_ja)) {
                if (!in.name_ja.equals(ja)) {
                    System.err.println("duplicate ja: (" + in.name_ja
                            + ")(" + ja + ")");
                }
            } else {
                in.name_ja = ja;
            }
            if (TextUtility.textIsValid(in.name_yomi)) {
                if (!in.name_yomi.equals(yomi)) {
                    System.err.println("duplicate yomi: (" + in.name_yomi
                            + ")(" + yomi + ")");
                }
            } else {
                in.name_yomi = yomi;
            }
        }
    }
}
