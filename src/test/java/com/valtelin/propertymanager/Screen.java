/*
 * Helpers for the Robolectric tests: they launch MainActivity and run its main looper, store the
 * server address before a launch, find the activity's WebView and status line, build fake WebView
 * requests, and wait for background work. Each wait joins the update-check thread or polls a
 * condition, then idles the main looper so that work the threads posted to it runs.
 */
package com.valtelin.propertymanager;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests read off MainActivity's screen, and the stored server address. */
final class Screen {
  private Screen() {}

  static MainActivity launch() {
    // setup() drives the activity through create, start and resume; idling afterwards runs
    // anything those steps posted to the main looper.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  static void storeOrigin(String origin) {
    // Mode 0 is private mode; commit() writes synchronously, so a launch right after this call
    // already reads the new address.
    RuntimeEnvironment.getApplication().getSharedPreferences("valtelin_workspace", 0).edit()
        .putString("workspace_origin", origin).commit();
  }

  static WebView web(MainActivity activity) {
    // Only the direct children of the content view's first child are searched; a WebView nested
    // deeper gives null.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    for (int index = 0; index < root.getChildCount(); index++) {
      if (root.getChildAt(index) instanceof WebView) return (WebView) root.getChildAt(index);
    }
    return null;
  }

  /** Waits for the launch's update check to end and runs what it posted. */
  static void awaitUpdateCheck() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Each thread with this name is joined for at most 20 seconds; if it has already ended,
      // nothing is waited for.
      if (thread.getName().equals("valtelin-update-check")) thread.join(20_000);
    }
    ShadowLooper.idleMainLooper();
  }

  /** Runs the main looper until the condition holds, while worker threads finish their part. */
  static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // At most 1,000 rounds of 20 ms, about 20 seconds, before the assertion below fails.
    for (int tries = 0; tries < 1_000 && !condition.getAsBoolean(); tries++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
  }

  /** A request as WebView hands it to the app's clients. */
  static WebResourceRequest request(String url, boolean mainFrame, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static String status(MainActivity activity) {
    TextView status = activity.findViewById(R.id.workspace_status);
    // A hidden status line, whether invisible or gone, reads as the empty string.
    return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
  }
}
