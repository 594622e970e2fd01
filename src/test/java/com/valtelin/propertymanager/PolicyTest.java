/*
 * Plain JUnit tests of the static rule classes: OriginPolicy for configured origins and scope,
 * PublicPagePolicy for the entry point and public requests, PrivateDownloadPolicy for download
 * addresses, types and names, AttachmentPolicy for accepted types and sizes, and MicrophonePolicy
 * for grants and their freshness. Each list of refused inputs passes the input as the assertion
 * message, so a failure names it.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

/** The rules the app rests on: scope, entry point, downloads, attachments and microphone grants. */
public class PolicyTest {
  private static final URI BASE = URI.create("https://server.example/valtelin-propertymanagement/");
  private static final String APP = BASE.toString();

  @Test
  public void configuredAddressesAreNormalizedOrRefused() {
    // Normalizing lowercases the host, drops the default port 443 and adds a trailing slash; a
    // non-default port is kept and a bare / is removed.
    assertEquals(BASE, OriginPolicy.configured("https://Server.example:443/valtelin-propertymanagement"));
    assertEquals(URI.create("https://server.example:8443"), OriginPolicy.configured("https://server.example:8443/"));
    // Each entry breaks one rule: http, a leading space, user info, a query, a fragment, a
    // trailing dot in the host, an empty port, a dot or backslash in a path segment, and an empty
    // string.
    for (String refused : new String[] {"http://server.example/", " https://server.example/",
        "https://user@server.example/", "https://server.example/?a=1", "https://server.example/#top",
        "https://server.example./", "https://server.example:/", "https://server.example/a.b/",
        "https://server.example/a\\b/", ""}) {
      assertNull(refused, OriginPolicy.configured(refused));
    }
  }

  @Test
  public void scopeRefusesOtherOriginsAndPathTricks() {
    assertTrue(OriginPolicy.allows(APP + "tasks?id=1", BASE));
    assertTrue(OriginPolicy.allows("https://server.example/valtelin-propertymanagement", BASE));
    assertTrue(OriginPolicy.allows("https://server.example:443/valtelin-propertymanagement/x", BASE));
    // Refused: a path or host that only shares a prefix, another scheme, port or user info, dot
    // segments plain or encoded, an encoded slash, a double-encoded dot, an empty segment, a
    // backslash, an encoded newline, and null.
    for (String refused : new String[] {"https://server.example/valtelin-propertymanagement-evil/",
        "https://server.example.evil/valtelin-propertymanagement/", "http://server.example/valtelin-propertymanagement/",
        "https://server.example:8443/valtelin-propertymanagement/", "https://u@server.example/valtelin-propertymanagement/",
        APP + "../admin", APP + "%2e%2e/admin", APP + "a%2fb", APP + "a%252e", APP + "a//b", APP + "a\\b",
        APP + "a%0Ab", null}) {
      assertFalse(refused, OriginPolicy.allows(refused, BASE));
    }
  }

  @Test
  public void entryPointAndPublicStaticAssets() {
    assertEquals(APP, PublicPagePolicy.entryPoint(BASE));
    assertEquals("https://workspace-portal.example/valtelin-propertymanagement/app", PublicPagePolicy.entryPoint(
        URI.create("https://workspace-portal.example/valtelin-propertymanagement/")));
    String asset = "https://server.example/_next/static/css/app-1.css";
    // The _next/static asset lies outside the base path yet passes as a GET with both flags false;
    // the fourth argument set, POST, a fragment, an .html file, the _next/data path or another
    // host refuses it.
    assertTrue(PublicPagePolicy.allowsRequest(asset, BASE, false, false, "GET"));
    assertTrue(PublicPagePolicy.allowsRequest(APP + "form", BASE, false, true, "POST"));
    assertFalse(PublicPagePolicy.allowsRequest(asset, BASE, false, true, "GET"));
    assertFalse(PublicPagePolicy.allowsRequest(asset, BASE, false, false, "POST"));
    assertFalse(PublicPagePolicy.allowsRequest(asset + "#x", BASE, false, false, "GET"));
    assertFalse(PublicPagePolicy.allowsRequest("https://server.example/_next/static/app.html", BASE, false, false, "GET"));
    assertFalse(PublicPagePolicy.allowsRequest("https://server.example/_next/data/app.js", BASE, false, false, "GET"));
    assertFalse(PublicPagePolicy.allowsRequest("https://cdn.example/_next/static/app.js", BASE, false, false, "GET"));
  }

  @Test
  public void downloadsAllowOnlyWorkspaceFilesAndCleanTheirNames() {
    for (String path : new String[] {"api/feedback/attachments/a-1", "api/legal/documents/d1/versions/12/file",
        "api/legal/cases/c1/export", "api/feedback/reports/r1/document?language=ko"}) {
      assertTrue(path, PrivateDownloadPolicy.allowed(APP + path, BASE));
    }
    // Refused: an extra query, language=fr, version 0, an extra segment, a fragment and an
    // underscore in the id.
    for (String path : new String[] {"api/feedback/attachments/a1?x=1", "api/feedback/reports/r1/document?language=fr",
        "api/legal/documents/d1/versions/0/file", "api/feedback/attachments/a1/more", "api/feedback/attachments/a1#f",
        "api/feedback/attachments/a_1"}) {
      assertFalse(path, PrivateDownloadPolicy.allowed(APP + path, BASE));
    }
    assertFalse(PrivateDownloadPolicy.allowed("https://server.example/api/feedback/attachments/a1", BASE));
    assertTrue(PrivateDownloadPolicy.report(APP + "api/legal/cases/c1/export", BASE));
    assertFalse(PrivateDownloadPolicy.report(APP + "api/feedback/attachments/a1", BASE));
    assertTrue(PrivateDownloadPolicy.sessionChange(APP + "api/auth/logout", BASE));
    assertFalse(PrivateDownloadPolicy.sessionChange(APP + "api/auth/logout/x", BASE));

    // mime lowercases the type and drops its parameters, and answers null for
    // application/x-msdownload.
    assertEquals("application/pdf", PrivateDownloadPolicy.mime("Application/PDF; name=x"));
    assertNull(PrivateDownloadPolicy.mime("application/x-msdownload"));
    // Only the part after the last slash or backslash is kept, then leading dots and <> are
    // dropped, so ../a\..report<>.pdf gives report.pdf; a missing extension comes from the type,
    // an empty name becomes Valtelin-document.bin, and 200 characters are cut to 120 before .bin.
    assertEquals("report.pdf", PrivateDownloadPolicy.filename("../a\\..report<>.pdf", "application/pdf"));
    assertEquals("export.csv", PrivateDownloadPolicy.filename("/x/export", "text/csv; charset=utf-8"));
    assertEquals("Valtelin-document.bin", PrivateDownloadPolicy.filename(" .. ", null));
    assertEquals(120 + ".bin".length(), PrivateDownloadPolicy.filename("a".repeat(200), "x/y").length());
  }

  @Test
  public void attachmentTypesAndSizes() {
    // Entries are split on commas and matched case-insensitively, text/comma-separated-values maps
    // to text/csv and text/html is dropped, giving image/jpeg, application/pdf, text/csv in that
    // order.
    assertArrayEquals(new String[] {"image/jpeg", "application/pdf", "text/csv"},
        AttachmentPolicy.accepted(new String[] {".JPG, .pdf", "text/comma-separated-values", "text/html"}));
    // A blank accept list means all of ALLOWED, while 33 entries, or one entry padded with 510
    // spaces, yield nothing.
    assertArrayEquals(AttachmentPolicy.ALLOWED, AttachmentPolicy.accepted(new String[] {" "}));
    assertEquals(0, AttachmentPolicy.accepted(java.util.Collections.nCopies(33, "image/png").toArray(new String[0])).length);
    assertEquals(0, AttachmentPolicy.accepted(new String[] {"image/png" + " ".repeat(510)}).length);
    assertTrue(AttachmentPolicy.accepts(new String[] {"text/csv"}, "Text/Comma-Separated-Values; charset=utf-8"));
    // text/csv is capped at 16 KiB: 16,384 bytes pass and 16,385 fail; zero bytes never pass.
    assertTrue(AttachmentPolicy.sizeAllowed("text/csv", 16 * 1024));
    assertFalse(AttachmentPolicy.sizeAllowed("text/csv", 16 * 1024 + 1));
    assertFalse(AttachmentPolicy.sizeAllowed("audio/mpeg", 2 * 1024 * 1024 + 1));
    assertTrue(AttachmentPolicy.sizeAllowed("image/png", AttachmentPolicy.MAX_BYTES));
    assertFalse(AttachmentPolicy.sizeAllowed("image/png", AttachmentPolicy.MAX_BYTES + 1));
    assertFalse(AttachmentPolicy.sizeAllowed("image/png", 0));
    assertFalse(AttachmentPolicy.cameraAllowed(new String[] {"image/png"}));
  }

  @Test
  public void microphoneGrantsOnlyFreshAudioFromTheWorkspaceHost() {
    String[] audio = {MicrophonePolicy.AUDIO_CAPTURE};
    // The page address must be in scope and the origin must be exactly the base's scheme and host
    // with only /; a path, another host or port, or video beside audio refuses.
    assertTrue(MicrophonePolicy.allowed(BASE, APP + "voice", "https://server.example/", audio));
    assertFalse(MicrophonePolicy.allowed(BASE, "https://evil.example/", "https://server.example/", audio));
    assertFalse(MicrophonePolicy.allowed(BASE, APP, "https://evil.example/", audio));
    assertFalse(MicrophonePolicy.allowed(BASE, APP, "https://server.example:8443/", audio));
    assertFalse(MicrophonePolicy.allowed(BASE, APP, APP, audio));
    assertFalse(MicrophonePolicy.allowed(BASE, APP, "https://server.example/",
        new String[] {MicrophonePolicy.AUDIO_CAPTURE, "android.webkit.resource.VIDEO_CAPTURE"}));

    // 61,000 − 1,000 = 60,000 ms still passes, while 60,001 ms, a second time before the first,
    // unequal ints, null addresses or differing addresses each fail.
    assertTrue(MicrophonePolicy.current(1_000, 61_000, 3, 3, APP, APP));
    assertFalse(MicrophonePolicy.current(1_000, 61_001, 3, 3, APP, APP));
    assertFalse(MicrophonePolicy.current(1_000, 999, 3, 3, APP, APP));
    assertFalse(MicrophonePolicy.current(1_000, 2_000, 4, 3, APP, APP));
    assertFalse(MicrophonePolicy.current(1_000, 2_000, 3, 3, null, null));
    assertFalse(MicrophonePolicy.current(1_000, 2_000, 3, 3, APP, APP + "other"));
  }
}
