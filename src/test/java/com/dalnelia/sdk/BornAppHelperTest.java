/*
 * Robolectric tests of BornAppHelper: downloading an APK from a local HTTP server and installing
 * it, a download status kept as a percentage and saved across launches, and queries on installed
 * packages. Each test starts the app through GameSide, which runs AppActivity.onCreate. download()
 * replaces any running server and asks the helper to fetch from it. The download runs off the test
 * thread, so awaitStatus polls for it. In the expectations, -1 means no download or a failed one,
 * 0 to 100 a percentage, and 101 a finished download.
 */
package com.dalnelia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.mallun.clear.AppActivity;
import com.mallun.clear.GameSide;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BornAppHelperTest {
    private AppActivity activity;
    private HttpServer server;

    @Before
    public void start() {
        // A fresh activity for each test, because onCreate is where BornAppHelper is given its
        // main activity.
        activity = GameSide.start();
    }

    @After
    public void stopServer() {
        // Null before the first download of a test.
        if (server != null) {
            // A delay of 0 stops the server at once; in the broken-download test this also cuts a
            // transfer that is still open.
            server.stop(0);
        }
    }

    /** Serves body on 127.0.0.1, declaring length bytes, and downloads it as the game asks. */
    private void download(byte[] body, int length) throws Exception {
        // Only one server runs at a time, so any earlier one is stopped first.
        stopServer();
        // Port 0 lets the system choose a free port, which is read back for the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length can differ from body.length. A length of 0 makes the JDK server
            // send a chunked response with no Content-Length, and a length above body.length
            // leaves the transfer open until the server stops.
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        // The 3 shows up in the folder Apk3 where the file is saved, while the file name stays
        // destApp_X.X.apk whatever the version string.
        BornAppHelper.downloadInstallApp("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk", 3, "1.3");
    }

    /**
     * Polls up to 1000 times at 10 ms each, about 10 s, and returns the last status seen, so a
     * timeout surfaces as an assertEquals failure that shows the actual status.
     */
    private int awaitStatus(int status) throws InterruptedException {
        for (int i = 0; i < 1000 && BornAppHelper.getStatus() != status; i++) {
            Thread.sleep(10);
        }
        return BornAppHelper.getStatus();
    }

    /**
     * Idles the main looper on each round so that work posted there can start the activity; gives
     * up after about 5 s.
     */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void downloadRecordKeepsTheStatusAcrossLaunches() {
        // -1 before any download has been recorded.
        assertEquals(-1, BornAppHelper.getDownloadInstallStatus());

        BornAppHelper.setVersionInfo(7, "1.7", false);
        // As the test expects, true saves the status and false changes it only in memory, so
        // reloading brings back the saved 101 over the unsaved 50.
        BornAppHelper.setStatus(101, true);
        BornAppHelper.setStatus(50, false);
        BornAppHelper.loadDownloadRecord();

        assertEquals(101, BornAppHelper.getStatus());
        assertEquals(101, BornAppHelper.getDownloadInstallStatus());
    }

    @Test
    public void downloadInstallAppDownloadsTheApkThenInstallsIt() throws Exception {
        byte[] apk = new byte[100_000];
        new Random(1).nextBytes(apk);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Installs are allowed here, so only the install view should start and no settings page.
        packageManager.setCanRequestPackageInstalls(true);
        download(apk, apk.length);

        assertEquals(101, awaitStatus(101));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.mallun.clear.provider/files/destApp_X.X.apk", install.getDataString());
        File file = new File(activity.getFilesDir(), "Apk3/destApp_X.X.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Nothing more is started after the install view while installs are allowed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // where installs from unknown sources are not allowed, their settings page opens as well
        packageManager.setCanRequestPackageInstalls(false);
        download(apk, apk.length);

        // The install view still starts first, and the settings page follows it.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mallun.clear", settings.getDataString());
    }

    @Test
    public void downloadStatusStaysAPercentageForALargeApk() throws Exception {
        // 25,000,000 of a declared 30,000,000 bytes is 83.3%, so the status settles at 83;
        // 25,000,000 × 100 already exceeds Integer.MAX_VALUE, which is what makes this APK large.
        download(new byte[25_000_000], 30_000_000);

        assertEquals(83, awaitStatus(83));
    }

    @Test
    public void downloadWithoutALengthCompletesAndABrokenOneFails() throws Exception {
        download(new byte[10_000], 0); // chunked, no Content-Length
        // With no length known, the download still ends at 101.
        assertEquals(101, awaitStatus(101));

        download(new byte[10_000], 30_000);
        // 10,000 of 30,000 declared bytes is 33%.
        assertEquals(33, awaitStatus(33));
        stopServer(); // the connection ends at a third
        assertEquals(-1, awaitStatus(-1));
        // The failure is saved as well: reloading gives -1, not the 101 from the download before
        // it.
        BornAppHelper.loadDownloadRecord();
        assertEquals(-1, BornAppHelper.getStatus());
    }

    @Test
    public void installedAppQueriesAnswerTheInstalledVersionCode() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.game";
        info.versionCode = 12;
        shadowOf(activity.getPackageManager()).installPackage(info);

        assertTrue(BornAppHelper.isAppInstalled("com.other.game"));
        assertEquals(12, BornAppHelper.getInstalledPackageCode("com.other.game"));
        assertFalse(BornAppHelper.isAppInstalled("com.missing.game"));
        assertEquals(-1, BornAppHelper.getInstalledPackageCode("com.missing.game"));
        // Empty and null package names answer false and -1 rather than throwing.
        assertFalse(BornAppHelper.isAppInstalled(""));
        assertFalse(BornAppHelper.isAppInstalled(null));
        assertEquals(-1, BornAppHelper.getInstalledPackageCode(""));
        assertEquals(-1, BornAppHelper.getInstalledPackageCode(null));
    }

    @Test
    public void launchAppStartsThePackagesLaunchActivity() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.other.game";
        launcher.activityInfo.name = "com.other.game.MainActivity";
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Registers a launcher activity for the package, so a MAIN/LAUNCHER query limited to
        // com.other.game finds MainActivity.
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game"), launcher);

        BornAppHelper.launchApp("com.other.game");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.other.game.MainActivity", started.getComponent().getClassName());
    }
}
