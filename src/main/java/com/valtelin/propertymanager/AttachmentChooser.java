/*
 * Handles a web page's file-input request from start to finish. open() checks the calling WebView
 * and page and narrows the accepted types through AttachmentPolicy. It then shows a
 * camera-or-files dialog or goes straight to the system document picker. Only one request is held
 * in pending, and its request code links the activity result passed to result() back to it.
 * result() filters the returned URIs on the main thread, checks type and size on a single
 * background worker, then checks validity again on the main thread before giving the URIs to the
 * page's callback. Failures end in cancel(), which delivers null to the waiting callback;
 * navigation, session changes and destroy also lead to cancel and to deleting captured photos.
 */
package com.valtelin.propertymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class AttachmentChooser {
    /**
     * Request codes fall in the half-open range [FIRST_REQUEST, LAST_REQUEST), and result() claims
     * any code in it.
     */
    private static final int FIRST_REQUEST = 2000;
    private static final int LAST_REQUEST = 62000;
    /**
     * One limit, used both by the timeout timer posted in open() and by the age check in valid().
     */
    private static final long PICKER_MS = 120000L;

    private final Activity activity;
    private final Supplier<WebView> workspace;
    private final Supplier<URI> origin;
    private final BooleanSupplier available;
    private final Consumer<String> status;
    /**
     * Timers and worker results are posted through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so content checks for successive selections run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File cameraDirectory;
    /**
     * The one in-flight request, or null when idle; code compares it by identity so late timers
     * and results for older requests do nothing.
     */
    private Pending pending;
    private AlertDialog dialog;
    private String lastPage;
    /**
     * Raised on every accepted open() and folded into the request-code range.
     */
    private int serial;

    AttachmentChooser(
        Activity activity,
        Supplier<WebView> workspace,
        Supplier<URI> origin,
        BooleanSupplier available,
        Consumer<String> status) {
        this.activity = activity;
        this.workspace = workspace;
        this.origin = origin;
        this.available = available;
        this.status = status;
        cameraDirectory = new File(activity.getCacheDir(), "valtelin-camera");
        // Deletes capture files left in the cache directory by earlier runs.
        clearPhotos();
    }

    /**
     * Always returns true, so WebView treats the request as handled and this class must answer the
     * callback, either directly or later through cancel() or result().
     */
    boolean open(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A second request while one is open gets null at once, so the first request's callback
        // and state stay in place.
        if (pending != null) {
            deliver(callback, null);
            status.accept(activity.getString(R.string.attachment_busy));
            return true;
        }
        // Refuses unless the host is available, the view is the current, visible workspace, its
        // URL passes OriginPolicy, and the mode is open or open-multiple; a save mode is refused.
        if (!available.getAsBoolean() || view != workspace.get() || !view.isShown()
            || !OriginPolicy.allows(view.getUrl(), origin.get(), false)
            || (params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
                && params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) {
            deliver(callback, null);
            return true;
        }
        String[] accepted = AttachmentPolicy.accepted(params.getAcceptTypes());
        // An empty list means the page asked only for types outside the allowed set.
        if (accepted.length == 0) {
            deliver(callback, null);
            status.accept(activity.getString(R.string.attachment_unsupported));
            return true;
        }
        // The request code is FIRST_REQUEST plus serial modulo 60000. For example serial 1 gives
        // 2001 and serial 60000 gives 2000, so the code never reaches LAST_REQUEST.
        Pending next = new Pending(
            callback,
            view,
            accepted,
            params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
            FIRST_REQUEST + (++serial % (LAST_REQUEST - FIRST_REQUEST)));
        pending = next;
        // The identity check keeps an old timer from canceling a newer request that replaced this
        // one.
        handler.postDelayed(() -> {
            if (pending == next) {
                cancel();
                status.accept(activity.getString(R.string.attachment_timeout));
            }
        }, PICKER_MS);
        // The camera choice appears only when JPEG is accepted and some app handles image capture;
        // otherwise the file picker opens directly.
        if (AttachmentPolicy.cameraAllowed(accepted)
            && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) != null) {
            dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.attachment_title)
                .setMessage(R.string.attachment_hint)
                .setPositiveButton(R.string.attachment_camera, (choice, ignored) -> {
                    // The dialog closes itself on a button press, so the field is cleared to keep
                    // cancel() from dismissing it again.
                    dialog = null;
                    launchCamera(next);
                })
                .setNeutralButton(R.string.attachment_files, (choice, ignored) -> {
                    dialog = null;
                    launchFiles(next);
                })
                .setNegativeButton(R.string.attachment_cancel, (choice, ignored) -> cancel())
                .setOnCancelListener(choice -> cancel())
                .create();
            dialog.show();
        } else {
            launchFiles(next);
        }
        return true;
    }

    /**
     * A request stays live only while it is still the pending one, is not canceled, and the
     * activity is running. The page URL and cookie captured at creation must also match the
     * current ones, so a navigation or session-cookie change since open() invalidates it. The
     * request must also be younger than PICKER_MS.
     */
    private boolean valid(Pending value) {
        return value != null
            && pending == value
            && !value.signal.isCanceled()
            && available.getAsBoolean()
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && value.view == workspace.get()
            && Objects.equals(value.page, value.view.getUrl())
            && OriginPolicy.allows(value.page, origin.get(), false)
            && Objects.equals(value.cookie, CookieManager.getInstance().getCookie(value.page))
            && SystemClock.elapsedRealtime() - value.started < PICKER_MS;
    }

    private void launchFiles(Pending value) {
        if (!valid(value)) {
            cancel();
            return;
        }
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = value.accepted;
        if (AttachmentPolicy.accepts(value.accepted, "text/csv")) {
            types = Arrays.copyOf(value.accepted, value.accepted.length + 1);
            types[value.accepted.length] = "text/comma-separated-values";
        }
        intent.setType(types.length == 1 ? types[0] : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, value.multiple);
        // Set before launch so backgrounded(), which runs while the picker covers the activity,
        // does not cancel the request.
        value.external = true;
        try {
            activity.startActivityForResult(intent, value.request);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            cancel();
            status.accept(activity.getString(R.string.attachment_unavailable));
        }
    }

    private void launchCamera(Pending value) {
        if (!valid(value)) {
            cancel();
            return;
        }
        try {
            // The cache subdirectory is created on first use; if that fails, the IOException goes
            // to the catch below.
            if (!cameraDirectory.isDirectory() && !cameraDirectory.mkdirs()) {
                throw new IOException();
            }
            // The capture- prefix and .jpg suffix match the pattern clearPhotos() deletes.
            value.capture = File.createTempFile("capture-", ".jpg", cameraDirectory);
            // The same authority string is rebuilt in clearPhotos() to revoke grants on leftover
            // files.
            value.captureUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".camera",
                value.capture);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, value.captureUri);
            // The ClipData carries the output URI so the read and write grant flags reach the
            // camera app.
            intent.setClipData(ClipData.newRawUri("Valtelin photo", value.captureUri));
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            value.external = true;
            activity.startActivityForResult(intent, value.request);
        } catch (IOException | RuntimeException ignored) {
            cancel();
            status.accept(activity.getString(R.string.attachment_unavailable));
        }
    }

    /**
     * Returns false only for codes outside this class's range, so the caller can pass those on.
     * Codes in the range are consumed even when they are stale.
     */
    boolean result(int request, int code, Intent data) {
        if (request < FIRST_REQUEST || request >= LAST_REQUEST) {
            return false;
        }
        Pending value = pending;
        // A mismatched code belongs to a request that has already been canceled or replaced, so it
        // is ignored.
        if (value == null || value.request != request) {
            return true;
        }
        // The other app has returned: the request no longer counts as external, and the camera's
        // write grant is revoked before anything else.
        value.external = false;
        revoke(value);
        if (!valid(value)) {
            cancel();
            status.accept(activity.getString(R.string.attachment_stale));
            return true;
        }
        // A canceled picker or camera returns null to the page with no status message.
        if (code != Activity.RESULT_OK) {
            cancel();
            return true;
        }
        // The set removes duplicate URIs and keeps the selection order, so the size check below
        // counts distinct files.
        LinkedHashSet<Uri> values = new LinkedHashSet<>();
        // A camera result uses the URI this class created and ignores whatever the returned intent
        // carries.
        if (value.captureUri != null) {
            values.add(value.captureUri);
        } else if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // The clip count is checked before copying, so an oversized selection is rejected
                // without reading its items.
                if (clip.getItemCount() > (value.multiple ? AttachmentPolicy.MAX_FILES : 1)) {
                    invalid();
                    return true;
                }
                for (int index = 0; index < clip.getItemCount(); index++) {
                    values.add(clip.getItemAt(index).getUri());
                }
            } else if (data.getData() != null) {
                values.add(data.getData());
            }
        }
        if (values.isEmpty() || values.size() > (value.multiple ? AttachmentPolicy.MAX_FILES : 1)
            || values.stream().anyMatch(uri -> uri == null
                || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || uri.getAuthority() == null
                || uri.getFragment() != null)) {
            invalid();
            return true;
        }
        Uri[] selected = values.toArray(new Uri[0]);
        // Content checks run off the main thread; the outcome is re-validated on the main thread.
        worker.execute(() -> {
            // Stays false unless the loop finishes, so an exception part-way through also rejects
            // the selection.
            boolean allowed = false;
            try {
                allowed = true;
                for (Uri uri : selected) {
                    // Stops at the first URI that fails, or as soon as cancel() has fired the
                    // shared signal.
                    if (value.signal.isCanceled() || !verified(uri, value)) {
                        allowed = false;
                        break;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                allowed = false;
            }
            boolean finalAllowed = allowed;
            handler.post(() -> {
                // A request that was already canceled has had its callback answered, so a late
                // result is dropped without a message.
                if (pending != value) {
                    return;
                }
                if (!valid(value)) {
                    cancel();
                    status.accept(activity.getString(R.string.attachment_stale));
                    return;
                }
                if (!finalAllowed) {
                    invalid();
                    return;
                }
                // Pending is cleared and the signal fired before delivery, so a later cancel()
                // cannot send a second answer to the same callback.
                pending = null;
                value.signal.cancel();
                deliver(value.callback, selected);
            });
        });
        return true;
    }

    /**
     * The type reported by the resolver must be accepted. The size comes from
     * OpenableColumns.SIZE, or else from the descriptor length. An unknown size stays -1 and fails
     * sizeAllowed().
     */
    private boolean verified(Uri uri, Pending value) throws IOException {
        String type = activity.getContentResolver().getType(uri);
        if (!AttachmentPolicy.accepts(value.accepted, type)) {
            return false;
        }
        long size = -1L;
        try (Cursor cursor = activity.getContentResolver().query(
            uri,
            new String[] { OpenableColumns.SIZE },
            null,
            null,
            null,
            value.signal)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                size = cursor.getLong(0);
            }
        }
        if (size < 0) {
            try (AssetFileDescriptor descriptor = activity.getContentResolver().openAssetFileDescriptor(
                uri,
                "r",
                value.signal)) {
                if (descriptor != null) {
                    size = descriptor.getLength();
                }
            }
        }
        if (!AttachmentPolicy.sizeAllowed(type, size)) {
            return false;
        }
        if (value.capture != null) {
            // For a camera capture, only the image header is decoded. It must report a JPEG with
            // non-zero sides and at most 60,000,000 pixels; 8000x7500 passes and 8000x7501 fails.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(value.capture.getPath(), options);
            return options.outWidth > 0
                && options.outHeight > 0
                && (long) options.outWidth * options.outHeight <= 60_000_000L
                && "image/jpeg".equals(options.outMimeType);
        }
        return true;
    }

    private void invalid() {
        cancel();
        status.accept(activity.getString(R.string.attachment_invalid));
    }

    /**
     * Errors from revoking are ignored so cleanup can go on.
     */
    private void revoke(Pending value) {
        if (value.captureUri != null) {
            try {
                activity.revokeUriPermission(
                    value.captureUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Pending is cleared before anything else, so checks that run later see the request as ended.
     * The dialog's cancel listener is removed before dismissing it so the dialog cannot call back
     * into cancel().
     */
    void cancel() {
        Pending value = pending;
        pending = null;
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
        if (value != null) {
            value.signal.cancel();
            revoke(value);
            if (value.capture != null) {
                // A captured photo that was never delivered is deleted with its request.
                value.capture.delete();
            }
            deliver(value.callback, null);
        }
    }

    /**
     * When the workspace URL differs from the last one seen, everything is canceled and photos are
     * cleared. On the same page, a pending request is only checked again, which catches cookie
     * changes and expiry.
     */
    void navigationChanged() {
        WebView view = workspace.get();
        String page = view == null ? null : view.getUrl();
        if (!Objects.equals(lastPage, page)) {
            cancel();
            clearPhotos();
            lastPage = page;
            return;
        }
        if (pending != null && !valid(pending)) {
            cancel();
        }
    }

    void backgrounded() {
        // A request waiting on an external picker or camera survives backgrounding; one still at
        // the in-app dialog is canceled.
        if (pending != null && !pending.external) {
            cancel();
        }
    }

    void observe(String url) {
        if (PrivateDownloadPolicy.sessionChange(url, origin.get())) {
            // Clearing is posted so it runs on the main looper whatever thread reported the URL.
            handler.post(this::clear);
        }
    }

    void clear() {
        cancel();
        clearPhotos();
    }

    /**
     * listFiles() returns null when the directory does not exist yet, which leaves nothing to
     * clear.
     */
    private void clearPhotos() {
        File[] files = cameraDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("capture-")
                && file.getName().endsWith(".jpg")) {
                try {
                    // Revokes any grant still held on each leftover capture before deleting it;
                    // failures are ignored.
                    activity.revokeUriPermission(
                        FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".camera",
                            file),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (RuntimeException ignored) {
                }
                file.delete();
            }
        }
    }

    void destroy() {
        clear();
        // shutdownNow() interrupts a running check. A result it still posts finds pending already
        // null after clear() and is dropped.
        worker.shutdownNow();
    }

    /**
     * Exceptions thrown by the page callback are swallowed so cleanup in the callers still
     * completes.
     */
    private static void deliver(ValueCallback<Uri[]> callback, Uri[] value) {
        try {
            callback.onReceiveValue(value);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Holds one chooser request. Page and cookie are snapshots taken at construction for valid().
     * The signal is shared with the worker's resolver queries. capture and captureUri are set only
     * on the camera path, and external is true while another app is in front.
     */
    private static final class Pending {
        final ValueCallback<Uri[]> callback;
        final WebView view;
        final String[] accepted;
        final boolean multiple;
        final int request;
        final String page;
        final String cookie;
        /**
         * elapsedRealtime is monotonic, so changing the wall clock does not stretch or cut the
         * timeout.
         */
        final long started = SystemClock.elapsedRealtime();
        final CancellationSignal signal = new CancellationSignal();
        File capture;
        Uri captureUri;
        boolean external;

        Pending(
            ValueCallback<Uri[]> callback,
            WebView view,
            String[] accepted,
            boolean multiple,
            int request) {
            this.callback = callback;
            this.view = view;
            this.accepted = accepted;
            this.multiple = multiple;
            this.request = request;
            this.page = view.getUrl();
            this.cookie = CookieManager.getInstance().getCookie(page);
        }
    }
}
