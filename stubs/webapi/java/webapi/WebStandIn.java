// Stand-in for the outside web services (Elsevier API, Scopus web, ORCID, KAKEN, PubMed, CiNii):
// one local HTTPS server on 127.0.0.1:443 that answers from the record files of its data folder,
// and the HTTP proxy wwwproxy.campus.example:3128 (a CONNECT tunnel to itself).
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {

  static final String HOSTS = "api.elsevier.com,www.scopus.com,pub.oblevik.org,kaken.nii.ac.jp,"
    + "eutils.ncbi.nlm.nih.gov,cir.nii.ac.jp,wwwproxy.campus.example,localhost";
  static final List<String> SERVICES = List.of("PubMedService", "CiNiiService", "KakenService",
    "OrcidService", "ElsevierSearchService", "ElsevierRecordService", "ScopusWebService");
  static final int HTTPS_PORT = 443, PROXY_PORT = 3128;
  static final char[] PASS = "stand-in".toCharArray();

  private static volatile File dataDir = new File("stubs/webapi/data");
  private static final AtomicInteger requests = new AtomicInteger();
  private static HttpsServer server;
  private static ServerSocket proxy;
  private static Service[] services;

  public static File dataDir() { return dataDir; }

  /** How many requests the server has answered since it started. */
  public static int requestCount() { return requests.get(); }

  /** Starts the server (once per JVM) and makes it answer from the records under data. */
  public static synchronized void start(File data, File keys) throws Exception {
    dataDir = data;
    if (server != null) return;
    services = loadServices();
    SSLContext ssl = SSLContext.getInstance("TLS");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore(keys), PASS);
    ssl.init(kmf.getKeyManagers(), null, null);
    InetAddress local = InetAddress.getByName("127.0.0.1");
    server = HttpsServer.create(new InetSocketAddress(local, HTTPS_PORT), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", WebStandIn::handle);
    server.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
    server.start();
    proxy = new ServerSocket(PROXY_PORT, 64, local);
    Thread t = new Thread(WebStandIn::proxyLoop, "proxy");
    t.setDaemon(true);
    t.start();
  }

  public static void main(String[] args) throws Exception {
    start(new File(args.length > 0 ? args[0] : "stubs/webapi/data"), new File(args.length > 1 ? args[1] : "stubs/webapi/keys"));
    System.out.println("Web stand-in on 127.0.0.1:" + HTTPS_PORT + " (proxy :" + PROXY_PORT + "), records in " + dataDir);
    Thread.currentThread().join();
  }

  private static Service[] loadServices() throws ReflectiveOperationException {
    List<Service> s = new ArrayList<>();
    for (String name : SERVICES) {
      try {
        s.add((Service)Class.forName("webapi." + name).getDeclaredConstructor().newInstance());
      } catch (ClassNotFoundException e) {
        System.err.println("Web stand-in: no " + name);
      }
    }
    return s.toArray(new Service[0]);
  }

  /** The server's key, made with the JDK's keytool on first use; returns its certificate, keys/rootcert.pem. */
  public static synchronized File rootCert(File keys) throws Exception {
    File ks = new File(keys, "keystore.p12"), pem = new File(keys, "rootcert.pem");
    if (!ks.exists() || !pem.exists()) {
      keys.mkdirs();
      ks.delete();
      StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
      for (String h : HOSTS.split(",")) san.append(",dns:").append(h);
      String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
      run(keytool, "-genkeypair", "-alias", "webapi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=web stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", new String(PASS));
      run(keytool, "-exportcert", "-rfc", "-alias", "webapi", "-keystore", ks.getPath(),
        "-storepass", new String(PASS), "-file", pem.getPath());
    }
    return pem;
  }

  private static KeyStore keyStore(File keys) throws Exception {
    rootCert(keys);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(keys, "keystore.p12"))) { store.load(in, PASS); }
    return store;
  }

  private static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + new String(out));
  }

  private static void handle(HttpExchange ex) throws IOException {
    requests.incrementAndGet();
    try (ex) {
      String host = ex.getRequestHeaders().getFirst("Host");
      host = host == null ? "" : host.replaceFirst(":\\d+$", "");
      String path = ex.getRequestURI().getPath();
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      Service.Answer a = null;
      for (Service s : services)
        if (s.accepts(host, path)) { a = s.answer(host, path, query); break; }
      if (a == null) a = new Service.Answer(404, "text/plain", ("Not found: " + host + path).getBytes(StandardCharsets.UTF_8));
      ex.getResponseHeaders().set("Content-Type", a.contentType());
      ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
      if (a.body().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(a.body()); }
    } catch (RuntimeException e) {
      e.printStackTrace();
      ex.sendResponseHeaders(500, -1);
    }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw == null) return m;
    for (String kv : raw.split("&")) {
      int eq = kv.indexOf('=');
      String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }

  /** The proxy: every CONNECT is tunnelled to this server's HTTPS port. */
  private static void proxyLoop() {
    while (true) {
      try {
        Socket client = proxy.accept();
        new Thread(() -> tunnel(client), "tunnel").start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void tunnel(Socket client) {
    try (client; Socket target = new Socket("127.0.0.1", HTTPS_PORT)) {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int c = in.read();
        if (c < 0) return;
        head.append((char)c);
      }
      OutputStream out = client.getOutputStream();
      // A real HTTP proxy connects to the host that a CONNECT names and also forwards plain
      // requests. This proxy tunnels every CONNECT to the local server and answers anything else
      // with 405.
      if (!head.toString().startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      Thread up = new Thread(() -> { try { in.transferTo(target.getOutputStream()); target.shutdownOutput(); } catch (IOException e) { } });
      up.start();
      target.getInputStream().transferTo(out);
      up.join();
    } catch (IOException | InterruptedException e) {
      // the tunnel ends when either side closes
    }
  }
}
