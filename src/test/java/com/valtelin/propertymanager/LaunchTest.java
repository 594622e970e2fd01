/*
 * Launches MainActivity with the default, a stored and an empty server address and checks the
 * toolbar, the hidden panels and the address the WebView loads first.
 */
package com.valtelin.propertymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void defaultServerShowsToolbarAndLoadsTheEntryPoint() {
    MainActivity activity = Screen.launch();
    // The title is child 0 of the toolbar that holds the back button, and it carries a start-side
    // icon.
    TextView title = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.toolbar_back)
        .getParent()).getChildAt(0);
    assertEquals("Valtelin 物业管理", title.getText().toString());
    assertTrue(title.getCompoundDrawablesRelative()[0] != null);
    assertFalse(activity.findViewById(R.id.toolbar_back).isEnabled());
    assertTrue(activity.findViewById(R.id.toolbar_refresh).isEnabled());
    assertEquals("设置", activity.findViewById(R.id.toolbar_settings).getContentDescription());
    assertEquals(View.GONE, activity.findViewById(R.id.workspace_status).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.recovery_panel).getVisibility());
    // The default origin loads unchanged, while the stored portal origin below gets app appended,
    // matching PublicPagePolicy.entryPoint in PolicyTest.
    assertEquals("https://server.example/valtelin-propertymanagement/",
        shadowOf(Screen.web(activity)).getLastLoadedUrl());
  }

  @Test
  public void storedAddressIsLoadedAndAnEmptyOneAsksToConnect() {
    Screen.storeOrigin("https://workspace-portal.example/valtelin-propertymanagement/");
    assertEquals("https://workspace-portal.example/valtelin-propertymanagement/app",
        shadowOf(Screen.web(Screen.launch())).getLastLoadedUrl());

    // An empty stored address creates no WebView, and the status asks the user to connect first.
    Screen.storeOrigin("");
    MainActivity empty = Screen.launch();
    assertNull(Screen.web(empty));
    assertTrue(Screen.status(empty).startsWith("请先连接 Valtelin 服务器"));
  }
}
