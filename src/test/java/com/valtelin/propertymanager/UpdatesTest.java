/*
 * Checks the update prompt shown at launch against the local HTTPS server from the stubs package,
 * which serves a manifest written into a temporary folder at
 * property-management/updates/android.json. The end-to-end tests wait for the update-check thread
 * and idle the main looper before they read dialogs. The rest call UpdateManifest, UpdatePolicy
 * and UpdateCheckTransfer directly to pin down required manifest fields, allowed download
 * addresses, version and SDK comparison, note fallback and a failed fetch.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.valtelin.propertymanager.stubs.ValtelinServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The startup update prompt, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  private static final String DOWNLOAD = "https://portal.example/property-management/downloads/app-11.apk";
  @Rule public TemporaryFolder site = new TemporaryFolder();

  /**
   * Builds a complete manifest with the name 0.5.0, minSdk 26 and both zh and en notes;
   * manifest(11, DOWNLOAD) is the valid case that the tests below edit.
   */
  private static String manifest(int versionCode, String download) {
    return "{\"versionCode\":" + versionCode + ",\"versionName\":\"0.5.0\",\"minSdk\":26,"
        + "\"downloadUrl\":\"" + download + "\",\"notes\":{\"zh\":\"修复登录\",\"en\":\"Login fixed\"}}";
  }

  private ValtelinServer serve(int versionCode) throws Exception {
    Path file = site.getRoot().toPath().resolve("property-management/updates/android.json");
    Files.createDirectories(file.getParent());
    Files.writeString(file, manifest(versionCode, DOWNLOAD));
    // A null cookie makes the server answer every GET without a session check; it listens on port
    // 443 of the loopback address.
    return new ValtelinServer(site.getRoot().toPath(), 443, null);
  }

  @Test
  public void newerVersionIsPromptedOnceAndOpensTheDownload() throws Exception {
    // serve(11) prompts while serve(10) does not, so these tests expect the build under test to
    // report version code 10.
    try (ValtelinServer server = serve(11)) {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      Screen.awaitUpdateCheck();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
      // Robolectric's default locale is English, so the en note follows the app's own text.
      assertEquals("新版本 0.5.0 已发布。\n\nLogin fixed", shadowOf(dialog).getMessage().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      Intent browser = shadowOf(controller.get()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertEquals(DOWNLOAD, browser.getDataString());

      int shown = ShadowDialog.getShownDialogs().size();
      // Recreating runs the launch check again; an unchanged count of shown dialogs means the same
      // version is not offered twice.
      controller.recreate();
      Screen.awaitUpdateCheck();
      assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
  }

  @Test
  public void sameVersionIsNotPrompted() throws Exception {
    try (ValtelinServer server = serve(10)) {
      Screen.launch();
      Screen.awaitUpdateCheck();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  @Test
  public void manifestRefusesMissingFieldsAndForeignDownloads() throws Exception {
    assertEquals(11, UpdateManifest.parse(manifest(11, DOWNLOAD)).versionCode);
    assertThrows(JSONException.class, () -> UpdateManifest.parse("{\"versionCode\":11}"));
    // Dropping the zh note makes parsing fail, so a manifest without it is refused.
    assertThrows(JSONException.class, () -> UpdateManifest.parse(
        manifest(11, DOWNLOAD).replace("\"zh\":\"修复登录\",", "")));
    // Refused in turn: plain http, a host that only starts with portal.example, a path outside
    // /property-management/, and a path that climbs out of it with '..'.
    for (String download : new String[] {"http://portal.example/property-management/app.apk",
        "https://portal.example.evil/property-management/app.apk",
        "https://portal.example/other/app.apk", "https://portal.example/property-management/../x.apk"}) {
      assertFalse(download, UpdatePolicy.allowedDownload(download));
      assertThrows(JSONException.class, () -> UpdateManifest.parse(manifest(11, download)));
    }
  }

  @Test
  public void onlyAHigherVersionForThisSdkIsNewerAndNotesFallBack() {
    // Version code 11, minSdk 30. newerThan(10, 30) holds because 11 > 10 and SDK 30 meets the
    // minimum; (11, 35) fails because the codes are equal; (10, 29) fails because 29 is below 30.
    UpdatePolicy.Metadata metadata = new UpdatePolicy.Metadata(11, "0.5.0", 30, DOWNLOAD,
        Map.of("zh", "修复登录", "en", "Login fixed"));
    assertTrue(metadata.newerThan(10, 30));
    assertFalse(metadata.newerThan(11, 35));
    assertFalse(metadata.newerThan(10, 29));
    assertEquals("Login fixed", metadata.note("en"));
    // A language without its own note, here ko, falls back to the zh note.
    assertEquals("修复登录", metadata.note("ko"));
  }

  @Test
  public void missingManifestFailsTheCheck() throws Exception {
    // The folder holds no manifest, so the server answers 404 and the transfer throws a Failure
    // whose reason is server.
    try (ValtelinServer server = new ValtelinServer(site.getRoot().toPath(), 443, null)) {
      PrivateDownloadTransfer.Failure failure = assertThrows(PrivateDownloadTransfer.Failure.class,
          () -> UpdateCheckTransfer.receive(() -> false, UpdateCheckTransfer.HTTPS));
      assertEquals("server", failure.reason);
    }
  }
}
