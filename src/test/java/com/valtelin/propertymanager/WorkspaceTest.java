/*
 * Drives MainActivity as the WebView and the user would. Each test launches it once, takes the
 * WebViewClient from the WebView's shadow and calls its callbacks directly, then reads the status
 * line, the recovery panel, the toolbar buttons, dialogs and the shadow's loaded URLs. Settings
 * changes that reopen the workspace are checked on the activity the controller holds afterwards,
 * since they replace the one that was launched.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.valtelin.propertymanager.stubs.ShadowServiceWorkerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Navigation, recovery, toolbar and settings, as the WebView and the user drive them. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
  /**
   * The settings dialog shows this address at launch, so it is the one the app opens when no other
   * is stored.
   */
  private static final String HOME = "https://server.example/valtelin-propertymanagement/";
  private static final String BLOCKED = "已阻止离开当前 Valtelin 应用范围的链接。";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private WebViewClient client;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper();
    activity = controller.get();
    web = Screen.web(activity);
    client = shadowOf(web).getWebViewClient();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Opens the settings popup from the toolbar, clicks the item with this id and returns the newest
   * dialog; ids 1, 2 and 3 open the server address, the connection help and the clear-login
   * confirmation.
   */
  private AlertDialog menu(int item) {
    click(R.id.toolbar_settings);
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    ShadowLooper.idleMainLooper();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void browsingStaysInsideTheWorkspace() {
    // false lets WebView load a page under HOME; a foreign main-frame link is taken over (true)
    // and reported in the status line.
    assertFalse(client.shouldOverrideUrlLoading(web, Screen.request(HOME + "tasks", true, "GET")));
    assertTrue(client.shouldOverrideUrlLoading(web, Screen.request("https://evil.example/", true, "GET")));
    assertEquals(BLOCKED, Screen.status(activity));

    // Starting a page shows the connecting text, and finishing hides the status line, which
    // status() then reads as empty.
    client.onPageStarted(web, HOME + "tasks", null);
    assertEquals(activity.getString(R.string.workspace_connecting), Screen.status(activity));
    client.onPageFinished(web, HOME + "tasks");
    assertEquals("", Screen.status(activity));
    // loadUrl does not pass through shouldOverrideUrlLoading, so the foreign page is still caught
    // when it starts.
    web.loadUrl("https://evil.example/");
    client.onPageStarted(web, "https://evil.example/", null);
    assertEquals(BLOCKED, Screen.status(activity));

    // A foreign subresource gets 403 with no headers, while null lets WebView fetch normally: a
    // POST under HOME and a /_next/static/ script on the same host outside HOME both pass.
    WebResourceResponse blocked = client.shouldInterceptRequest(web,
        Screen.request("https://cdn.example/x.js", false, "GET"));
    assertEquals(403, blocked.getStatusCode());
    assertTrue(blocked.getResponseHeaders().isEmpty());
    assertNull(client.shouldInterceptRequest(web, Screen.request(HOME + "api/tasks", false, "POST")));
    assertNull(client.shouldInterceptRequest(web,
        Screen.request("https://server.example/_next/static/chunks/app-1.js", false, "GET")));
    // The service worker client that the app registered with the shadow controller applies the
    // same rule to worker fetches.
    android.webkit.ServiceWorkerClient workers = ((ShadowServiceWorkerController.Controller)
        android.webkit.ServiceWorkerController.getInstance()).client();
    assertEquals(403, workers.shouldInterceptRequest(Screen.request("https://cdn.example/sw.js", false, "GET"))
        .getStatusCode());
    assertNull(workers.shouldInterceptRequest(Screen.request(HOME + "sw.js", false, "GET")));
  }

  private void fail(String url, String method) {
    // Reports a refused connection for a main-frame request with the given method.
    client.onReceivedError(web, Screen.request(url, true, method), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    });
  }

  @Test
  public void failuresShowRecoveryAndRetryOrGoHome() {
    // A failed GET shows the connection message and the recovery panel; retry reloads the failed
    // URL and hides the panel.
    fail(HOME + "tasks", "GET");
    assertEquals("连接失败。请检查网络与服务器地址，再点「刷新」。", Screen.status(activity));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.recovery_panel).getVisibility());
    click(R.id.recovery_retry);
    assertEquals(HOME + "tasks", shadowOf(web).getLastLoadedUrl());
    assertEquals(View.GONE, activity.findViewById(R.id.recovery_panel).getVisibility());

    // After a failed POST, retry is disabled, which leaves home; home loads HOME.
    fail(HOME + "tasks", "POST");
    assertFalse(activity.findViewById(R.id.recovery_retry).isEnabled());
    click(R.id.recovery_home);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

    // An HTTP error status on the main frame puts its code into the status line.
    client.onReceivedHttpError(web, Screen.request(HOME, true, "GET"),
        new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
    assertTrue(Screen.status(activity).contains("HTTP 503"));
  }

  @Test
  public void turningTheDeviceKeepsTheOpenPage() {
    web.loadUrl(HOME + "tasks/1");
    // After the landscape change, the WebView of the activity the controller now holds must still
    // have the page that was open.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    assertEquals(HOME + "tasks/1", shadowOf(Screen.web(controller.get())).getLastLoadedUrl());
  }

  @Test
  public void backFollowsTheHistory() {
    // Back starts disabled with no history; after three entries and the visited-history callback
    // it becomes enabled.
    assertFalse(activity.findViewById(R.id.toolbar_back).isEnabled());
    shadowOf(web).pushEntryToHistory(HOME);
    shadowOf(web).pushEntryToHistory(HOME + "tasks");
    shadowOf(web).pushEntryToHistory(HOME + "tasks/1");
    client.doUpdateVisitedHistory(web, HOME + "tasks/1", false);
    assertTrue(activity.findViewById(R.id.toolbar_back).isEnabled());
    click(R.id.toolbar_back);
    assertEquals(HOME + "tasks", web.getUrl());
    // The hardware back key, down then up, goes back one more entry, just as the toolbar button
    // did.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(HOME, web.getUrl());
    // At the first entry back is disabled again, and the key presses went to the WebView history,
    // so the activity is not finishing.
    client.onPageFinished(web, HOME);
    assertFalse(activity.findViewById(R.id.toolbar_back).isEnabled());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void refreshReloadsOrAsksForTheServer() {
    click(R.id.toolbar_refresh);
    assertEquals(1, shadowOf(web).getReloadInvocations());

    // With an empty stored address, a fresh launch has nothing to reload, and refresh opens the
    // server address dialog instead.
    Screen.storeOrigin("");
    MainActivity empty = Screen.launch();
    empty.findViewById(R.id.toolbar_refresh).performClick();
    assertEquals("服务器地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void newServerAddressIsConfirmedStoredAndLoaded() {
    AlertDialog settings = menu(1);
    EditText input = input(settings.getWindow().getDecorView());
    // The dialog starts with the current address; a plain http address gets an error on the field
    // and the dialog stays open.
    assertEquals(HOME, input.getText().toString());
    input.setText("http://server.example/app");
    press(settings, AlertDialog.BUTTON_POSITIVE);
    assertNotNull(input.getError());
    assertTrue(settings.isShowing());

    input.setText("https://workspace-portal.example/valtelin-propertymanagement/");
    // The first press accepts the https address and the second confirms it in the next dialog; the
    // activity is then replaced, and its WebView loads from the new address.
    press(settings, AlertDialog.BUTTON_POSITIVE);
    press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertNotSame(activity, controller.get());
    assertEquals("https://workspace-portal.example/valtelin-propertymanagement/app",
        shadowOf(Screen.web(controller.get())).getLastLoadedUrl());
  }

  private static EditText input(View view) {
    // Depth-first search for the first EditText in the view tree; it returns null if there is
    // none.
    if (view instanceof EditText) return (EditText) view;
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
      EditText found = input(((ViewGroup) view).getChildAt(index));
      if (found != null) return found;
    }
    return null;
  }

  @Test
  public void connectionHelpShows() {
    assertEquals("连接 Valtelin", shadowOf(menu(2)).getTitle().toString());
  }

  @Test
  public void clearingTheLoginRemovesCookiesAndReopensTheSameServer() {
    CookieManager.getInstance().setCookie(HOME, "session=s1");
    // Confirming clear-login removes the HOME cookie and replaces the activity, and the new
    // activity reopens HOME.
    press(menu(3), AlertDialog.BUTTON_POSITIVE);
    assertNull(CookieManager.getInstance().getCookie(HOME));
    assertNotSame(activity, controller.get());
    assertEquals(HOME, shadowOf(Screen.web(controller.get())).getLastLoadedUrl());
  }
}
