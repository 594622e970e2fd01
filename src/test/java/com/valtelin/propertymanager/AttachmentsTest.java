/*
 * Exercises MainActivity's file chooser handling by calling the WebView's chrome client directly,
 * then answering the activity it starts in place of the document picker and the camera. Documents
 * supplies the content URIs, and each test checks the intent the app built, the URIs or nulls the
 * page receives, and the status line.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Attachments for the page, with the test in the picker's and the camera's place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest {
  private MainActivity activity;
  /** What the page's callbacks received, one entry a call. */
  private final List<Uri[]> answers = new ArrayList<>();

  @Before
  public void launch() {
    // Installed before launch so the content URIs made by Documents.create resolve for the app.
    Documents.install();
    activity = Screen.launch();
  }

  /**
   * Builds the chooser parameters a page would send; only mode and accept types carry values and
   * createIntent returns null, so the picker intent checked below is built by the app itself.
   * MicrophoneTest reuses this with mode 0.
   */
  static WebChromeClient.FileChooserParams params(int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  private void choose(String... accept) {
    ValueCallback<Uri[]> callback = answers::add;
    assertTrue(shadowOf(Screen.web(activity)).getWebChromeClient().onShowFileChooser(Screen.web(activity),
        callback, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, accept)));
  }

  /**
   * Consumes the next activity started for result and delivers the result to it. The first URI
   * starts the ClipData and later ones are added as items; with no URIs the data carries no clip
   * at all, which is how the camera case answers.
   */
  private Intent answerPicker(int result, Uri... picked) {
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = new Intent();
    if (picked.length > 0) {
      ClipData clip = ClipData.newRawUri("picked", picked[0]);
      for (int index = 1; index < picked.length; index++) clip.addItem(new ClipData.Item(picked[index]));
      data.setClipData(clip);
    }
    shadowOf(activity).receiveResult(picker.intent, result, data);
    return picker.intent;
  }

  @Test
  public void pickedFilesAreCheckedAndHandedToThePage() throws Exception {
    Uri photo = Documents.create("photo.png", new byte[2_048]);
    Uri plan = Documents.create("plan.pdf", new byte[4_096]);
    choose("image/*,.pdf");
    Intent picker = answerPicker(Activity.RESULT_OK, photo, plan);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp", "application/pdf"},
        picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Screen.await(() -> answers.size() == 1);
    assertArrayEquals(new Uri[] {photo, plan}, answers.get(0));
  }

  @Test
  public void cameraPhotoGoesThroughTheAppsFileProvider() throws Exception {
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new android.content.pm.ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "Capture";
    // Registering an activity for ACTION_IMAGE_CAPTURE lets the chooser offer the camera; the
    // dialog's positive button picks it here.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    choose("image/jpeg");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // peek leaves the capture request queued, so answerPicker below consumes this same request.
    ShadowActivity.IntentForResult capture = shadowOf(activity).peekNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("com.valtelin.propertymanager.camera", output.getAuthority());
    try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
      // Writes an 8×6 JPEG into the app's output URI, as a camera app would before returning.
      Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
    }
    answerPicker(Activity.RESULT_OK);
    Screen.await(() -> answers.size() == 1);
    assertArrayEquals(new Uri[] {output}, answers.get(0));
  }

  @Test
  public void refusalsAnswerThePageWithNull() throws Exception {
    // An accept type outside the allowed set is refused at once: the status shows
    // attachment_unsupported and, as counted at the end, the page gets null.
    choose("application/x-msdownload");
    assertEquals(activity.getString(R.string.attachment_unsupported), Screen.status(activity));

    Uri[] four = new Uri[4];
    for (int index = 0; index < 4; index++) four[index] = Documents.create(index + ".png", new byte[10]);
    choose("image/png");
    // Four PNGs are more files than the app takes, so the whole pick is refused as invalid.
    answerPicker(Activity.RESULT_OK, four);
    assertEquals(activity.getString(R.string.attachment_invalid), Screen.status(activity));

    choose("image/png");
    // 8 MiB plus one byte, 8,388,609 bytes, exceeds the PNG size limit; the await below waits for
    // this third answer before the status is read.
    answerPicker(Activity.RESULT_OK, Documents.create("large.png", new byte[8 * 1024 * 1024 + 1]));
    Screen.await(() -> answers.size() == 3);
    assertEquals(activity.getString(R.string.attachment_invalid), Screen.status(activity));

    choose("image/png");
    answerPicker(Activity.RESULT_CANCELED);
    // One answer per refusal, the cancelled picker included, and every one of them is null.
    assertEquals(4, answers.size());
    for (Uri[] answer : answers) assertNull(answer);
  }
}
