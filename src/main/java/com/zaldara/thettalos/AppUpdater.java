/*
 * Checks a remote JSON update manifest, offers the user a download, streams the APK into
 * app-private storage while hashing it, and then hands it to the system installer through a
 * FileProvider URI. Before installing, the APK's size and SHA-256 must match the manifest, and its
 * package name, version and signing certificates must match the installed app. Network and file
 * work runs on one background executor, and results come back through ui(), which drops them once
 * destroy() has run or the activity is finishing. The busy flag keeps a check and a download from
 * overlapping. The host activity must forward its activity result to permissionResult and call
 * destroy when it goes away.
 */
package com.zaldara.thettalos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {

    /**
     * Request code passed to startActivityForResult for the unknown-sources settings screen, and
     * matched again in permissionResult.
     */
    private static final int INSTALL_PERMISSION = 703;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * A single worker means a check and a download queue in order and never run together;
     * shutdownNow in destroy interrupts the running task, and the download loop sees this through
     * isInterrupted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ProgressDialog progress;
    private AlertDialog dialog;
    /**
     * Set together with pendingApk only after a download passed verification, so install can
     * resume after a trip to settings without downloading again.
     */
    private UpdatePolicy pendingPolicy;
    private File pendingApk;
    /**
     * Volatile because the cancel listener and destroy write these on the UI thread while the
     * worker loop reads them.
     */
    private volatile boolean cancelled;
    private volatile boolean destroyed;
    /**
     * Only touched on the UI thread: set in check or download, cleared inside ui callbacks.
     */
    private boolean busy;

    AppUpdater(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("thettalos_updates", Activity.MODE_PRIVATE);
    }

    void check(boolean manual) {
        if (destroyed || busy) return;
        long now = System.currentTimeMillis();
        // A missing key yields 0, so the first automatic check always runs; if the clock is now
        // earlier than the stored time, now >= last fails and the check runs instead of waiting.
        long last = prefs.getLong("last_check", 0);
        // Automatic checks run at most once every six hours.
        if (!manual && now >= last && now - last < 6 * 60 * 60 * 1000) return;

        busy = true;
        if (manual) Toast.makeText(activity, "Έλεγχος ενημερώσεων…", Toast.LENGTH_SHORT).show();
        executor.execute(() -> {
            try {
                String raw = fetchManifest();
                JSONObject json = new JSONObject(raw);
                // A wrong schema, malformed JSON or any missing field throws into the catch below,
                // which reports only for manual checks.
                if (json.getInt("schemaVersion") != 1) throw new IOException("Unsupported manifest");
                UpdatePolicy policy = parse(json);
                String notes = json.optString("notes", "");
                // Notes are capped at 2000 characters so the dialog text stays bounded.
                if (notes.length() > 2000) notes = notes.substring(0, 2000);
                // Recorded only after a manifest parsed, so a failed fetch does not postpone the
                // next automatic attempt.
                prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                final String safeNotes = notes;
                ui(() -> {
                    busy = false;
                    if (!policy.newerThan(BuildConfig.VERSION_CODE)) {
                        if (manual) message("Έχετε την πιο πρόσφατη έκδοση (" + BuildConfig.VERSION_NAME + ").");
                        return;
                    }
                    // The manifest's minSdk stops the offer before any download; verifyApk later
                    // checks the APK's own minSdkVersion as well.
                    if (policy.minSdk > Build.VERSION.SDK_INT) {
                        message("Η έκδοση " + policy.versionName + " χρειάζεται νεότερη έκδοση Android.");
                        return;
                    }
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("Νέα έκδοση " + policy.versionName)
                            .setMessage(safeNotes + "\n\nΘα γίνει λήψη από την ιστοσελίδα του Συλλόγου. Η εγκατάσταση απαιτεί τη δική σας επιβεβαίωση.")
                            .setPositiveButton("Λήψη και εγκατάσταση", (d, w) -> download(policy))
                            .setNegativeButton("Αργότερα", null).create();
                    dialog.show();
                });
            } catch (Exception ignored) {
                ui(() -> {
                    busy = false;
                    if (manual) message("Δεν ήταν δυνατός ο έλεγχος ενημερώσεων. Δοκιμάστε ξανά αργότερα.");
                });
            }
        });
    }

    private UpdatePolicy parse(JSONObject json) throws Exception {
        return new UpdatePolicy(json.getInt("versionCode"), json.getString("versionName"), json.getString("packageName"),
                json.getString("apkUrl"), json.getString("sha256"), json.getLong("sizeBytes"), json.getInt("minSdk"));
    }

    private HttpURLConnection connection(String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a 3xx reply fails the callers' 200 check; identity
        // encoding keeps the byte count read equal to Content-Length, which download compares with
        // the manifest size.
        c.setConnectTimeout(15_000); c.setReadTimeout(20_000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache"); c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    private String fetchManifest() throws Exception {
        HttpURLConnection c = connection("https://www.association.example/downloads/android-update.json");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP error");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Aborts once the accumulated size would pass 16,384 bytes; for example, after
                // 16,000 bytes a 4,096-byte read (20,096 total) throws.
                byte[] buffer = new byte[4096]; int r; while ((r = in.read(buffer)) != -1) { if (out.size() + r > 16_384) throw new IOException("Manifest too large"); out.write(buffer,0,r); }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    private File apkFile() throws IOException {
        File dir = new File(activity.getFilesDir(), "updates"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Storage unavailable");
        return new File(dir, "thettalos-update.apk");
    }

    private void download(UpdatePolicy policy) {
        if (busy || destroyed) return; busy = true; cancelled = false;
        progress = new ProgressDialog(activity); progress.setTitle("Λήψη έκδοσης " + policy.versionName);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(true);
        progress.setOnCancelListener(d -> cancelled = true); progress.show();
        executor.execute(() -> {
            File part = null; File target = null;
            try {
                // Bytes go to download.part, and only a fully verified file is renamed to the name
                // install uses; any earlier target is deleted first so a stale APK cannot be
                // installed.
                target = apkFile(); part = new File(target.getParentFile(), "download.part");
                if (target.exists() && !target.delete()) throw new IOException("Cannot replace previous update");
                HttpURLConnection c = connection(policy.url); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0; try {
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP error");
                    // A declared length must equal sizeBytes exactly; a malformed header makes
                    // parseLong throw, which the catch treats as a failed download.
                    String lengthHeader = c.getHeaderField("Content-Length"); long declared = lengthHeader == null ? -1 : Long.parseLong(lengthHeader);
                    if (declared != -1 && declared != policy.size) throw new IOException("Size mismatch");
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32768]; int last = -1; int r;
                    while ((r = in.read(buffer)) != -1) {
                        // Cancellation is raised as an exception so it shares cleanup with real
                        // failures; the catch then suppresses the error message.
                        if (cancelled || destroyed || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                        total += r; if (total > policy.size) throw new IOException("Too large"); digest.update(buffer,0,r); out.write(buffer,0,r);
                        // Percent is computed in long arithmetic, e.g. 5,000,000 of 20,000,000
                        // bytes gives 25, and the UI is posted only when it changes. A size of 0
                        // never divides, because the first nonempty read already exceeds it and
                        // throws.
                        int p = (int)(total * 100 / policy.size); if (p != last) { last=p; ui(() -> { if (progress != null) progress.setProgress(p); }); }
                    }
                    // Forces the data to disk before the rename publishes the file.
                    out.getFD().sync();
                    }
                } finally { c.disconnect(); }
                // The loop only caught overflow; this catches a short body. hex emits lowercase,
                // so the manifest's sha256 must be lowercase to match.
                if (total != policy.size || !hex(digest.digest()).equals(policy.sha256)) throw new IOException("Integrity mismatch");
                verifyApk(part, policy);
                // Rechecks cancellation after the slow verification; the rename stays within one
                // directory.
                if (cancelled || destroyed || !part.renameTo(target)) throw new IOException("Cancelled or storage error");
                File ready = target; ui(() -> { busy=false; dismissProgress(); pendingApk = ready; pendingPolicy = policy; install(); });
            } catch (Exception e) {
                // Only the partial file is removed; the old target was already deleted above.
                if (part != null) part.delete();
                ui(() -> { busy=false; dismissProgress(); if (!cancelled) message("Η λήψη ή η επαλήθευση απέτυχε. Δεν εγκαταστάθηκε κανένα αρχείο. Ελέγξτε τη σύνδεση και τον διαθέσιμο χώρο και δοκιμάστε ξανά."); });
            }
        });
    }

    private void verifyApk(File apk, UpdatePolicy policy) throws Exception {
        PackageManager pm = activity.getPackageManager();
        // API 28 and later read signing certificates; older releases read the legacy signatures
        // field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        // The archive must carry this app's id and the manifest's exact version code and name, be
        // strictly newer than the installed version, and have the same set of signer digests.
        if (candidate == null || !BuildConfig.APPLICATION_ID.equals(candidate.packageName) || code(candidate) != policy.versionCode
                || !policy.versionName.equals(candidate.versionName) || code(candidate) <= code(installed)
                || !signers(candidate).equals(signers(installed))) throw new IOException("Package/version/signing mismatch");
        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && candidate.applicationInfo != null && candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("Unsupported Android");
    }

    private long code(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    private Set<String> signers(PackageInfo info) throws Exception {
        // Sets compare signers regardless of order; with several signers, all must match.
        Signature[] signatures = null; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { if (info.signingInfo != null) signatures = info.signingInfo.getApkContentsSigners(); } else signatures = info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("No signer");
        Set<String> result = new HashSet<>(); for (Signature s : signatures) result.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))); return result;
    }
    /**
     * Masking with 0xff turns negative bytes into 0–255, so -1 prints as "ff" rather than a
     * sign-extended value.
     */
    private static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 0xff)); return b.toString(); }

    private void install() {
        // Reached from a finished download or from permissionResult; without a verified pending
        // file it does nothing.
        if (destroyed || pendingApk == null || pendingPolicy == null) return;
        // On API 26 and later, without install permission the user is sent to settings, and the
        // flow resumes in permissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity).setTitle("Άδεια εγκατάστασης ενημέρωσης")
                    .setMessage("Στην επόμενη οθόνη επιτρέψτε την εγκατάσταση από την εφαρμογή Ο Θετταλός και επιστρέψτε εδώ.")
                    .setPositiveButton("Ρυθμίσεις", (d, w) -> {
                        try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION); }
                        catch (Exception e) { message("Δεν άνοιξαν οι ρυθμίσεις εγκατάστασης."); }
                    }).setNegativeButton("Αργότερα", null).create();
            dialog.show(); return;
        }
        try {
            // Verifies again because the file may have sat on disk during the settings visit.
            verifyApk(pendingApk, pendingPolicy);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pendingApk);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
            // The ClipData carries the same URI so the read grant attaches to it for the
            // installer.
            intent.setClipData(ClipData.newRawUri("Android update", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(intent);
        } catch (Exception e) { message("Δεν ήταν δυνατή η έναρξη εγκατάστασης. Η υπάρχουσα εφαρμογή παραμένει διαθέσιμη."); }
    }

    void permissionResult(int request) {
        if (request != INSTALL_PERMISSION) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) message("Η άδεια δεν δόθηκε. Μπορείτε να ξαναδοκιμάσετε από το κουμπί Ενημέρωση.");
        else install();
    }

    /**
     * Callbacks posted after destroy or while the activity is finishing are silently dropped.
     */
    private void ui(Runnable r) { activity.runOnUiThread(() -> { if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) r.run(); }); }
    /**
     * Stored in dialog so destroy can dismiss it.
     */
    private void message(String s) { dialog = new AlertDialog.Builder(activity).setTitle("Ενημέρωση εφαρμογής").setMessage(s).setPositiveButton("Εντάξει", null).create(); dialog.show(); }
    private void dismissProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    /**
     * Flags are set before shutdownNow so the worker loop and any queued ui callbacks stop.
     */
    void destroy() { destroyed = true; cancelled = true; executor.shutdownNow(); dismissProgress(); if (dialog != null) dialog.dismiss(); }
}
