/*
 * Saves a workspace file download into a document the user picks through the system
 * create-document screen. start() checks the address against the current workspace origin and the
 * size limit, stores a Job with the cookie seen at that moment, and opens the picker. result()
 * receives the picked document and queues save() on a single worker thread only if the job is
 * still active with the same cookie and origin. save() downloads into a cache file, then copies it
 * to the document. The volatile active field is shared with the worker: cancel() and observe()
 * clear it, stale() then reports true, and the worker stops.
 */
package com.valtelin.propertymanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

final class PrivateDownloads {
    /**
     * Request code for the picker; the activity must pass the matching result to result().
     */
    static final int SAVE_DOCUMENT = 42;
    /**
     * One thread, so queued saves run one after another and never on the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final Supplier<URI> workspace;
    private final Consumer<String> status;
    private final File cache;
    /**
     * Read by the worker through stale(); setting it to null or to another job is how cancellation
     * reaches a running save.
     */
    private volatile Job active;
    /**
     * Set only while the picker is open; result() takes it and clears it, so a second result finds
     * no job. cancel() leaves it set, so start() keeps refusing until the picker returns.
     */
    private Job pickerJob;
    private final PrivateDownloadTransfer.Factory transport;

    PrivateDownloads(Activity activity, Supplier<URI> workspace, Consumer<String> status) {
        this(activity, workspace, status, PrivateDownloadTransfer.HTTPS);
    }

    PrivateDownloads(Activity activity, Supplier<URI> workspace, Consumer<String> status,
                     PrivateDownloadTransfer.Factory transport) {
        this.transport = transport;
        this.activity = activity;
        this.workspace = workspace;
        this.status = status;
        // Files named "download-" left in this cache directory by earlier instances are deleted
        // here; any other file is kept.
        cache = new File(activity.getCacheDir(), "valtelin-private-downloads");
        if (cache.isDirectory()) {
            File[] stale = cache.listFiles();
            if (stale != null) {
                for (File file : stale) {
                    if (file.getName().startsWith("download-") && file.isFile()) file.delete();
                }
            }
        }
    }

    void start(String address, String disposition, String rawMime, long length) {
        URI origin = workspace.get();
        // Only one download at a time: a running transfer or an open picker blocks a new one.
        if (active != null || pickerJob != null) {
            status.accept("已有文件正在保存，请完成或在设置中取消下载。");
            return;
        }
        if (!PrivateDownloadPolicy.allowed(address, origin)) {
            status.accept("已阻止不属于当前工作区的下载。");
            return;
        }
        // MAX_BYTES is the 50 MiB limit. An unknown length (negative) passes here and is checked
        // again during the transfer.
        if (length > PrivateDownloadPolicy.MAX_BYTES) {
            status.accept("文件超过 50 MiB 下载限制。");
            return;
        }
        // An unrecognised MIME type becomes application/octet-stream, and the guessed name is
        // passed through the policy together with that type.
        String mime = PrivateDownloadPolicy.mime(rawMime);
        if (mime == null) mime = "application/octet-stream";
        String name = PrivateDownloadPolicy.filename(
                URLUtil.guessFileName(address, disposition, mime), mime);
        // The cookie is captured now so that result() can detect a login change while the picker
        // is open, and the transfer sends exactly this cookie.
        Job job = new Job(address, origin, CookieManager.getInstance().getCookie(address));
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        save.addCategory(Intent.CATEGORY_OPENABLE);
        save.setType(mime);
        save.putExtra(Intent.EXTRA_TITLE, name);
        // Both fields are set before launching so that start() refuses a concurrent request; if
        // the launch throws, both are reset.
        active = job;
        pickerJob = job;
        try {
            activity.startActivityForResult(save, SAVE_DOCUMENT);
            status.accept("请选择保存位置；尚未开始下载。");
        } catch (ActivityNotFoundException | SecurityException exception) {
            active = null;
            pickerJob = null;
            status.accept("无法打开系统保存窗口，请检查文件管理服务是否可用。");
        }
    }

    void result(int code, Intent data) {
        Job job = pickerJob;
        pickerJob = null;
        // Only RESULT_OK with data yields a target, and any scheme other than content counts as a
        // cancel.
        Uri target = code == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (target == null || !"content".equals(target.getScheme())) {
            if (job != null) job.cancelled.set(true);
            if (active == job) active = null;
            status.accept("已取消保存文件。");
            return;
        }
        // The picker has already created the document, so every rejection here deletes it through
        // remove(target).
        if (job == null || stale(job) || !sameCookie(job) || activity.isFinishing() || activity.isDestroyed()) {
            if (job != null) {
                job.cancelled.set(true);
                if (active == job) active = null;
            }
            remove(target);
            status.accept("登录或服务器已变化，本次下载已取消。");
            return;
        }
        // The target is stored before queueing so that save()'s finally block can delete it on
        // failure.
        job.target = target;
        status.accept("正在下载并保存，可在设置中取消。");
        worker.execute(() -> save(job));
    }

    private boolean sameCookie(Job job) {
        CookieManager cookies = CookieManager.getInstance();
        return Objects.equals(cookies.getCookie(job.url), job.cookie);
    }

    /**
     * True once cancel() or a rejection has cleared active, the cancelled flag is set, or the
     * workspace origin differs from the one captured in start().
     */
    private boolean stale(Job job) {
        return active != job || job.cancelled.get() || !job.origin.equals(workspace.get());
    }

    /**
     * Two phases: the document receives bytes only after the whole body has arrived in the temp
     * file and has passed the transfer's checks.
     */
    private void save(Job job) {
        File temporary = null;
        boolean complete = false;
        boolean leftover = false;
        String message = "下载已取消。";
        try {
            if (!cache.isDirectory() && !cache.mkdirs()) {
                throw new IOException("cache");
            }
            temporary = File.createTempFile("download-", ".part", cache);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                // stale() is the transfer's abort test, and the callback stores the connection so
                // that cancel() can disconnect it from the UI thread.
                PrivateDownloadTransfer.receive(
                        job.url,
                        job.origin,
                        job.cookie,
                        output,
                        () -> stale(job),
                        connection -> job.connection = connection,
                        transport);
            }
            if (stale(job)) throw new PrivateDownloadTransfer.Failure("cancelled");
            try (FileInputStream input = new FileInputStream(temporary);
                 OutputStream output = activity.getContentResolver().openOutputStream(job.target, "wt")) {
                if (output == null) throw new IOException("destination");
                byte[] buffer = new byte[32768];
                int read;
                // Staleness is rechecked before each 32 KiB chunk, so a cancel stops the copy
                // within one chunk.
                while ((read = input.read(buffer)) != -1) {
                    if (stale(job)) throw new PrivateDownloadTransfer.Failure("cancelled");
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            if (stale(job)) throw new PrivateDownloadTransfer.Failure("cancelled");
            message = "文件已保存到你选择的位置。";
            complete = true;
        } catch (PrivateDownloadTransfer.Failure failure) {
            // Each failure reason maps to a message; any unlisted reason gets the generic failure
            // text.
            switch (failure.reason) {
                case "cancelled": message = "下载已取消。"; break;
                case "session": message = "登录已失效或无文件权限，请重新登录后重试。"; break;
                case "size": message = "文件超过 50 MiB 下载限制，未保存。"; break;
                case "encoding":
                case "type": message = "文件格式不受支持，未保存。"; break;
                case "redirect": message = "文件请求发生跳转，已停止下载；请刷新后重试。"; break;
                case "incomplete": message = "文件传输不完整，未保存，请重试。"; break;
                default: message = "下载失败，请稍后重试。"; break;
            }
        } catch (IOException | RuntimeException exception) {
            // A failure after the job went stale, such as one caused by cancel() disconnecting,
            // keeps the cancelled message.
            if (!stale(job)) message = "保存失败，请检查网络和保存位置后重试。";
        } finally {
            // The temp file is always deleted; the document is deleted unless the copy completed,
            // and a failed deletion is reported.
            if (temporary != null) temporary.delete();
            if (!complete && job.target != null && !remove(job.target)) leftover = true;
        }
        // The unfinished document could not be deleted from the chosen location.
        if (leftover) message = message + " 保存位置可能留有空文件，请删除未完成文件。";
        String finalMessage = message;
        // The message is shown only if this job is still active, so a cancelled job neither
        // replaces cancel()'s message nor clears active.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || active != job) return;
            active = null;
            status.accept(finalMessage);
        });
    }

    /**
     * Returns false on any exception as well as when the provider reports no deletion.
     */
    private boolean remove(Uri uri) {
        try {
            return DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * A navigation that the policy treats as a session change cancels silently.
     */
    void observe(String url) {
        if (PrivateDownloadPolicy.sessionChange(url, workspace.get())) {
            cancel(false);
        }
    }

    /**
     * active is cleared before disconnecting, so the worker sees stale() as true whether the
     * disconnect interrupts a read or not.
     */
    void cancel(boolean announce) {
        Job job = active;
        active = null;
        if (job != null) {
            job.cancelled.set(true);
            HttpsURLConnection connection = job.connection;
            if (connection != null) connection.disconnect();
        }
        if (announce) {
            status.accept(job == null ? "当前没有正在下载的文件。" : "下载已取消。");
        }
    }

    void destroy() {
        cancel(false);
        // shutdown() lets a queued save still run, but it finds its job stale and stops.
        worker.shutdown();
    }

    private static final class Job {
        final String url;
        final URI origin;
        final String cookie;
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Written on the worker and read on the UI thread in cancel(), hence volatile.
         */
        volatile HttpsURLConnection connection;
        volatile Uri target;

        Job(String url, URI origin, String cookie) {
            this.url = url;
            this.origin = origin;
            this.cookie = cookie;
        }
    }
}
