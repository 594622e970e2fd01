/*
 * Checks configured server origins and decides whether a requested URL falls inside one.
 * configured turns a string into a normalized https origin, or null: the host is lowercased, the
 * default port is dropped and any base path ends in '/'. allows normalizes the configured URI
 * again and compares scheme, host and effective port. It then screens the request path and
 * requires it to lie under the base path. In debug mode the fixed local http origin is also
 * accepted.
 */
package com.valtelin.propertymanager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class OriginPolicy {
  static final int MAX_ORIGIN_LENGTH = 2_048;
  static final String DEBUG_ORIGIN = "http://127.0.0.1:8770";
  private OriginPolicy() {}

  static URI configured(String value) {
    return configured(value, false);
  }

  static URI configured(String value, boolean debug) {
    // Untrimmed values are rejected rather than trimmed, so a configured origin is used exactly as
    // given.
    if (value == null || value.isEmpty() || value.length() > MAX_ORIGIN_LENGTH
        || !value.equals(value.trim())) {
      return null;
    }
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character <= 0x20 || character == 0x7F || character == '\\') return null;
    }
    // The local http origin skips the https rule only when debug is set and the value matches
    // exactly, with or without one trailing slash.
    if (debug && (DEBUG_ORIGIN.equals(value) || (DEBUG_ORIGIN + "/").equals(value))) {
      return URI.create(DEBUG_ORIGIN);
    }
    try {
      URI uri = URI.create(value);
      // A trailing ':' in the authority means an empty port, which would otherwise read as no port
      // at all.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque()
          || uri.getHost() == null || uri.getRawUserInfo() != null
          || uri.getRawAuthority().endsWith(":") || uri.getRawQuery() != null
          || uri.getRawFragment() != null || !validBasePath(uri.getRawPath()) || !validPort(uri)) {
        return null;
      }
      String host = uri.getHost().toLowerCase(Locale.ROOT);
      if (host.endsWith(".")) return null;
      String path = uri.getRawPath();
      if (path == null || path.equals("/")) path = "";
      else if (!path.isEmpty() && !path.endsWith("/")) path += "/";
      return new URI("https", null, host, uri.getPort() == 443 ? -1 : uri.getPort(),
          path, null, null);
    } catch (IllegalArgumentException | URISyntaxException ignored) {
      return null;
    }
  }

  static boolean allows(String requestOrigin, URI configuredUri) {
    return allows(requestOrigin, configuredUri, false);
  }

  static boolean allows(String requestOrigin, URI configuredUri, boolean debug) {
    if (requestOrigin == null || configuredUri == null
        || requestOrigin.length() > 32_768) return false;
    // Normalizing again applies every rule to a URI not built by configured, and the http debug
    // origin fails here unless debug is true.
    URI configured = configured(configuredUri.toString(), debug);
    if (configured == null) return false;
    try {
      URI request = URI.create(requestOrigin);
      if (request.isOpaque() || request.getRawUserInfo() != null || request.getHost() == null
          || request.getRawAuthority().endsWith(":") || !validPort(request)
          || !configured.getScheme().equalsIgnoreCase(request.getScheme())
          || !configured.getHost().equalsIgnoreCase(request.getHost())
          || port(request) != port(configured)) return false;
      for (int index = 0; index < requestOrigin.length(); index++) {
        char character = requestOrigin.charAt(index);
        if (character <= 0x20 || character == 0x7F || character == '\\') return false;
      }
      String path = request.getRawPath();
      if (!safeRequestPath(path)) return false;
      String base = configured.getRawPath();
      // With base '/app/', the paths '/app' and '/app/x' pass but '/apple' fails; an empty base
      // admits every path on the host.
      return base == null || base.isEmpty() || path.startsWith(base)
          || path.equals(base.substring(0, base.length() - 1));
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  private static boolean validBasePath(String path) {
    return path == null || path.isEmpty() || path.equals("/")
        || path.matches("/(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9_-]+/?");
  }

  private static boolean safeRequestPath(String path) {
    if (path == null || path.isEmpty()) return true;
    String canonical = path.toLowerCase(Locale.ROOT);
    // Encoded slash, backslash and percent are refused so that decoding cannot create new
    // separators or a second round of escapes.
    if (canonical.contains("%2f") || canonical.contains("%5c") || canonical.contains("%25")
        || path.contains("//")) return false;
    // Example: '/app/%2e%2e/x' decodes to '/app/../x' and is rejected by the segment check.
    String decoded = URI.create("https://path.invalid" + path).getPath();
    for (String segment : decoded.split("/", -1)) {
      if (segment.equals(".") || segment.equals("..")) return false;
    }
    for (int index = 0; index < decoded.length(); index++) {
      char character = decoded.charAt(index);
      if (character <= 0x20 || character == 0x7F || character == '\\') return false;
    }
    return true;
  }


  static boolean isDebugOrigin(URI uri) {
    return uri != null && DEBUG_ORIGIN.equals(uri.toString());
  }

  private static boolean validPort(URI uri) {
    return uri.getPort() == -1 || (uri.getPort() >= 1 && uri.getPort() <= 65_535);
  }

  private static int port(URI uri) {
    if (uri.getPort() != -1) return uri.getPort();
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }
}
