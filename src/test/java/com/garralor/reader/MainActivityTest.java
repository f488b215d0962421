/*
 * Robolectric tests that drive MainActivity through its lifecycle with ActivityController and
 * check what it hands to the native side, which files it writes and which screens it starts.
 * Native calls are not run but recorded as strings in the static QtNativeSide.calls list, so the
 * tests compare them against exact expected text. Documents come in as VIEW intents: content URIs
 * built by FileProvider from files the test writes, or plain file and https URIs. File-watching
 * tests create files on disk and wait, polling, for the observers' events, which arrive on a
 * separate dispatch thread. State that outlives a test, such as the recorded calls, the provider's
 * static cache and a faked SDK level, is reset in setUp or restored in a finally block.
 */
package com.garralor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.garralor.stubs.QtNativeSide;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Authority under which serve builds content URIs; openTextFile's URI is expected to carry it
     * too, and EscapingProvider is registered under it.
     */
    static final String AUTHORITY = "com.garralor.fileprovider";

    /**
     * Gives each test fresh folders, which JUnit deletes when the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The list is static and shared by every test, so it is emptied here; otherwise an exact
        // comparison such as List.of("ForegrChanged()") would also see calls left by earlier
        // tests.
        QtNativeSide.calls.clear();
        // Each test has its own files folder: the provider's roots cached by an earlier test go.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is in the
     * foreground on return. The controller is returned so a test can later send new intents or
     * pause, stop and destroy it.
     */
    static ActivityController<MainActivity> launch(Uri document) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, document)).setup();
    }

    static Uri serve(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), AUTHORITY, file);
    }

    /**
     * Reads the whole stream behind a URI as UTF-8 text; try-with-resources closes it even when
     * reading fails.
     */
    static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs steps with Build.VERSION.SDK_INT reporting Android 10, the code's branch for older devices. */
    static void onAndroid10(Runnable steps) {
        // The real value is saved and put back in finally, so a failing assertion inside steps
        // cannot leave later tests running as Android 10.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Creates new files in dir, running the main looper between them, until one reaches the native
     * side as the call that callFor names for it; gives up after two minutes.
     */
    static void awaitNewFileReported(File dir, Function<String, String> callFor) throws Exception {
        // New, uniquely named files keep being made because the first ones may appear before the
        // observer is registered. Idling the main looper runs work the activity posted there, and
        // the 100 ms sleep gives the dispatch thread time to deliver the event.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String name = "new" + System.nanoTime();
            new File(dir, name).createNewFile();
            Thread.sleep(100);
            // callFor turns the file name into the exact string the recorded call should have, for
            // example "FileObserverEvent(new123, /tmp/first, 256)" for a single-folder watch.
            if (QtNativeSide.calls.contains(callFor.apply(name)))
                return;
        }
        fail("no event for a new file in " + dir);
    }

    @Test
    public void startColoursTheStatusBarAndHandsOverTheDocumentOnce() {
        // A file URI, so no copy is expected: its path is handed over as it stands.
        MainActivity activity = launch(Uri.parse("file:///sdcard/Books/guide.pdf")).get();

        assertEquals(0xFF005B95, activity.getWindow().getStatusBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals("/sdcard/Books/guide.pdf", activity.getArgument());
        // Read twice: the second call gives "", so the document is handed over only once.
        assertEquals("", activity.getArgument());
    }

    @Test
    public void contentDocumentIsCopiedIntoTemp() throws Exception {
        byte[] bytes = "%PDF-1.4 a small document".getBytes(StandardCharsets.UTF_8);
        // The content URI cannot be opened as a path, so the expected argument is a copy under
        // files/temp with the same bytes.
        MainActivity activity = launch(serve("guide.pdf", bytes)).get();

        String path = activity.getArgument();

        assertEquals(new File(activity.getFilesDir(), "temp/guide.pdf").getPath(), path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void octetStreamTakesItsExtensionFromTheHeaderAndNewIntentsHandInTheNext() throws Exception {
        // The file names have no extension, so FileProvider reports them as
        // application/octet-stream. Traced through the cases below: "SPDF" followed by 400 bytes
        // ends in .sfpdf; with "VideoFilesInfo" appended, .sfmedia; 400 bytes without the marker,
        // .bin; and "SPDF" alone, only four bytes, also .bin.
        String spdf = "SPDF" + "x".repeat(400);
        ActivityController<MainActivity> controller = launch(serve("plain", spdf.getBytes()));
        MainActivity activity = controller.get();
        assertTrue(activity.getArgument().endsWith("/temp/plain.sfpdf"));

        // newIntent reaches the same activity instance, so reading the argument again from that
        // object gives the next document.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, serve("movie", (spdf + "VideoFilesInfo").getBytes())));
        assertTrue(activity.getArgument().endsWith("/temp/movie.sfmedia"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, serve("other", "x".repeat(400).getBytes())));
        assertTrue(activity.getArgument().endsWith("/temp/other.bin"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, serve("short", "SPDF".getBytes())));
        assertTrue(activity.getArgument().endsWith("/temp/short.bin"));

        // A web URI is not copied; its full text is handed over unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/guide.pdf")));
        assertEquals("https://example.org/guide.pdf", activity.getArgument());
    }

    /** A provider that names its documents with a path that climbs out of the folder. */
    public static class EscapingProvider extends FileProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"../escaped.txt"});
            return cursor;
        }
    }

    @Test
    public void nameLeavingTempGivesNothing() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // FileProvider rejects a provider whose info lacks grantUriPermissions, throwing a
        // SecurityException when it is attached.
        info.grantUriPermissions = true;
        // Registers EscapingProvider under AUTHORITY, so the activity's name lookup for the served
        // URI reaches it instead of the manifest's provider.
        Robolectric.buildContentProvider(EscapingProvider.class).create(info);
        MainActivity activity = launch(serve("notes.txt", "text".getBytes())).get();

        // "../escaped.txt" taken from files/temp would land at files/escaped.txt; the test expects
        // no document to be handed over and no file to be written there.
        assertEquals("", activity.getArgument());
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
    }

    @Test
    public void destroyDeletesTempCopies() throws Exception {
        // A content URI, so the argument is the path of a copy in temp.
        ActivityController<MainActivity> controller = launch(serve("guide.pdf", "text".getBytes()));
        File copy = new File(controller.get().getArgument());
        assertTrue(copy.exists());

        // Runs the rest of the lifecycle through onDestroy, after which the copy is expected to be
        // gone.
        controller.pause().stop().destroy();

        assertFalse(copy.exists());
    }

    @Test
    public void openTextFileViewsItThroughTheProvider() throws Exception {
        // Uri.EMPTY carries no document; tests that only need a running activity launch it this
        // way.
        MainActivity activity = launch(Uri.EMPTY).get();
        File file = new File(activity.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));

        // The file lies in the app's private folder, and the viewer is expected to get it as a
        // content URI under AUTHORITY that reads back the same text.
        activity.openTextFile(file.getPath());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(AUTHORITY, intent.getData().getAuthority());
        assertEquals("some notes", read(intent.getData()));
    }

    @Test
    public void openReportWritesANewReportEachTimeWhenStorageIsWritable() throws Exception {
        MainActivity activity = launch(Uri.EMPTY).get();
        // Storage state is set to mounted, which the test treats as writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.openReport("first report");
        activity.openReport("second report");

        // getNextStartedActivity returns the most recently started intent first, so the second
        // report comes out before the first.
        Intent second = shadowOf(activity).getNextStartedActivity();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", first.getType());
        assertTrue(first.getData().getLastPathSegment().matches("Report.*\\.txt"));
        assertEquals("first report", read(first.getData()));
        // Each call wrote a separate file: the first URI still reads back the first text after the
        // second report was written.
        assertEquals("second report", read(second.getData()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.openReport("third report");
        // With storage unmounted, no report screen is expected to start.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emailPermissionIsFoundInAnyGroup() {
        MainActivity activity = launch(Uri.EMPTY).get();
        // No permission is registered yet, so the check gives false.
        assertFalse(activity.hasEmailPermission());

        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "mail.group";
        PermissionInfo permission = new PermissionInfo();
        permission.name = "org.mail.com.android.email.permission.READ_ATTACHMENT";
        // The permission sits in a custom group added alongside it; the test expects it to be
        // found there.
        permission.group = group.name;
        shadowOf(activity.getPackageManager()).addPermissionGroupInfo(group);
        shadowOf(activity.getPackageManager()).addPermissionInfo(permission);

        assertTrue(activity.hasEmailPermission());
    }

    @Test
    public void allFilesAccessIsRequestedOnlyWhileNotGranted() {
        MainActivity activity = launch(Uri.EMPTY).get();
        onAndroid10(() -> {
            // Below Android 11 the settings screen does not exist, and neither does the platform's check.
            assertTrue(activity.isExternalStorageManager());
            activity.requestAllFilesAccess();
            assertNull(shadowOf(activity).getNextStartedActivity());
        });

        // With an external folder present and the storage-management app-op set to errored, the
        // check reports no access.
        ShadowEnvironment.addExternalDir("emulated");
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(activity.isExternalStorageManager());

        activity.requestAllFilesAccess();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        // The first request opens the settings screen for this package alone, addressed by a
        // package: URI.
        assertEquals("package:com.garralor.reader", intent.getDataString());

        // Resolves only the general all-files list; the per-package screen has no matching
        // activity.
        ResolveInfo generalList = new ResolveInfo();
        generalList.activityInfo = new ActivityInfo();
        generalList.activityInfo.packageName = "com.android.settings";
        generalList.activityInfo.name = "AllFilesAccess";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), generalList);
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; the test expects the request to start the general list
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.requestAllFilesAccess();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Once the op is allowed, access is reported as granted and no screen is started.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(activity.isExternalStorageManager());
        activity.requestAllFilesAccess();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenSizeIsTheShorterSideAndCutoutsAreTheStableInsets() {
        // 360 by 640 dp in portrait; the landscape change below swaps the sides, and the shorter
        // side stays 360 either way.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        MainActivity activity = launch(Uri.EMPTY).get();
        assertEquals(360, activity.screenSize());
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        assertEquals(360, activity.screenSize());

        // Insets.of takes left, top, right, bottom, so each cutout getter should return its own
        // value, from 1 to 4.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setStableInsets(Insets.of(1, 2, 3, 4)).build());

        assertEquals(1, activity.getLeftCutout());
        assertEquals(2, activity.getTopCutout());
        assertEquals(3, activity.getRightCutout());
        assertEquals(4, activity.getBottomCutout());
    }

    @Test
    public void fullScreenModeHidesAndShowsTheStatusBar() {
        MainActivity activity = launch(Uri.EMPTY).get();

        activity.setFullScreenMode(true, false);
        // Idling runs the posted window updates before the root insets are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));

        activity.setFullScreenMode(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));

        // On the Android 10 branch, entering and leaving full screen must leave FLAG_FULLSCREEN
        // cleared.
        onAndroid10(() -> {
            activity.setFullScreenMode(true, true);
            shadowOf(Looper.getMainLooper()).idle();
            activity.setFullScreenMode(false, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
    }

    @Test
    public void screenshotServiceIsReportedEveryThreeSecondsWhileInTheForeground() {
        // A running service in this process makes the screenshot check find a match; idling three
        // seconds then gives exactly one ForegrChanged call.
        ActivityManager.RunningServiceInfo screenshot = new ActivityManager.RunningServiceInfo();
        screenshot.process = "com.android.systemui:screenshot";
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).setServices(List.of(screenshot));
        ActivityController<MainActivity> controller = launch(Uri.EMPTY);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("ForegrChanged()"), QtNativeSide.calls);

        // Paused, the next three seconds add no call, so the check runs only while the activity is
        // resumed.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("ForegrChanged()"), QtNativeSide.calls);

        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After destroy no task remains on the main looper: the periodic check is not left
        // scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void watchedDirectoryReportsNewFilesUntilReplaced() throws Exception {
        MainActivity activity = launch(Uri.EMPTY).get();
        File first = temp.newFolder("first");
        File second = temp.newFolder("second");
        // Storage is mounted, so the watch requests are allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.watchDirectoryChanges(first.getPath());
        awaitNewFileReported(first, name -> "FileObserverEvent(" + name + ", " + first + ", " + FileObserver.CREATE + ")");

        activity.watchDirectoryChanges(second.getPath());
        // Made after the watch moved to second, so it must never be reported; the wait on second
        // below gives any stray event time to arrive.
        new File(first, "unwatched").createNewFile();
        awaitNewFileReported(second, name -> "FileObserverEvent(" + name + ", " + second + ", " + FileObserver.CREATE + ")");

        // With storage unmounted, the watch is expected to stay on second, so the file made in
        // first afterwards is not reported either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.watchDirectoryChanges(first.getPath());
        new File(first, "unmounted").createNewFile();
        awaitNewFileReported(second, name -> "FileObserverEvent(" + name + ", " + second + ", " + FileObserver.CREATE + ")");
        assertFalse(QtNativeSide.calls.contains("FileObserverEvent(unwatched, " + first + ", " + FileObserver.CREATE + ")"));
        assertFalse(QtNativeSide.calls.contains("FileObserverEvent(unmounted, " + first + ", " + FileObserver.CREATE + ")"));
    }

    @Test
    public void storageWatchReportsEveryFolderOnceScannedUntilPaused() throws Exception {
        File docs = temp.newFolder("docs");
        // The expected strings use the canonical path, so a temp folder reached through a symbolic
        // link still matches what the observer reports.
        String path = docs.getCanonicalPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = launch(Uri.EMPTY);

        // The storage watch started at launch is expected to reach this folder, so events come
        // with the full path.
        awaitNewFileReported(docs, name -> "FileObserverEvent(" + path + "/" + name + ", " + FileObserver.CREATE + ")");
        File later = new File(docs, "later");
        later.mkdir();
        // A folder made after the scan is also expected to be watched.
        awaitNewFileReported(later, name -> "FileObserverEvent(" + path + "/later/" + name + ", " + FileObserver.CREATE + ")");

        // Paused, calls are cleared and a new file is made; within half a second no call may name
        // the folder.
        controller.pause();
        QtNativeSide.calls.clear();
        new File(later, "paused").createNewFile();
        Thread.sleep(500);
        assertFalse(QtNativeSide.calls.toString().contains(path));

        // The primary storage folder itself is descended into.
        RecursiveFileObserver observer = new RecursiveFileObserver("/", MainActivity.FILE_CHANGED);
        // The nested task's constructor takes the observer as its one argument; it is reached by
        // reflection to call processDirectory without running the task.
        Object scan = ReflectionHelpers.callConstructor(Class.forName(RecursiveFileObserver.class.getName() + "$FindDirectoriesTask"),
                ClassParameter.from(RecursiveFileObserver.class, observer));
        // processDirectory is called without running the task, so the set it uses for unique paths
        // is supplied here.
        ReflectionHelpers.setField(scan, "uniquePaths", new HashSet<String>());
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(scan, "processDirectory",
                ClassParameter.from(String.class, "/storage/emulated/0")));

        // A watched folder that goes away is reported under its own path.
        observer.mObservers = new ArrayList<>();
        observer.directoryFound(path);
        FileObserver single = observer.mObservers.get(0);
        // DELETE_SELF comes with a null path; the expected call carries the watched folder's own
        // path instead.
        single.onEvent(FileObserver.DELETE_SELF, null);
        assertTrue(QtNativeSide.calls.contains("FileObserverEvent(" + path + ", " + FileObserver.DELETE_SELF + ")"));

        // A folder created as the watch stops gets no observer.
        observer.stopWatching();
        // The test passes as long as onEvent returns without throwing; it makes no assertion on
        // the observer list.
        observer.onEvent(FileObserver.CREATE, later.getPath());
    }
}
