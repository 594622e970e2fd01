/*
 * Drives MainActivity's download handling through the WebView's download listener and client
 * against a local ValtelinServer serving a temporary folder, answering the save picker with
 * documents from Documents. One test follows a successful save; the other walks in order a blocked
 * address, an oversize declared length, a second download while one waits, a cancelled picker, a
 * session the server rejects and a download cancelled from settings, checking the status line and
 * that no saved file remains.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.PopupMenu;

import com.valtelin.propertymanager.stubs.ValtelinServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Private downloads through the save picker, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private static final String WORKSPACE = "https://server.example/valtelin-propertymanagement/";
  private static final String ATTACHMENT = WORKSPACE + "api/feedback/attachments/a1";
  private static final byte[] PDF = "%PDF-1.4\nValtelin report\n%%EOF\n".getBytes();
  @Rule public TemporaryFolder site = new TemporaryFolder();
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    // The file's path under the folder matches ATTACHMENT's path, so the server serves PDF at that
    // address.
    Path file = site.getRoot().toPath().resolve("valtelin-propertymanagement/api/feedback/attachments/a1");
    Files.createDirectories(file.getParent());
    Files.write(file, PDF);
    Documents.install();
    // Set before launch; the first test's server is built with this same value and the save
    // succeeds, while the second test's server gets session=other and the save ends in the
    // lost-session status.
    CookieManager.getInstance().setCookie(WORKSPACE, "session=s1");
    activity = Screen.launch();
  }

  private void download(String url, long length) {
    DownloadListener listener = shadowOf(Screen.web(activity)).getDownloadListener();
    // The Content-Disposition filename has non-ASCII characters and a space; the picker title must
    // keep them unchanged.
    listener.onDownloadStart(url, "Test", "attachment; filename=\"月报 3.pdf\"", "application/pdf", length);
  }

  /** Answers the save picker with a new empty document, or cancels it. */
  private Uri answerPicker(boolean chosen) throws Exception {
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // The target document is created empty before answering and exists even when the picker is
    // cancelled, so the later assertions that saved.pdf is absent show it was removed after a
    // chosen answer.
    Uri target = Documents.create("saved.pdf", new byte[0]);
    shadowOf(activity).receiveResult(picker.intent, chosen ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        new Intent().setData(target));
    return target;
  }

  private void awaitStatus(String expected) throws InterruptedException {
    Screen.await(() -> Screen.status(activity).startsWith(expected));
  }

  @Test
  public void attachmentIsSavedToTheChosenDocumentWithTheSession() throws Exception {
    try (ValtelinServer server = new ValtelinServer(site.getRoot().toPath(), 443, "session=s1")) {
      download(ATTACHMENT, PDF.length);
      ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
      assertEquals("application/pdf", picker.intent.getType());
      assertEquals("月报 3.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
      assertEquals(PrivateDownloads.SAVE_DOCUMENT, picker.requestCode);
      answerPicker(true);
      awaitStatus("文件已保存到你选择的位置。");
      assertArrayEquals(PDF, Files.readAllBytes(Documents.file("saved.pdf").toPath()));
    }
  }

  @Test
  public void refusalsCancelsAndLostSessionsLeaveNoFile() throws Exception {
    try (ValtelinServer server = new ValtelinServer(site.getRoot().toPath(), 443, "session=other")) {
      download("https://server.example/elsewhere/api/feedback/attachments/a1", 10);
      assertEquals("已阻止不属于当前工作区的下载。", Screen.status(activity));
      // A declared length one byte over PrivateDownloadPolicy.MAX_BYTES is refused from that
      // length alone.
      download(ATTACHMENT, PrivateDownloadPolicy.MAX_BYTES + 1);
      assertEquals("文件超过 50 MiB 下载限制。", Screen.status(activity));

      download(ATTACHMENT, PDF.length);
      // The first of these two opens the picker; the second, arriving while that picker still
      // waits, is refused.
      download(ATTACHMENT, PDF.length);
      assertEquals("已有文件正在保存，请完成或在设置中取消下载。", Screen.status(activity));
      answerPicker(false);
      assertEquals("已取消保存文件。", Screen.status(activity));

      // A main-frame link to a report downloads too; the server no longer knows this session.
      assertTrue(shadowOf(Screen.web(activity)).getWebViewClient().shouldOverrideUrlLoading(Screen.web(activity),
          Screen.request(WORKSPACE + "api/feedback/reports/r1/document?language=zh", true, "GET")));
      answerPicker(true);
      awaitStatus("登录已失效");
      assertFalse(Documents.file("saved.pdf").exists());

      download(ATTACHMENT, PDF.length);
      activity.findViewById(R.id.toolbar_settings).performClick();
      PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
      // Menu item 4 cancels the pending download before the picker is answered; answering
      // afterwards must write nothing and leave the private-downloads cache folder empty.
      shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(4));
      assertEquals("下载已取消。", Screen.status(activity));
      answerPicker(true);
      ShadowLooper.idleMainLooper();
      assertFalse(Documents.file("saved.pdf").exists());
      assertEquals(0, new File(activity.getCacheDir(), "valtelin-private-downloads").list().length);
    }
  }
}
