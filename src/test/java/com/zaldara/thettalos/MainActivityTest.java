/*
 * Robolectric tests that drive MainActivity through whole update flows against a local HTTP site.
 * Each test writes a manifest JSON and fixed APK bytes into a temporary folder, registers the
 * PackageInfo that the package manager returns for the downloaded file, and then taps buttons and
 * reads the latest dialog. Background work is synchronised by reaching into the updater's executor
 * by reflection and idling the main looper before and after it. Publishing and registering must
 * happen before the check or download that reads them.
 */
package com.zaldara.thettalos;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.zaldara.thettalos.stubs.UpdateSite;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every update job, from MainActivity against the stand-in site in stubs/. The tests play the
 * device's package parser: they register the PackageInfo of the downloaded archive.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The single message every rejected download must leave on screen, whatever the cause of the
     * rejection.
     */
    private static final String FAILED = "Η λήψη ή η επαλήθευση απέτυχε. Δεν εγκαταστάθηκε κανένα αρχείο. Ελέγξτε τη σύνδεση και τον διαθέσιμο χώρο και δοκιμάστε ξανά.";
    /**
     * Signs both the installed app and every accepted archive, so any other signature counts as a
     * mismatch.
     */
    private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});
    /**
     * 39 ASCII characters repeated 2000 times gives 78,000 bytes, which manifest() publishes as
     * sizeBytes and hashes for sha256.
     */
    private static final byte[] APK = "the test's own bytes in place of an APK".repeat(2000).getBytes(UTF_8);

    /**
     * Gives each test a fresh folder for the site to serve, so manifests from one test never reach
     * another.
     */
    @Rule public TemporaryFolder site = new TemporaryFolder();

    private ActivityController<MainActivity> app;
    private ShadowPackageManager packages;
    private File updates;

    @Before
    public void setUp() throws Exception {
        // Points the already running server at this test's folder before the activity starts its
        // automatic check.
        UpdateSite.serve(site.getRoot().toPath());
        // FileProvider caches each authority's root, and every test has a new files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = Robolectric.buildActivity(MainActivity.class);
        packages = shadowOf(app.get().getPackageManager());
        // Gives the installed app a signer, so an archive's signature has something to be compared
        // against.
        packages.getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = signedBy(SIGNER);
        // Install permission is granted by default; only the permission test turns it off.
        packages.setCanRequestPackageInstalls(true);
        // Where downloads land; failure cases assert that this folder is left empty.
        updates = new File(app.get().getFilesDir(), "updates");
    }

    @Test
    public void automaticCheckShowsNewVersionOnceInSixHours() throws Exception {
        publish(manifest(7).put("notes", "Διορθώσεις"));
        start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Νέα έκδοση 0.3.3", shadowOf(offer).getTitle().toString());
        assertTrue(message().startsWith("Διορθώσεις\n\n"));

        // setup() runs onCreate again and with it check(false), but the dialog shown first stays
        // the latest, so the second automatic check offers nothing.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        settle(again);
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buttonChecksAndReportsCurrentVersionOrOldAndroid() throws Exception {
        // Starts before anything is published, so the automatic check finds no manifest and shows
        // no offer.
        start();
        publish(manifest(6));
        assertEquals("Ενημέρωση", button().getText().toString());
        assertEquals("Έχετε την πιο πρόσφατη έκδοση (0.3.2).", manualCheck());
        assertTrue(ShadowToast.showedToast("Έλεγχος ενημερώσεων…"));
        // minSdk 99 is above any SDK the test runs on, so version 0.3.3 is reported as needing a
        // newer Android rather than offered.
        publish(manifest(7).put("minSdk", 99));
        assertEquals("Η έκδοση 0.3.3 χρειάζεται νεότερη έκδοση Android.", manualCheck());
    }

    @Test
    public void manualCheckFailsOnUnusableManifest() throws Exception {
        start();
        // Nothing is published yet, so the first manual check gets a 404 and must show this
        // message.
        String failed = "Δεν ήταν δυνατός ο έλεγχος ενημερώσεων. Δοκιμάστε ξανά αργότερα.";
        assertEquals(failed, manualCheck());
        // Checks an unknown schemaVersion, a missing hash (JSONObject.put with null removes the
        // key) and 9000-character notes; each must fail like the 404.
        for (JSONObject json : new JSONObject[] {manifest(7).put("schemaVersion", 2), manifest(7).put("sha256", null),
                manifest(7).put("notes", "α".repeat(9000))}) {
            publish(json);
            assertEquals(failed, manualCheck());
        }
    }

    @Test
    public void downloadVerifiesAndStartsInstaller() throws Exception {
        offer();
        accept();
        // The progress dialog must be visible before settle lets the worker finish.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        settle();
        assertInstallerStarted();
    }

    @Test
    public void downloadRejectsWrongBytesOrArchive() throws Exception {
        PackageInfo good = archive(BuildConfig.APPLICATION_ID, 7, SIGNER);
        // Each row changes exactly one thing: the hash of a single zero byte, a size of 78,001,
        // another package, version 8 against the manifest's 7, and a foreign signer.
        Object[][] cases = {
            {manifest(7).put("sha256", sha256(new byte[1])), good},
            {manifest(7).put("sizeBytes", APK.length + 1), good},
            {manifest(7), archive("com.example.other", 7, SIGNER)},
            {manifest(7), archive(BuildConfig.APPLICATION_ID, 8, SIGNER)},
            {manifest(7), archive(BuildConfig.APPLICATION_ID, 7, new Signature(new byte[] {9}))},
        };
        start();
        // Reuses one running activity, so each case starts from a manual check instead of the
        // automatic one.
        for (Object[] c : cases) {
            publish((JSONObject) c[0]);
            register((PackageInfo) c[1]);
            manualCheck();
            accept();
            settle();
            assertEquals(FAILED, message());
            // Neither a partial nor a finished file may remain after a rejection.
            assertArrayEquals(new String[0], updates.list());
        }
        // Checked once after all cases: no rejection may have started the installer.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void cancellingDownloadShowsNothing() throws Exception {
        offer();
        // Blocks the worker before the download is queued, so the cancel happens while the
        // download has not yet run.
        CountDownLatch gate = holdWorker();
        accept();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        gate.countDown();
        settle();
        // Once the worker finishes, no further dialog may appear, so the cancelled progress dialog
        // is still the latest.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[0], updates.list());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void installAsksForPermissionThroughSettings() throws Exception {
        // With install permission refused, a verified download must lead to the permission dialog
        // instead of the installer.
        packages.setCanRequestPackageInstalls(false);
        offer();
        accept();
        settle();
        assertEquals("Άδεια εγκατάστασης ενημέρωσης", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Accepting the permission dialog must open the unknown-sources settings for this package,
        // started for a result.
        accept();
        Intent settings = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());

        // MainActivity passes on only the request code, so the result code 0 is irrelevant; with
        // permission still off the refusal message appears.
        shadowOf(app.get()).receiveResult(settings, 0, null);
        assertEquals("Η άδεια δεν δόθηκε. Μπορείτε να ξαναδοκιμάσετε από το κουμπί Ενημέρωση.", message());
        packages.setCanRequestPackageInstalls(true);
        // The same result with permission now granted must start the installer without another
        // download.
        shadowOf(app.get()).receiveResult(settings, 0, null);
        assertInstallerStarted();
    }

    @Test
    public void closingAppDuringDownloadShowsNothing() throws Exception {
        offer();
        CountDownLatch gate = holdWorker();
        accept();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Destroys the activity while the worker is blocked, which calls updater.destroy before
        // the download has run.
        app.pause().stop().destroy();
        gate.countDown();
        settle();
        // The progress dialog must be dismissed and no later dialog or installer may appear once
        // the held work finishes.
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    private void assertInstallerStarted() {
        // Expects the downloaded file under a FileProvider content URI, typed as an APK, with read
        // permission granted to the installer.
        Intent install = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.zaldara.thettalos.updates/updates/thettalos-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private JSONObject manifest(int versionCode) throws Exception {
        // versionName follows the code: 7 gives 0.3.3 and 6 gives 0.3.2; the https URL is routed
        // to the local server by UpdateSite.
        return new JSONObject().put("schemaVersion", 1).put("versionCode", versionCode).put("versionName", "0.3." + (versionCode - 4))
                .put("packageName", BuildConfig.APPLICATION_ID).put("apkUrl", "https://" + UpdateSite.HOST + "/downloads/thettalos.apk")
                .put("sha256", sha256(APK)).put("sizeBytes", APK.length).put("minSdk", 21);
    }

    private void publish(JSONObject manifest) throws Exception {
        Path downloads = site.getRoot().toPath().resolve("downloads");
        Files.createDirectories(downloads);
        // Overwrites both files on every call, so the latest publish is what the next check reads.
        Files.writeString(downloads.resolve("android-update.json"), manifest.toString());
        Files.write(downloads.resolve("thettalos.apk"), APK);
    }

    private PackageInfo archive(String packageName, int versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.versionName = "0.3." + (versionCode - 4);
        info.signingInfo = signedBy(signer);
        return info;
    }

    /** What the device's package parser would read from the downloaded archive. */
    private void register(PackageInfo archive) {
        // The same info is registered under both the partial and the final file name, so parsing
        // either path returns it.
        packages.setPackageArchiveInfo(new File(updates, "download.part").getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(new File(updates, "thettalos-update.apk").getAbsolutePath(), archive);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** Publishes version 7 and its archive, and starts the app, which offers it. */
    private void offer() throws Exception {
        publish(manifest(7));
        register(archive(BuildConfig.APPLICATION_ID, 7, SIGNER));
        start();
    }

    private void start() throws Exception {
        // setup() drives the activity through creation, which starts the automatic check; settle
        // then waits for its result.
        app.setup();
        settle();
    }

    private void accept() {
        // Clicks the positive button, then idles so the click's posted work runs before the next
        // step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String manualCheck() throws Exception {
        button().performClick();
        settle();
        return message();
    }

    private Button button() {
        // The button is the only child of the content view because it was passed straight to
        // setContentView.
        return (Button) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void settle() throws Exception {
        settle(app);
    }

    /** Waits for the updater's worker to finish its work, then runs what it posted to the main thread. */
    private static void settle(ActivityController<MainActivity> controller) throws Exception {
        // Runs main-thread posts first, since they may hand new work to the worker.
        shadowOf(getMainLooper()).idle();
        ExecutorService worker = worker(controller);
        // A shut-down executor rejects new tasks, so it is awaited; otherwise an empty task is
        // queued after pending work and its completion is waited for.
        if (worker.isShutdown()) worker.awaitTermination(10, SECONDS);
        else worker.submit(() -> { }).get(10, SECONDS);
        // Runs whatever the finished work posted back, such as result dialogs.
        shadowOf(getMainLooper()).idle();
    }

    /** Queues a task that keeps the updater's worker busy until the returned gate opens. */
    private CountDownLatch holdWorker() {
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the worker until the gate opens; an interrupt simply ends the wait.
        worker(app).execute(() -> { try { gate.await(); } catch (InterruptedException ignored) { } });
        return gate;
    }

    private static ExecutorService worker(ActivityController<MainActivity> controller) {
        // Reads the private fields updater and executor by name, so renaming either breaks these
        // tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "updater"), "executor");
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex, the same form the manifest carries.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
