/*
 * Downloads the update manifest as UTF-8 text from the configured origin, using
 * PrivateDownloadTransfer's connection setup, cancellation check and Failure type. A non-200
 * status, a non-JSON media type or a body above MAX_BYTES each end in a Failure, and once opened
 * the connection is disconnected on every path.
 */
package com.valtelin.propertymanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

final class UpdateCheckTransfer {
  /** The update manifest's fixed path under BuildConfig.VALTELIN_ORIGIN. */
  static final String PATH = "updates/android.json";
  static final int MAX_BYTES = 64 * 1_024;
  static final PrivateDownloadTransfer.Factory HTTPS = PrivateDownloadTransfer.HTTPS;

  private UpdateCheckTransfer() {}

  /** Fetches the update manifest and returns its text; every failure is a Failure. */
  static String receive(BooleanSupplier cancelled, PrivateDownloadTransfer.Factory factory)
      throws IOException {
    PrivateDownloadTransfer.check(cancelled);
    HttpsURLConnection connection = factory.open(URI.create(BuildConfig.VALTELIN_ORIGIN).resolve(PATH));
    try {
      // As for downloads: no redirects, so only the configured server is ever asked.
      PrivateDownloadTransfer.prepare(connection);
      connection.setRequestProperty("Accept", "application/json");
      PrivateDownloadTransfer.check(cancelled);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new PrivateDownloadTransfer.Failure("server");
      }
      if (!"application/json".equals(PrivateDownloadPolicy.mime(connection.getContentType()))) {
        throw new PrivateDownloadTransfer.Failure("type");
      }
      // An unknown length is -1 and passes this check; the read loop still enforces the cap.
      if (connection.getContentLengthLong() > MAX_BYTES) {
        throw new PrivateDownloadTransfer.Failure("size");
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8 * 1_024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          PrivateDownloadTransfer.check(cancelled);
          // Checked before writing, so the body never exceeds MAX_BYTES: with 65,000 bytes held, a
          // 1,024-byte read makes 66,024, above the 65,536 limit, and fails.
          if (body.size() + read > MAX_BYTES) throw new PrivateDownloadTransfer.Failure("size");
          body.write(buffer, 0, read);
        }
      }
      return body.toString(StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
    }
  }
}
