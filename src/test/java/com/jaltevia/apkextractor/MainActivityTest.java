/*
 * Launches MainActivity through the launcher intent, installs fake launcher apps into the shadow
 * PackageManager, and drives the grid, dialogs, tip, options menu and back key as a user would.
 * Background work is awaited by polling with waitFor, which also idles the main looper so posted
 * UI updates run. setUp rebuilds the external storage folder holding ApkFiles.EXPORT_DIR and
 * clears the static ads call log and fill switch, so files and call counts never carry over
 * between tests; the ad tests read that log through count.
 */
package com.jaltevia.apkextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.jami.tool.apkextractor.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package of the app most tests install and export; the export file is named after it.
     */
    private static final String PKG = "com.example.tool";

    /**
     * Holds the fake APK files and is emptied by JUnit after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    /**
     * Set by start(); the lifecycle tests pause, recreate and destroy through it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The installed APK of launchWithTool, compared byte for byte with the export, or deleted to
     * make a copy fail.
     */
    private File toolApk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state of the ads stand-in outlives an earlier test's activity.
        MobileAds.setTestFill(false);
        MobileAds.CALLS.clear();
        // As on a phone, external storage stays where ApkFiles.EXPORT_DIR was fixed at class load.
        File storage = new File(ApkFiles.EXPORT_DIR).getParentFile();
        // Deleting first removes exports and plain files left by an earlier test, such as those
        // exportErrorsShowTheirTips puts where folders belong.
        deleteTree(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    /**
     * Writes an APK of apkSize bytes to the temporary folder and registers a package whose
     * sourceDir points at it, with a MAIN/LAUNCHER activity so a launcher-app query finds it;
     * nonLocalizedLabel is the text the grid is expected to show.
     */
    private File installLauncherApp(String packageName, String label, int apkSize) throws Exception {
        byte[] bytes = new byte[apkSize];
        for (int i = 0; i < apkSize; i++) {
            // Bytes vary with position, so a truncated or shifted copy fails the byte comparison
            // in the export test.
            bytes[i] = (byte) (i * 31 + 7);
        }
        File apk = temp.newFile(packageName + ".apk");
        Files.write(apk.toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        return apk;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds 10 ms apart, about ten seconds; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs work that background threads posted to the main looper; without it a condition
            // set by that work would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the app as a launcher does, through the manifest's launcher entry. */
    private void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry does not lead to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private MainActivity launch() throws InterruptedException {
        start();
        GridView grid = controller.get().findViewById(R.id.appGridView);
        // The adapter appears only once loading has finished, so this waits for the app list.
        waitFor(() -> grid.getAdapter() != null);
        return controller.get();
    }

    /**
     * Builds each cell through the adapter and also asserts every cell has an icon drawable.
     */
    private List<String> gridLabels(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.appGridView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertNotNull(((ImageView) cell.findViewById(R.id.appImageView)).getDrawable());
            labels.add(((TextView) cell.findViewById(R.id.appNameTextView)).getText().toString());
        }
        return labels;
    }

    private void tapApp(MainActivity activity, String label) {
        GridView grid = activity.findViewById(R.id.appGridView);
        // The label must be in the grid; indexOf gives -1 otherwise and getView then fails.
        int position = gridLabels(activity).indexOf(label);
        ListAdapter adapter = grid.getAdapter();
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestAlert() {
        // Throws ClassCastException if the newest dialog is not a support AlertDialog, such as a
        // progress dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String tip(MainActivity activity) {
        TextView tip = activity.findViewById(R.id.tip);
        // Null while the tip is hidden, which is what waitFor polls to see an export end.
        return tip.getVisibility() == View.VISIBLE ? tip.getText().toString() : null;
    }

    private String exportPath() {
        // EXPORT_DIR is joined without a separator, so it must end in one for this path to match.
        return ApkFiles.EXPORT_DIR + PKG + ".apk";
    }

    /** Installs a launcher app of a few KB, grants storage and launches. */
    private MainActivity launchWithTool() throws Exception {
        // 30 * 1024 + 5 = 30,725 bytes, about 0.029 of 1,048,576, which the confirm message is
        // expected to show as 0.03M.
        toolApk = installLauncherApp(PKG, "Tool", 30 * 1024 + 5);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch();
    }

    private void exportTool(MainActivity activity) throws InterruptedException {
        tapApp(activity, "Tool");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The tip shows once the copy is over, whether it worked or failed.
        waitFor(() -> tip(activity) != null);
    }

    @Test
    public void launchShowsLoadingThenListsLauncherAppsByLabelIgnoringCase() throws Exception {
        installLauncherApp("com.example.zeta", "Zeta", 10);
        installLauncherApp("com.example.beta", "beta", 10);
        installLauncherApp("com.example.alpha", "Alpha", 10);

        start();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading apps…", shadowOf((ProgressDialog) loading).getMessage());
        GridView grid = controller.get().findViewById(R.id.appGridView);
        waitFor(() -> grid.getAdapter() != null);

        // Ignoring case, alpha sorts before apk extractor ('l' before 'p') and beta before Zeta,
        // so this app's own entry comes second.
        assertEquals(List.of("Alpha", "APK Extractor", "beta", "Zeta"), gridLabels(controller.get()));
        assertFalse(loading.isShowing());
    }

    @Test
    public void recreatingWhileLoadingLeavesTheOldScreenAlone() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Threads alive before the activity starts, so the loader can be picked out as a new
        // non-daemon thread.
        Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume();
        MainActivity old = controller.get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loader thread hands its grid work to the main thread, which runs it only after the
        // rotation.
        for (Thread loader : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(loader) && !loader.isDaemon()) {
                loader.join(10000);
            }
        }
        // Recreation makes controller.get() a new activity, while old still refers to the first
        // one.
        controller.recreate();
        GridView grid = controller.get().findViewById(R.id.appGridView);
        waitFor(() -> grid.getAdapter() != null);

        // The queued work must not fill the first screen's grid, and that screen's loading dialog
        // must be closed.
        assertNull(((GridView) old.findViewById(R.id.appGridView)).getAdapter());
        assertFalse(loading.isShowing());
    }

    @Test
    public void exportCopiesTheApkAfterYesAndNotAfterNo() throws Exception {
        MainActivity activity = launchWithTool();

        tapApp(activity, "Tool");
        AlertDialog confirm = latestAlert();
        assertEquals("Tool: size 0.03M. Export this APK?", message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        // File.length gives 0 for a missing path, so this checks only that No wrote no bytes.
        assertEquals(0, new File(exportPath()).length());

        exportTool(activity);

        assertEquals("Tool has been exported to " + exportPath(), tip(activity));
        // The export must equal the installed APK byte for byte.
        assertArrayEquals(Files.readAllBytes(toolApk.toPath()), Files.readAllBytes(new File(exportPath()).toPath()));
        AlertDialog success = latestAlert();
        assertTrue(success.isShowing());
        assertEquals("Tool has been exported to " + exportPath(), message(success));
        assertEquals("OK", success.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Share is the positive button that shareSendsTheExportedAppsApk clicks.
        assertEquals("Share", success.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void exportErrorsShowTheirTips() throws Exception {
        MainActivity activity = launchWithTool();
        File exportDir = new File(ApkFiles.EXPORT_DIR);
        File storage = exportDir.getParentFile();

        // The app is uninstalled while the confirm dialog is open: the copy fails.
        tapApp(activity, "Tool");
        // Deleting the source after the confirm dialog opened but before Yes makes the copy itself
        // fail.
        assertTrue(toolApk.delete());
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Taken right after Yes, so it is the copying dialog, expected closed once the failure tip
        // shows.
        Dialog copying = ShadowDialog.getLatestDialog();
        waitFor(() -> tip(activity) != null);
        assertEquals(app.getString(R.string.app_export_failed), tip(activity));
        assertEquals(app.getString(R.string.app_export_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(copying.isShowing());
        // A failed copy is expected to leave no partial file.
        assertFalse(new File(exportPath()).exists());

        // A plain file where the export folder goes: the export file can't be made in it.
        deleteTree(exportDir);
        assertTrue(exportDir.createNewFile());
        tapApp(activity, "Tool");
        // No waitFor here: this tip is expected to show directly on tap, with no confirm dialog.
        assertEquals(app.getString(R.string.app_permission), tip(activity));
        assertEquals(app.getString(R.string.app_permission), ShadowToast.getTextOfLatestToast());

        // A plain file where external storage goes: the export folder can't be made.
        deleteTree(storage);
        assertTrue(storage.createNewFile());
        tapApp(activity, "Tool");
        assertEquals(app.getString(R.string.app_storagetip), tip(activity));
        assertEquals(app.getString(R.string.app_storagetip), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Deletes depth first; listFiles is null for a plain file or missing path and delete's result
     * is ignored, so a missing tree is no error.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void storagePermissionIsAskedThenDeniedOrGranted() throws Exception {
        // Storage is not granted here, so the tap must ask for it first.
        installLauncherApp(PKG, "Tool", 10);
        MainActivity activity = launch();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        tapApp(activity, "Tool");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);

        // The shadow does not answer the request, so the test delivers the result itself with the
        // same code 1.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.app_permission), tip(activity));
        AlertDialog dialog = latestAlert();
        assertEquals(app.getString(R.string.app_permission), message(dialog));
        // Drops earlier started intents so the next one read comes from the dialog's button.
        shadowOf(activity).clearNextStartedActivities();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // This app's own package, as ShareHelper.openAppSettings builds it.
        assertEquals(Uri.parse("package:com.jami.tool.apkextractor"), settings.getData());

        shadowOf(app).grantPermissions(storage);
        // With the grant, the tap's pending export goes on to the confirm dialog; 10 bytes round
        // to 0.00M.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Tool: size 0.00M. Export this APK?", message(latestAlert()));
    }

    @Test
    public void shareSendsTheExportedAppsApk() throws Exception {
        MainActivity activity = launchWithTool();
        exportTool(activity);

        // Positive is the Share button of the success dialog.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is expected to be a file URI of the installed source APK, not of the copy in
        // EXPORT_DIR.
        assertEquals(Uri.parse("file://" + toolApk.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tappingTheTipOpensTheExportThroughTheFileProvider() throws Exception {
        MainActivity activity = launchWithTool();
        exportTool(activity);

        activity.findViewById(R.id.tip).performClick();

        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // Opening the tip goes through startActivityForResult with code 200 and a content URI
        // under the file provider's export_apk path, not a file URI.
        assertEquals(200, open.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, open.intent.getAction());
        assertEquals("content://com.jami.tool.apkextractor.fileprovider/export_apk/" + PKG + ".apk",
                open.intent.getData().toString());
    }

    @Test
    public void optionsMenuRatesAndSharesThisApp() throws Exception {
        MainActivity activity = launch();
        // RoboMenu gives an in-memory Menu to inflate into and to look items up by id.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Rate", menu.findItem(R.id.rating).getTitle().toString());
        assertEquals("Share", menu.findItem(R.id.share).getTitle().toString());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.rating)));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Matches ShareHelper.rateApp with this app's package.
        assertEquals(Uri.parse("market://details?id=com.jami.tool.apkextractor"), rate.getData());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Label, space, then the store URL for this app, as ShareHelper.shareApp builds it; the
        // text doubles as the failure message.
        assertTrue(text, text.startsWith("APK Extractor ") && text.endsWith("details?id=com.jami.tool.apkextractor"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.dispatchKeyEvent(back);
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Waits 100 ms past the two-second window, so this press starts a new window instead of
        // exiting.
        Thread.sleep(2100);
        activity.dispatchKeyEvent(back);
        assertFalse(activity.isFinishing());

        // Pressed at once, inside the new window, so the activity finishes.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    private int count(String call) {
        // Counts entries in the static call log that setUp clears before each test.
        return Collections.frequency(MobileAds.CALLS, call);
    }

    @Test
    public void unfilledInterstitialIsRetriedAtMostSixTimesPerRequest() throws Exception {
        MainActivity activity = launch();
        assertEquals(1, count("AdView.loadAd"));
        // With no fill, the first interstitial load plus six retries gives 7, while the banner
        // loads once.
        assertEquals(7, count("InterstitialAd.loadAd"));

        MobileAds.CALLS.clear();
        // No ad is loaded, so showing fails and starts a new request, which again stops at 7
        // loads.
        assertFalse(activity.showInterstitialAd());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, count("InterstitialAd.loadAd"));
    }

    private void resumeAgain() {
        // One more pause/resume cycle, then idle so anything the resume posted runs.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filledInterstitialShowsOnRequestAndEverySecondResume() throws Exception {
        MobileAds.setTestFill(true);
        MainActivity activity = launch();
        // With fill, the first load succeeds and no retry follows.
        assertEquals(1, count("InterstitialAd.loadAd"));

        assertTrue(activity.showInterstitialAd());
        assertEquals(1, count("InterstitialAd.show"));
        shadowOf(Looper.getMainLooper()).idle();
        // Show opens and closes the ad at once; by the idle, the close has led to a second load.
        assertEquals(2, count("InterstitialAd.loadAd"));

        resumeAgain();
        assertEquals(2, count("InterstitialAd.show"));
        resumeAgain();
        assertEquals(2, count("InterstitialAd.show"));
        resumeAgain();
        // Of the three extra resumes, the first and third show the ad and the second does not.
        assertEquals(3, count("InterstitialAd.show"));

        controller.pause().stop().destroy();
        // Pauses are three from resumeAgain plus the final one; resumes are launch's plus three.
        assertEquals(4, count("AdView.pause"));
        assertEquals(4, count("AdView.resume"));
        assertEquals(1, count("AdView.destroy"));
    }
}
