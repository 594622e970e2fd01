/*
 * Stand-in for the Valtelin server, which can't be had here: an HTTPS server (the JDK's
 * HttpsServer) on 127.0.0.1 that serves the files of one folder by request path, with their
 * content type and length. Given a session cookie, it answers 401 to every request that does not
 * carry it, as the real server refuses a lost session. Its key is the build's
 * target/valtelin-stub.p12 (property valtelin.stub.key). Alone:
 *   java -Dvaltelin.stub.key=target/valtelin-stub.p12 stubs/ValtelinServer.java FOLDER [PORT] [COOKIE]
 */
package com.valtelin.propertymanager.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ValtelinServer implements AutoCloseable {
  private static final char[] PASSWORD = "changeit".toCharArray();
  private final HttpsServer server;

  public ValtelinServer(Path folder, int port, String cookie) throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(
        Paths.get(System.getProperty("valtelin.stub.key", "target/valtelin-stub.p12")))) {
      store.load(input, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    Path root = folder.toAbsolutePath().normalize();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> serve(exchange, root, cookie));
    server.start();
  }

  private static void serve(HttpExchange exchange, Path root, String cookie) throws IOException {
    try (exchange) {
      String sent = exchange.getRequestHeaders().getFirst("Cookie");
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      int status = cookie != null && (sent == null || !Arrays.asList(sent.split(";\\s*")).contains(cookie)) ? 401
          : !file.startsWith(root) || !Files.isRegularFile(file) ? 404
          : !"GET".equals(exchange.getRequestMethod()) ? 405 : 200;
      if (status != 200) {
        exchange.sendResponseHeaders(status, -1);
        return;
      }
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type", type(file, body));
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
    }
  }

  /** By file name extension, else by the first bytes, as paths such as /attachments/{id} have none. */
  private static String type(Path file, byte[] body) throws IOException {
    String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
    if (type == null) type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
    if (type == null && new String(body, 0, Math.min(5, body.length), StandardCharsets.ISO_8859_1)
        .equals("%PDF-")) type = "application/pdf";
    return type == null ? "application/octet-stream" : type;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new ValtelinServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443,
        args.length > 2 ? args[2] : null);
    System.out.println("Valtelin stand-in serving " + args[0] + " over HTTPS on 127.0.0.1");
  }
}
