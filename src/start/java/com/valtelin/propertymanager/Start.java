/*
 * The start: runs the app in its host here, Robolectric. It launches MainActivity as the system
 * would, lets the main looper run, prints what the screen shows and saves a picture of the window
 * to target/screen.png. With -Dvaltelin.site=FOLDER the stand-in Valtelin server serves FOLDER:
 *   mvn -B -ntp test -Dtest=Start -Dvaltelin.site=stubs/site
 */
package com.valtelin.propertymanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtelin.propertymanager.stubs.ValtelinServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    String site = System.getProperty("valtelin.site");
    // Without -Dvaltelin.site the resource is null, which try-with-resources accepts and skips on
    // close. With the property, a ValtelinServer on port 443 serves that folder for the whole run
    // and is closed only after the picture is saved.
    try (ValtelinServer server = site == null ? null : new ValtelinServer(Paths.get(site), 443, null)) {
      MainActivity activity = Screen.launch();
      Screen.awaitUpdateCheck();

      // The toolbar is reached as the back button's parent; its child 0 is the title text, which
      // is why the button loop starts at index 1.
      ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar_back).getParent();
      System.out.println("Title: " + ((TextView) toolbar.getChildAt(0)).getText());
      for (int index = 1; index < toolbar.getChildCount(); index++) {
        View button = toolbar.getChildAt(index);
        System.out.println("Button " + button.getContentDescription()
            + (button.isEnabled() ? ": enabled" : ": disabled"));
      }
      TextView status = activity.findViewById(R.id.workspace_status);
      // isShown is false when the view or any ancestor is not visible, so a status hidden by a
      // parent prints as hidden rather than as its stale text.
      System.out.println("Status line: " + (status.isShown() ? status.getText() : "(hidden)"));
      System.out.println("Recovery panel: "
          + (activity.findViewById(R.id.recovery_panel).isShown() ? "shown" : "hidden"));
      WebView web = Screen.web(activity);
      System.out.println("WebView: " + (web != null ? shadowOf(web).getLastLoadedUrl() : "(none)"));
      // getShownDialogs also lists dialogs that were dismissed since, so isShowing filters them,
      // and only AlertDialogs have a title and message to print.
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        if (dialog.isShowing() && dialog instanceof AlertDialog) {
          System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + "\n"
              + shadowOf((AlertDialog) dialog).getMessage());
        }
      }

      View window = activity.getWindow().getDecorView();
      // The decor view is drawn at its laid-out size; the class's NATIVE graphics mode is what
      // lets the Canvas produce real pixels. PNG ignores the quality value of 100.
      Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
      window.draw(new Canvas(picture));
      try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
        picture.compress(Bitmap.CompressFormat.PNG, 100, output);
      }
      System.out.println("Picture: target/screen.png");
    }
  }
}
