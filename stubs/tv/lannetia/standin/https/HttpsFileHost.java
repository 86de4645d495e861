// Stand-in for an M3U/XMLTV host on the internet (an outside HTTPS server): serves the files of a
// data folder over HTTPS on loopback with a self-signed certificate for "localhost" made at start.
// A missing file is a 404; redirects.properties in the folder ("/path=Location") answers 302.
// Run alone: java stubs/tv/lannetia/standin/https/HttpsFileHost.java <data-folder> [port] [host]
package tv.lannetia.standin.https;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A small HTTPS file host on loopback; a client trusts it through {@link #clientContext()}. */
public final class HttpsFileHost implements AutoCloseable {
  private final Path root;
  private final HttpsServer server;
  private final KeyStore trustStore;
  private final Path trustStoreFile;
  private final char[] password;

  private HttpsFileHost(Path root, HttpsServer server, KeyStore trustStore, Path trustStoreFile, char[] password) {
    this.root = root.toAbsolutePath().normalize();
    this.server = server;
    this.trustStore = trustStore;
    this.trustStoreFile = trustStoreFile;
    this.password = password;
  }

  /** Starts serving {@code root} on {@code host:port} (port 0 picks a free one). */
  public static HttpsFileHost start(Path root, String host, int port) throws Exception {
    char[] password = newPassword();
    Path keys = Files.createTempDirectory("tvue-https-host");
    Path keyStoreFile = keys.resolve("host.p12");
    Path trustStoreFile = keys.resolve("trust.p12");
    String pass = new String(password);
    // The certificate is self-signed and valid for two days, unlike a public host's certificate,
    // which chains to a known authority. The JDK's default trust store therefore rejects it, and
    // only a client given clientContext or the trust store written below accepts it.
    keytool("-genkeypair", "-alias", "host", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", pass);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(keyStoreFile)) {
      keyStore.load(input, password);
    }
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("host", keyStore.getCertificate("host"));
    try (OutputStream output = Files.newOutputStream(trustStoreFile)) {
      trustStore.store(output, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(keyManagers.getKeyManagers(), null, null);

    InetAddress address = InetAddress.getByName(host);
    if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback only");
    HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
    HttpsFileHost fileHost = new HttpsFileHost(root, server, trustStore, trustStoreFile, password);
    server.createContext("/", fileHost::handle);
    server.start();
    return fileHost;
  }

  /** The bound port. */
  public int port() {
    return server.getAddress().getPort();
  }

  /** A TLS context that trusts only this host's certificate. */
  public SSLContext clientContext() throws Exception {
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trustStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    return context;
  }

  @Override
  public void close() {
    server.stop(0);
    try {
      Path keys = trustStoreFile.getParent();
      Files.deleteIfExists(keys.resolve("host.p12"));
      Files.deleteIfExists(trustStoreFile);
      Files.deleteIfExists(keys);
    } catch (IOException ignored) {
      // The key files are in a temporary folder anyway.
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Properties redirects = new Properties();
      Path redirectFile = root.resolve("redirects.properties");
      if (Files.isRegularFile(redirectFile)) {
        try (Reader reader = Files.newBufferedReader(redirectFile)) {
          redirects.load(reader);
        }
      }
      String location = redirects.getProperty(path);
      if (location != null) {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        return;
      }
      Path file = root.resolve(path.substring(1)).normalize();
      // Only GET is served: HEAD and every other method get 404 here. HTTP requires
      // general-purpose servers to support HEAD and has them answer unsupported methods with 405
      // or 501. Redirects are matched above, before this check, so a redirected path answers 302
      // to any method.
      if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
      exchange.sendResponseHeaders(200, Files.size(file));
      try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
        input.transferTo(output);
      } catch (IOException clientLeft) {
        // A client that refuses the body (for example over a size cap) closes the connection.
      }
    } finally {
      exchange.close();
    }
  }

  private static String contentType(String name) {
    if (name.endsWith(".m3u") || name.endsWith(".m3u8")) return "audio/x-mpegurl; charset=utf-8";
    if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
    return "application/octet-stream";
  }

  private static char[] newPassword() {
    StringBuilder text = new StringBuilder();
    SecureRandom random = new SecureRandom();
    for (int i = 0; i < 24; i++) text.append((char) ('a' + random.nextInt(26)));
    return text.toString().toCharArray();
  }

  private static void keytool(String... arguments) throws Exception {
    String[] command = new String[arguments.length + 1];
    command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(arguments, 0, command, 1, arguments.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    byte[] output = process.getInputStream().readAllBytes();
    if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
      throw new IOException("keytool failed: " + new String(output));
    }
  }

  /** Arguments: data folder, port (default 8443), host (default localhost). */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: HttpsFileHost <data-folder> [port] [host]");
      System.exit(2);
    }
    Path root = Path.of(args[0]).toAbsolutePath().normalize();
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
    String host = args.length > 2 ? args[2] : "localhost";
    HttpsFileHost fileHost = start(root, host, port);
    System.out.println("Serving " + root + " at https://localhost:" + fileHost.port() + "/");
    System.out.println("Clients trust it with -Djavax.net.ssl.trustStore=" + fileHost.trustStoreFile
        + " -Djavax.net.ssl.trustStorePassword=" + new String(fileHost.password)
        + " -Djavax.net.ssl.trustStoreType=PKCS12");
    Runtime.getRuntime().addShutdownHook(new Thread(fileHost::close));
    Thread.currentThread().join();
  }
}
