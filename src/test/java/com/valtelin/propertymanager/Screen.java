package com.valtelin.propertymanager;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests read off MainActivity's screen, and the stored server address. */
final class Screen {
  private Screen() {}

  static MainActivity launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  static void storeOrigin(String origin) {
    RuntimeEnvironment.getApplication().getSharedPreferences("valtelin_workspace", 0).edit()
        .putString("workspace_origin", origin).commit();
  }

  static WebView web(MainActivity activity) {
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    for (int index = 0; index < root.getChildCount(); index++) {
      if (root.getChildAt(index) instanceof WebView) return (WebView) root.getChildAt(index);
    }
    return null;
  }

  static String status(MainActivity activity) {
    TextView status = activity.findViewById(R.id.workspace_status);
    return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
  }
}
