/*
 * Chooses the web view's start URL and decides which requests it may load. entryPoint() returns
 * the configured URL unchanged unless it is exactly the known portal root over HTTPS on the
 * default port, in which case "app" is resolved against it. allowsRequest() accepts anything
 * OriginPolicy allows, plus non-document GET requests for static assets under /_next/static/ on
 * the configured host.
 */
package com.valtelin.propertymanager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class PublicPagePolicy {
    private static final String WEB_ROOT = "/valtelin-propertymanagement/";

    private PublicPagePolicy() {
    }

    static String entryPoint(URI configured) {
        if (configured == null) return null;
        // Because the root path ends with a slash, resolve appends rather than replaces:
        // "/valtelin-propertymanagement/" becomes "/valtelin-propertymanagement/app".
        return "https".equals(configured.getScheme())
            && "workspace-portal.example".equals(configured.getHost())
            && (configured.getPort() == -1 || configured.getPort() == 443)
            && WEB_ROOT.equals(configured.getPath())
            ? configured.resolve("app").toString()
            : configured.toString();
    }

    static boolean allowsRequest(
        String address,
        URI origin,
        boolean debug,
        boolean document,
        String method
    ) {
        return OriginPolicy.allows(address, origin, debug)
            || publicStatic(address, origin, document, method);
    }

    private static boolean publicStatic(
        String address,
        URI origin,
        boolean document,
        String method
    ) {
        if (document || !"GET".equals(method) || origin == null) return false;
        URI configured = OriginPolicy.configured(origin.toString(), false);
        if (configured == null) return false;
        try {
            // Builds an HTTPS URI with only the configured host and port, so the check below is
            // made against that origin with debug off.
            URI exact = new URI("https", null, configured.getHost(), configured.getPort(), "", null, null);
            if (!OriginPolicy.allows(address, exact, false)) return false;
            URI uri = URI.create(address);
            String path = uri.getRawPath();
            // The raw, lowercased path must match the character class and the extension list:
            // "/_next/static/chunks/main-a1.js" passes, while "/_next/static/x%2e.js" fails
            // because '%' is not allowed.
            return path != null
                && path.startsWith("/_next/static/")
                && uri.getRawFragment() == null
                && path.toLowerCase(Locale.ROOT).matches(
                    "/_next/static/[a-z0-9_./@-]+\\.(?:css|js|woff2?|ttf|otf|svg|png|webp|jpe?g|avif|gif|ico)");
        } catch (IllegalArgumentException | URISyntaxException exception) {
            return false;
        }
    }
}
