/*
 * Checks MainActivity's WebView handling through Robolectric shadows. The tests cover the home
 * load and its WebSettings, how shouldOverrideUrlLoading routes links, and the return home when a
 * page outside the portal starts. They also cover the back key and the file chooser handed to the
 * page. Each test starts from Launcher.start and drives the WebViewClient and WebChromeClient the
 * activity installed. route builds a GET request with chosen main-frame and gesture flags, and
 * params describes a single-file open of any type.
 */
package com.sellavex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webviewprovider.FileChooserResults;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() throws InterruptedException {
        activity = Launcher.start();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startLoadsHomeWithSafeSettings() {
        // The load must target the portal home. Only the suffix of the user agent is pinned, so
        // the rest of it may vary.
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" SellaVexApp/1.1.0"));
    }

    @Test
    public void routesLinks() {
        // false leaves a portal link to the WebView itself, and no Activity is started for it.
        assertFalse(route("https://portal.example/orders", true, true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other https links and mailto links return true and leave through an ACTION_VIEW Intent.
        // getNextStartedActivity consumes each one, so the null checks below see only new
        // launches.
        assertTrue(route("https://elsewhere.example/", true, true));
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(route("mailto:help@portal.example", true, true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // An ftp link is swallowed with a toast instead of being opened.
        assertTrue(route("ftp://portal.example/file", true, true));
        assertEquals("Unsupported or insecure link / 不支持或不安全的链接", ShadowToast.getTextOfLatestToast());

        // Resetting here lets the null check below prove that these two calls showed no toast.
        ShadowToast.reset();
        // Without a user gesture, or from a subframe, an outside link is swallowed silently, with
        // no Activity and no toast.
        assertTrue(route("https://elsewhere.example/", true, false));
        assertTrue(route("https://elsewhere.example/", false, true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void untrustedPageStartGoesHome() {
        // After a portal load, the client is told that an outside page started, and the activity
        // answers by loading home again.
        webView.loadUrl("https://portal.example/orders");
        client.onPageStarted(webView, "https://elsewhere.example/", null);
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() {
        // Two entries let the first press go back. The test expects the second press to finish the
        // activity instead.
        shadowOf(webView).pushEntryToHistory("https://portal.example/");
        shadowOf(webView).pushEntryToHistory("https://portal.example/orders");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedFileReachesThePage() throws Exception {
        FileChooserResults.install();
        List<Uri[]> picked = new ArrayList<>();
        // true means the activity took over the chooser. The page's callback is called only when
        // the picker result comes back, with the picked URI as a one-element array.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri file = Uri.parse("content://documents/invoice.pdf");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get(0));
    }

    @Test
    public void fileChooserCancelsReplacesAndRefuses() throws Exception {
        FileChooserResults.install();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // Opening a second chooser while the first is pending answers the first with null.
        // Cancelling the picker then answers the second with null too.
        chrome.onShowFileChooser(webView, first::add, params);
        chrome.onShowFileChooser(webView, second::add, params);
        assertEquals(Collections.singletonList(null), first);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(null), second);

        // Once an outside page is loaded, the activity refuses the chooser and returns false.
        webView.loadUrl("https://elsewhere.example/");
        assertFalse(chrome.onShowFileChooser(webView, second::add, params));
    }

    /**
     * A single-file open of any type. The tests check only that the picker launched is openable.
     */
    private final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    /**
     * Sends a whole press, key down then key up.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Returns the decision of shouldOverrideUrlLoading. It is true when the activity handled or
     * swallowed the URL, and false when the WebView should load it.
     */
    private boolean route(String url, boolean mainFrame, boolean gesture) {
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
