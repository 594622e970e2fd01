/*
 * Checks MainActivity's answer to a page's audio capture request, playing the page through
 * AudioRequest and the system through shadow permissions. ask walks the consent dialog, the
 * runtime permission request and its result; the tests then check what the page was answered, that
 * file choosing is refused while the microphone is granted, and that pausing drops the WebView and
 * resuming rebuilds it on the same address.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The page's microphone, with the test in the system's place. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
  /** The page's request for audio capture; records how the app answered it. */
  static final class AudioRequest extends PermissionRequest {
    /**
     * Grant and deny calls in the order they arrive, so a test can tell a single answer from
     * several.
     */
    final List<String> answers = new ArrayList<>();
    String[] granted;

    @Override public Uri getOrigin() { return Uri.parse("https://server.example/"); }
    @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
    @Override public void grant(String[] resources) { granted = resources; answers.add("grant"); }
    @Override public void deny() { answers.add("deny"); }
  }

  private static AudioRequest ask(MainActivity activity, boolean allowed) {
    AudioRequest request = new AudioRequest();
    // The order matters: the page's request shows a consent dialog, its positive button leads,
    // once the main looper runs, to a RECORD_AUDIO request, and only then is the system's answer
    // delivered.
    shadowOf(Screen.web(activity)).getWebChromeClient().onPermissionRequest(request);
    AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.microphone_title), shadowOf(consent).getTitle().toString());
    consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Granting in the shadow application makes a later permission check agree with the result code
    // passed next; on denial the permission stays ungranted.
    if (allowed) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(MicrophoneAccess.AUDIO_PERMISSION,
        new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    return request;
  }

  @Test
  public void grantedAudioStopsOnPauseAndTheWorkspaceIsRebuilt() throws Exception {
    // Built through a controller rather than Screen.launch so the test can pause and resume the
    // activity.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView first = Screen.web(activity);
    AudioRequest request = ask(activity, true);
    assertEquals(List.of("grant"), request.answers);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);
    // WebView opens no audio device for the page unless the app also holds this one.
    assertTrue(List.of(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.MODIFY_AUDIO_SETTINGS));

    List<Uri[]> answers = new ArrayList<>();
    // Mode 0 is MODE_OPEN; with audio granted the chooser is answered null right away, with no
    // picker, and the status shows attachment_after_voice.
    assertTrue(shadowOf(first).getWebChromeClient().onShowFileChooser(first, answers::add,
        AttachmentsTest.params(0, "image/png")));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertEquals(activity.getString(R.string.attachment_after_voice), Screen.status(activity));

    // Pausing stops the microphone by dropping the WebView; resuming builds a new one that reloads
    // the last loaded address.
    controller.pause();
    assertNull(Screen.web(activity));
    assertEquals(activity.getString(R.string.microphone_stopped), Screen.status(activity));
    controller.resume();
    assertNotSame(first, Screen.web(activity));
    assertEquals(shadowOf(first).getLastLoadedUrl(), shadowOf(Screen.web(activity)).getLastLoadedUrl());
  }

  @Test
  public void deniedPermissionDeniesThePage() {
    MainActivity activity = Screen.launch();
    AudioRequest request = ask(activity, false);
    assertEquals(List.of("deny"), request.answers);
    assertEquals(activity.getString(R.string.microphone_denied), Screen.status(activity));
  }
}
