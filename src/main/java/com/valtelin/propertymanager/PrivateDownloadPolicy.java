/*
 * Decides which app URLs may be downloaded privately and how the saved file is typed and named.
 * appPath uses OriginPolicy to confirm that the URL lies under the configured base, then strips
 * that base. allowed, report and sessionChange match the remaining path against fixed API
 * patterns. mime limits response types to a fixed list, and filename builds a name from letters,
 * digits and a few marks, taking its extension from the source or else from the mime type.
 */
package com.valtelin.propertymanager;

import java.net.URI;
import java.util.Locale;

final class PrivateDownloadPolicy {
  /**
   * 50 MiB, which is 52,428,800 bytes.
   */
  static final long MAX_BYTES = 50L * 1_024L * 1_024L;
  private PrivateDownloadPolicy() {}

  static String appPath(String href, URI base) {
    if (!OriginPolicy.allows(href, base)
        || !"https".equalsIgnoreCase(URI.create(href).getScheme())) return null;
    URI uri = URI.create(href);
    if (uri.getRawFragment() != null) return null;
    String basePath = base.getRawPath();
    if (basePath == null || basePath.isEmpty()) return uri.getRawPath();
    // Removing the base length minus one keeps the leading slash, so base '/app/' and path
    // '/app/api/x' give '/api/x'. This relies on the base path ending in '/', as configured
    // produces it.
    return uri.getRawPath().substring(basePath.length() - 1);
  }

  static boolean allowed(String href, URI base) {
    String path = appPath(href, base);
    if (path == null) return false;
    URI uri = URI.create(href);
    boolean pdf = path.matches("/api/feedback/reports/[A-Za-z0-9-]{1,80}/document");
    // A query is accepted only on the report document path, and only as a single language
    // parameter with one of four values.
    if (uri.getRawQuery() != null && (!pdf || !uri.getRawQuery().matches("language=(?:en|zh|es|ko)"))) {
      return false;
    }
    return pdf
        || path.matches("/api/feedback/attachments/[A-Za-z0-9-]{1,80}")
        || path.matches("/api/legal/documents/[A-Za-z0-9-]{1,80}/versions/[1-9][0-9]{0,8}/file")
        || path.matches("/api/legal/cases/[A-Za-z0-9-]{1,80}/export");
  }

  static boolean report(String href, URI base) {
    String path = appPath(href, base);
    return path != null && (path.matches("/api/feedback/reports/[A-Za-z0-9-]{1,80}/document")
        || path.matches("/api/legal/cases/[A-Za-z0-9-]{1,80}/export"));
  }

  static boolean sessionChange(String href, URI base) {
    String path = appPath(href, base);
    return "/api/auth/logout".equals(path) || "/api/auth/switch".equals(path)
        || "/api/auth/login".equals(path) || "/api/auth/password-reset/confirm".equals(path);
  }

  static String mime(String contentType) {
    // Parameters after ';' are dropped and case is folded, so 'Text/CSV; charset=utf-8' gives
    // 'text/csv'. Anything off the list, or a null header, gives null.
    String value = contentType == null
        ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    return switch (value) {
      case "application/pdf", "text/html", "text/plain", "text/csv", "image/jpeg",
          "image/png", "image/webp", "video/mp4", "video/webm", "application/json",
          "application/zip", "application/octet-stream" -> value;
      default -> null;
    };
  }

  static String filename(String source, String contentType) {
    String value = (source == null ? "" : source).replace('\\', '/');
    value = value.substring(value.lastIndexOf('/') + 1);
    StringBuilder safe = new StringBuilder();
    // Only the first 120 code points are examined, and this limit applies before filtering.
    value.codePoints().limit(120).forEach(code -> {
      if (Character.isLetterOrDigit(code) || code == '-' || code == '_'
          || code == '.' || code == ' ') safe.appendCodePoint(code);
    });
    // Example: '..report?.PDF' filters to '..report.PDF' and trims to 'report.PDF', whose
    // extension is then kept.
    String name = safe.toString().trim().replaceAll("^[. ]+|[. ]+$", "");
    if (name.isEmpty()) name = "Valtelin-document";
    if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(?:pdf|png|jpe?g|webp|mp4|webm|html|txt|csv|json|zip|bin)$")) {
      String mime = mime(contentType);
      name += "application/pdf".equals(mime) ? ".pdf"
          : "text/html".equals(mime) ? ".html"
          : "text/plain".equals(mime) ? ".txt"
          : "text/csv".equals(mime) ? ".csv"
          : "image/jpeg".equals(mime) ? ".jpg"
          : "image/png".equals(mime) ? ".png"
          : "image/webp".equals(mime) ? ".webp"
          : "video/mp4".equals(mime) ? ".mp4"
          : "video/webm".equals(mime) ? ".webm"
          : "application/json".equals(mime) ? ".json"
          : "application/zip".equals(mime) ? ".zip" : ".bin";
    }
    return name;
  }
}
