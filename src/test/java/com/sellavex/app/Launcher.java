package com.sellavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric, the Android host here, launches MainActivity as the launcher would
 * (create, start, resume), and this prints what the screen shows. Run it by name
 * (see README); it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Starts MainActivity and waits for the work it started in the background. */
    static MainActivity start() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void run() throws InterruptedException {
        WebView webView = start().findViewById(R.id.webview);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "No update offered" : "Dialog: "
                + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }
}
