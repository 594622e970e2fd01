/*
 * Fetches one policy-approved URL over HTTPS with the session cookie and streams its body into the
 * caller's output. receive checks PrivateDownloadPolicy and opens the connection through the
 * Factory. It publishes the live connection to the caller until the transfer ends and turns each
 * rejection into a Failure with a short reason. Cancellation, thread interruption, a 90-second
 * overall deadline and the 50 MiB cap are checked as bytes arrive.
 */
package com.valtelin.propertymanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

final class PrivateDownloadTransfer {
  interface Factory { HttpsURLConnection open(URI uri) throws IOException; }

  static final Factory HTTPS = uri -> (HttpsURLConnection) uri.toURL().openConnection();

  private PrivateDownloadTransfer() {}

  static long receive(String url, URI base, String cookie, OutputStream output,
      BooleanSupplier cancelled, Consumer<HttpsURLConnection> published, Factory factory)
      throws IOException {
    if (!PrivateDownloadPolicy.allowed(url, base)) throw new Failure("blocked");
    check(cancelled);
    HttpsURLConnection connection = factory.open(URI.create(url));
    // published sees the connection before any network I/O and receives null once it has been
    // disconnected.
    published.accept(connection);
    long started = System.nanoTime();
    try {
      prepare(connection);
      if (cookie != null && !cookie.isEmpty()) {
        // An over-long cookie, or one containing CR or LF, is refused rather than sent, since a
        // line break would end the header.
        if (cookie.length() > 16_384 || cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0) {
          throw new Failure("session");
        }
        connection.setRequestProperty("Cookie", cookie);
      }
      check(cancelled);
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED
          || status == HttpURLConnection.HTTP_FORBIDDEN) throw new Failure("session");
      if (status >= 300 && status < 400) throw new Failure("redirect");
      if (status != HttpURLConnection.HTTP_OK) throw new Failure("server");
      String mime = PrivateDownloadPolicy.mime(connection.getContentType());
      // HTML is accepted only from the report and case-export paths.
      if (mime == null || ("text/html".equals(mime)
          && !PrivateDownloadPolicy.report(url, base))) throw new Failure("type");
      String encoding = connection.getContentEncoding();
      if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
        throw new Failure("encoding");
      }
      // The value is -1 when no length is declared, which skips both the header size check and the
      // final length match.
      long expected = connection.getContentLengthLong();
      if (expected > PrivateDownloadPolicy.MAX_BYTES) throw new Failure("size");
      long copied = 0;
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[32 * 1_024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          check(cancelled);
          // The deadline is checked only after a read returns; a stalled read is ended by the
          // 15-second read timeout.
          if ((System.nanoTime() - started) > 90_000_000_000L) throw new Failure("timeout");
          copied += read;
          // The cap is enforced on bytes actually received, since the declared length may be
          // absent.
          if (copied > PrivateDownloadPolicy.MAX_BYTES) throw new Failure("size");
          output.write(buffer, 0, read);
        }
      }
      check(cancelled);
      // An empty body, or one shorter or longer than the declared length, counts as a failed
      // download.
      if (copied == 0 || (expected >= 0 && copied != expected)) throw new Failure("incomplete");
      return copied;
    } finally {
      connection.disconnect();
      published.accept(null);
    }
  }

  /** The GET setup that every fetch of this app shares, downloads and the update check alike. */
  static void prepare(HttpsURLConnection connection) throws IOException {
    // Redirects are not followed, so the policy check before open applies to the only URL
    // fetched; any 3xx fails.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Accept-Encoding", "identity");
  }

  static void check(BooleanSupplier cancelled) throws Failure {
    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
      throw new Failure("cancelled");
    }
  }

  /**
   * reason carries one of the short codes thrown above, such as 'size' or 'cancelled'.
   */
  static final class Failure extends IOException {
    final String reason;
    Failure(String reason) { super(reason); this.reason = reason; }
  }
}
