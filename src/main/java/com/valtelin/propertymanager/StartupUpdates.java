/*
 * Shows a one-time update prompt at startup. start() fetches the manifest on a daemon thread and
 * posts any result to the main looper, where receive() keeps only versions newer than this build
 * as pending. showIfReady() displays the dialog only while the activity is resumed and alive; a
 * successful show sets consumed, so the prompt appears once. consumed() exposes that flag so a
 * caller can pass it back as alreadyConsumed.
 */
package com.valtelin.propertymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;

final class StartupUpdates {
    static final String SAVED_PROMPT = "valtelin_update_prompt_consumed";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final WeakReference<Activity> owner;
    private boolean consumed;
    private UpdatePolicy.Metadata pending;
    private Thread worker;
    private AlertDialog dialog;
    private boolean resumed;
    private boolean started;
    private volatile boolean destroyed;

    StartupUpdates(Activity activity, boolean alreadyConsumed) {
        owner = new WeakReference<>(activity);
        consumed = alreadyConsumed;
    }

    void start() {
        Activity activity = owner.get();
        // The check runs only under this exact package name and only once per instance.
        if (started || consumed || destroyed || activity == null
            || !"com.valtelin.propertymanager".equals(activity.getPackageName())) return;
        started = true;
        worker = new Thread(() -> {
            UpdatePolicy.Metadata metadata;
            try {
                metadata = UpdateManifest.parse(
                    UpdateCheckTransfer.receive(() -> destroyed, UpdateCheckTransfer.HTTPS));
            } catch (Exception ignored) {
                metadata = null;
            }
            UpdatePolicy.Metadata received = metadata;
            if (!destroyed && received != null) main.post(() -> receive(received));
        }, "valtelin-update-check");
        worker.setDaemon(true);
        worker.start();
    }

    void receive(UpdatePolicy.Metadata metadata) {
        if (destroyed || consumed || metadata == null) return;
        // Only versions newer than this build's for this SDK level are prompted.
        if (!metadata.newerThan(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) return;
        pending = metadata;
        showIfReady();
    }

    void resumed() {
        resumed = true;
        showIfReady();
    }

    /**
     * Dismissing on pause does not re-show the dialog later, because consumed is already true once
     * it was shown.
     */
    void paused() {
        resumed = false;
        dismiss();
    }

    boolean consumed() {
        return consumed;
    }

    void destroy() {
        destroyed = true;
        // The interrupt stops the worker, and removing callbacks drops a receive() that was posted
        // but has not yet run.
        if (worker != null) worker.interrupt();
        main.removeCallbacksAndMessages(null);
        pending = null;
        dismiss();
        owner.clear();
    }

    private void dismiss() {
        if (dialog == null) return;
        dialog.dismiss();
        dialog = null;
    }

    private void showIfReady() {
        Activity activity = owner.get();
        // Waits for both a pending result and a resumed activity; whichever of receive() or
        // resumed() arrives second shows the dialog.
        if (destroyed || !resumed || consumed || pending == null || activity == null
            || activity.isFinishing() || activity.isDestroyed()) return;
        UpdatePolicy.Metadata metadata = pending;
        // The first locale's language selects the release note text.
        String language = activity.getResources().getConfiguration()
            .getLocales().get(0).getLanguage();
        AlertDialog created = new AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(activity.getString(R.string.update_message,
                metadata.versionName, metadata.note(language)))
            .setPositiveButton(R.string.update_now,
                (ignored, item) -> openBrowser(metadata.downloadUrl))
            .setNegativeButton(R.string.update_later, null)
            .create();
        // consumed is set only after show() succeeds; on BadTokenException the metadata stays
        // pending, and the next resumed() tries again.
        try {
            created.show();
            dialog = created;
            consumed = true;
            pending = null;
        } catch (WindowManager.BadTokenException exception) {
            created.dismiss();
        }
    }

    private void openBrowser(String download) {
        Activity activity = owner.get();
        // The download URL is checked again before it is handed to a browser; if no app can open
        // it, a toast is shown instead.
        if (destroyed || activity == null || activity.isFinishing()
            || !UpdatePolicy.allowedDownload(download)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(activity, R.string.update_browser_unavailable,
                Toast.LENGTH_LONG).show();
        }
    }
}
