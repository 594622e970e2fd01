/*
 * Handles a page's audio-capture permission request. request() checks the view and
 * MicrophonePolicy, then shows a consent dialog. If needed it asks for the Android RECORD_AUDIO
 * permission, whose answer arrives in permissionResult(). grantIfReady() grants only when consent,
 * the runtime permission and the resumed state all hold and the request still validates. A
 * generation counter, raised on navigation and disposal, makes older requests fail
 * MicrophonePolicy.current. grantedWorkspace remembers the view holding a grant, so pausing can
 * stop it through stopGrantedWorkspace.
 */
package com.valtelin.propertymanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class MicrophoneAccess {
    /**
     * Request code for requestPermissions(); permissionResult() ignores every other code.
     */
    static final int AUDIO_PERMISSION = 42;
    private final Activity activity;
    private final Supplier<WebView> workspace;
    private final Supplier<URI> origin;
    private final BooleanSupplier available;
    private final Consumer<String> status;
    private final Runnable stopGrantedWorkspace;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Pending pending;
    private AlertDialog consent;
    private WebView grantedWorkspace;
    private boolean resumed;
    /**
     * True while the system permission dialog is open. It blocks new requests, and it keeps
     * paused() from canceling, because that dialog pauses the activity.
     */
    private boolean runtimeRequestInFlight;
    private long generation;

    /**
     * Both consented and runtimeAllowed must be true before the grant; page and generation are
     * snapshots compared in valid().
     */
    private static final class Pending {
        final PermissionRequest request;
        final WebView view;
        final String page;
        final long generation;
        final long createdAt = SystemClock.elapsedRealtime();
        boolean consented;
        boolean runtimeAllowed;

        Pending(PermissionRequest request, WebView view, String page, long generation) {
            this.request = request;
            this.view = view;
            this.page = page;
            this.generation = generation;
        }
    }

    MicrophoneAccess(
        Activity activity,
        Supplier<WebView> workspace,
        Supplier<URI> origin,
        BooleanSupplier available,
        Consumer<String> status,
        Runnable stopGrantedWorkspace) {
        this.activity = activity;
        this.workspace = workspace;
        this.origin = origin;
        this.available = available;
        this.status = status;
        this.stopGrantedWorkspace = stopGrantedWorkspace;
    }

    void request(WebView view, PermissionRequest request) {
        // Denied at once when the activity is not resumed, the view is not the current visible
        // workspace, another request or runtime prompt is active, or policy refuses it.
        if (!resumed || !available.getAsBoolean() || view != workspace.get()
            || !view.isShown() || pending != null || runtimeRequestInFlight
            || !eligible(view, request)) {
            deny(request);
            return;
        }
        Pending value = new Pending(request, view, view.getUrl(), generation);
        pending = value;
        consent = new AlertDialog.Builder(activity)
            .setTitle(R.string.microphone_title)
            .setMessage(R.string.microphone_consent)
            .setNegativeButton(R.string.microphone_cancel, (dialog, which) -> cancelPending(true))
            .setPositiveButton(R.string.microphone_allow, (dialog, which) -> {
                // The dialog closes itself on the button press, so only the field is cleared.
                consent = null;
                if (!valid(value)) {
                    cancelPending(false);
                    return;
                }
                value.consented = true;
                // If RECORD_AUDIO is already held, the grant can go ahead at once; otherwise the
                // answer arrives later in permissionResult().
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                    value.runtimeAllowed = true;
                    grantIfReady();
                } else {
                    runtimeRequestInFlight = true;
                    try {
                        activity.requestPermissions(
                            new String[] { Manifest.permission.RECORD_AUDIO },
                            AUDIO_PERMISSION);
                    } catch (RuntimeException ex) {
                        // The flag is cleared when the request fails to launch, or every later
                        // request would be denied.
                        runtimeRequestInFlight = false;
                        cancelPending(false);
                        status.accept(activity.getString(R.string.microphone_denied));
                    }
                }
            })
            .setOnCancelListener(dialog -> cancelPending(true))
            .create();
        consent.show();
        // After 60 seconds, a request that is still the pending one is dropped; a newer one is
        // left alone.
        handler.postDelayed(() -> {
            if (pending == value) {
                cancelPending(false);
                status.accept(activity.getString(R.string.microphone_retry));
            }
        }, 60000L);
    }

    private boolean eligible(WebView view, PermissionRequest request) {
        return MicrophonePolicy.allowed(
            origin.get(),
            view.getUrl(),
            request.getOrigin() == null ? null : request.getOrigin().toString(),
            request.getResources());
    }

    /**
     * Checked again at every step because the page, the activity or the generation may have
     * changed while a dialog was showing; eligibility is also checked again against the view's
     * current URL.
     */
    private boolean valid(Pending value) {
        return pending == value
            && available.getAsBoolean()
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && value.view == workspace.get()
            && value.view.isShown()
            && MicrophonePolicy.current(
                value.createdAt,
                SystemClock.elapsedRealtime(),
                generation,
                value.generation,
                value.view.getUrl(),
                value.page)
            && eligible(value.view, value.request);
    }

    /**
     * Called after consent, after the runtime answer and on resume. It returns quietly until all
     * three conditions are met, then checks validity and the permission once more. Pending is
     * cleared before the grant, so a failing grant leaves no request behind and no granted
     * workspace.
     */
    private void grantIfReady() {
        Pending value = pending;
        if (value == null || !value.consented || !value.runtimeAllowed || !resumed) {
            return;
        }
        if (!valid(value) || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            cancelPending(false);
            return;
        }
        pending = null;
        dismissConsent();
        try {
            value.request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            grantedWorkspace = value.view;
        } catch (RuntimeException ex) {
            deny(value.request);
            status.accept(activity.getString(R.string.microphone_retry));
        }
    }

    boolean permissionResult(int requestCode, int[] grantResults) {
        if (requestCode != AUDIO_PERMISSION) {
            return false;
        }
        // Cleared before the pending check, because any answer ends the system prompt.
        runtimeRequestInFlight = false;
        Pending value = pending;
        if (value == null) {
            return true;
        }
        // Only a single granted entry counts; an empty array, as from an interrupted prompt, is
        // treated as denied.
        if (grantResults.length == 1
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && valid(value)) {
            value.runtimeAllowed = true;
            grantIfReady();
        } else {
            cancelPending(false);
            status.accept(activity.getString(R.string.microphone_denied));
        }
        return true;
    }

    /**
     * Drops the matching request and closes its dialog without calling deny() on it.
     */
    void canceled(PermissionRequest request) {
        Pending value = pending;
        if (value == null || value.request != request) {
            return;
        }
        pending = null;
        dismissConsent();
    }

    /**
     * The status message appears only for cancellations the user made in the consent dialog.
     */
    void cancelPending(boolean announce) {
        Pending value = pending;
        pending = null;
        dismissConsent();
        if (value != null) {
            deny(value.request);
            if (announce) {
                status.accept(activity.getString(R.string.microphone_canceled));
            }
        }
    }

    /**
     * Every navigation invalidates older requests. Returns true when the navigating view held the
     * grant, which the grant record is then cleared for.
     */
    boolean navigation(WebView view) {
        generation++;
        cancelPending(false);
        if (grantedWorkspace == view) {
            grantedWorkspace = null;
            return true;
        }
        return false;
    }

    void urlChanged(WebView view) {
        Pending value = pending;
        // Cancels only when the same view now shows a different URL from the one captured.
        if (value != null && value.view == view && !value.page.equals(view.getUrl())) {
            cancelPending(false);
        }
    }

    boolean hasGrantedAccess() {
        return grantedWorkspace != null;
    }

    void resumed() {
        resumed = true;
        grantIfReady();
    }

    void paused() {
        resumed = false;
        // A pending request survives the pause caused by the system permission prompt; a live
        // grant is stopped on every pause.
        if (!runtimeRequestInFlight) {
            cancelPending(false);
        }
        if (grantedWorkspace != null) {
            grantedWorkspace = null;
            stopGrantedWorkspace.run();
            status.accept(activity.getString(R.string.microphone_stopped));
        }
    }

    /**
     * Stopping cancels even while a runtime prompt is open.
     */
    void stopped() {
        resumed = false;
        cancelPending(false);
    }

    void workspaceDisposed() {
        generation++;
        grantedWorkspace = null;
        cancelPending(false);
    }

    void destroy() {
        resumed = false;
        workspaceDisposed();
        // Removes the pending timeout callbacks so none runs after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    private void dismissConsent() {
        AlertDialog value = consent;
        consent = null;
        if (value != null) {
            value.dismiss();
        }
    }

    /**
     * Exceptions from deny() are ignored so cancellation paths always finish.
     */
    private static void deny(PermissionRequest request) {
        try {
            request.deny();
        } catch (RuntimeException ignored) {
        }
    }
}
