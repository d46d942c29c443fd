/*
 * Runs the startup update check against PortalServer, which serves a temporary folder over HTTPS
 * on loopback port 443. Each test writes app/latest.json with publish and then launches
 * MainActivity. The tests expect the startup check to read that file and show an update dialog
 * only for a newer APK under the app folder.
 */
package com.sellavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** The update check against the portal stand-in, on a folder that each test writes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * TemporaryFolder gives each test a fresh folder, so a manifest from one test never reaches
     * the next.
     */
    @Rule public TemporaryFolder site = new TemporaryFolder();
    private HttpsServer portal;

    @Before
    public void startPortal() throws Exception {
        site.newFolder("app");
        portal = PortalServer.start(site.getRoot().toPath());
    }

    @After
    public void stopPortal() {
        // stop(0) closes the server at once so the next test can bind port 443 again.
        portal.stop(0);
    }

    @Test
    public void offersANewerApkAndDownloadsIt() throws Exception {
        // Version code 6 is newer than the running build and the URL passes the update-APK rule,
        // so a dialog appears. Its positive button opens the APK URL in another app.
        publish(6, "https://portal.example/app/sellavex-1.2.0.apk");
        MainActivity activity = Launcher.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available / 发现新版本", shadowOf(dialog).getTitle());
        assertEquals("Version 1.2.0\nFaster checkout", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's work queued on the main thread before the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://portal.example/app/sellavex-1.2.0.apk"), download.getData());
    }

    @Test
    public void offersNothingOlderOffSiteOrUnreachable() throws Exception {
        // Four launches cover four cases: a version that is not newer, a URL outside app/, a file
        // that is not an APK, and no server at all. getLatestAlertDialog would return a dialog
        // from any of them, so the single null check covers all four.
        publish(5, "https://portal.example/app/sellavex-1.2.0.apk");
        Launcher.start();
        publish(6, "https://portal.example/files/sellavex-1.2.0.apk");
        Launcher.start();
        publish(6, "https://portal.example/app/sellavex-1.2.0.zip");
        Launcher.start();
        portal.stop(0);
        Launcher.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void publish(int versionCode, String url) throws Exception {
        // Overwrites the whole manifest. versionName and notes stay fixed and appear in the dialog
        // message.
        Files.writeString(new File(site.getRoot(), "app/latest.json").toPath(), "{\"versionCode\":"
                + versionCode + ",\"versionName\":\"1.2.0\",\"notes\":\"Faster checkout\",\"url\":\"" + url + "\"}");
    }
}
