/*
 * Drives MainActivity's page bridge the way a page would. Each test posts JSON through
 * WebViewCompat.postFromPage under the object name GiftHubNative from the portal origin. The
 * activity then starts a document picker or the Google sign-in screen, and Robolectric feeds that
 * screen's result back. The test then reads the single JSON reply the app posts to the page. post
 * returns the live list the reply proxy appends to. awaitPicker and awaitReply pump the main
 * looper until background work has posted back, and awaitReply insists on exactly one reply.
 */
package com.sellavex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's native bridge, driven from the page's side of the message listener. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws InterruptedException {
        // Launcher.start joins the non-daemon threads started during setup, up to ten seconds
        // each, and then idles the main looper, so every test begins after startup work has
        // settled.
        activity = Launcher.start();
        webView = activity.findViewById(R.id.webview);
    }

    @Test
    public void savesTheExactBytesWhereThePickerPoints() throws Exception {
        // These are eight UTF-8 bytes, which is the count the success reply must report as bytes.
        byte[] bytes = "total,3\n".getBytes(StandardCharsets.UTF_8);
        List<String> replies = save("s1", "report.csv", Base64.encodeToString(bytes, Base64.NO_WRAP));
        Intent picker = awaitPicker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/csv", picker.getType());
        assertEquals("report.csv", picker.getStringExtra(Intent.EXTRA_TITLE));

        Uri target = Uri.parse("content://documents/report.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow content resolver hands this stream to whoever opens the target URI for
        // writing, so the test sees exactly the bytes the app wrote.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        JSONObject reply = awaitReply(replies);
        assertArrayEquals(bytes, written.toByteArray());
        // The reply is compared as a whole string, so both the key order of the reply object and
        // the absence of extra keys are part of what is checked.
        assertEquals("{\"name\":\"report.csv\",\"bytes\":8,\"id\":\"s1\",\"type\":\"save-file\","
                + "\"status\":\"success\"}", reply.toString());
    }

    @Test
    public void refusesAndReportsErrors() throws Exception {
        // An unknown type with a valid id still gets an answer, and that reply echoes the id, type
        // and mode alongside the error.
        String unknown = "{\"id\":\"u1\",\"type\":\"share\",\"mode\":\"x\"}";
        JSONObject reply = awaitReply(post(unknown));
        assertEquals("u1 share x error Unsupported app action / 不支持的操作", reply.getString("id") + " "
                + reply.getString("type") + " " + reply.getString("mode") + " " + reply.getString("status")
                + " " + reply.getString("error"));
        // A missing id, or an id containing a space, gets no reply at all, unlike the unknown type
        // above.
        assertEquals(0, post("{\"type\":\"share\"}").size());
        assertEquals(0, post("{\"id\":\"a b\",\"type\":\"share\"}").size());
        // postFromPage delivers only when the origin's scheme and authority are among the
        // registered origin rules, so this message never reaches the app.
        assertEquals(0, WebViewCompat.postFromPage(webView, "GiftHubNative", unknown,
                Uri.parse("https://elsewhere.example"), true).size());
        // postFromPage ignores the main-frame flag, so this message does reach the listener, and
        // the empty list shows that the app itself drops messages from subframes.
        assertEquals(0, WebViewCompat.postFromPage(webView, "GiftHubNative", unknown,
                Uri.parse("https://portal.example"), false).size());

        // A disallowed extension and a Base64 string four characters past MAX_BASE64_CHARS both
        // give the type-or-size error. An empty string, or one with a character outside the Base64
        // alphabet, gives the invalid-file error.
        assertError("Unsupported file type or size / 文件类型或大小不支持", save("t", "a.exe", "QQ=="));
        assertError("Unsupported file type or size / 文件类型或大小不支持",
                save("t", "a.txt", "A".repeat(BridgePolicy.MAX_BASE64_CHARS + 4)));
        assertError("Invalid or empty file / 文件无效或为空", save("t", "a.txt", ""));
        assertError("Invalid or empty file / 文件无效或为空", save("t", "a.txt", "Q@=="));

        // This first save stays open while its picker is pending, so the second save is refused at
        // once. The picker is then answered with a file URI, and the first save fails on its
        // destination.
        List<String> first = save("f", "a.txt", "QQ==");
        assertError("Another save is in progress / 正在保存其他文件", save("g", "a.txt", "QQ=="));
        shadowOf(activity).receiveResult(awaitPicker(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
        assertError("Invalid save destination / 保存位置无效", first);

        // A cancelled picker yields a cancelled status rather than an error.
        List<String> cancelled = save("c", "a.txt", "QQ==");
        shadowOf(activity).receiveResult(awaitPicker(), Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", awaitReply(cancelled).getString("status"));

        List<String> stale = save("p", "a.txt", "QQ==");
        Intent picker = awaitPicker();
        // A page start between the request and the picker result makes the pending save stale, and
        // the test expects its reply to be dropped rather than posted.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://portal.example/", null);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(0, stale.size());
    }

    @Test
    public void signsInWithGoogleAndRepliesWithTheIdToken() throws Exception {
        // GoogleSignInClient puts the client id given to requestIdToken under EXTRA_CLIENT_ID. The
        // ID token in the result Intent must come back as the credential.
        List<String> replies = post("{\"id\":\"g1\",\"type\":\"google\",\"mode\":\"login\"}");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com",
                signIn.getStringExtra(GoogleSignInClient.EXTRA_CLIENT_ID));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-1"));
        JSONObject reply = awaitReply(replies);
        assertEquals("g1 google login success id-token-1", reply.getString("id") + " "
                + reply.getString("type") + " " + reply.getString("mode") + " "
                + reply.getString("status") + " " + reply.getString("credential"));
    }

    @Test
    public void googleCancelsFailuresAndRefusals() throws Exception {
        Intent code = new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE,
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        // RESULT_CANCELED counts as cancelled both with the cancelled status code and with no
        // data. This holds even though getSignedInAccountFromIntent turns null data into
        // SIGN_IN_FAILED.
        assertEquals("cancelled", signIn(Activity.RESULT_CANCELED, code).getString("status"));
        assertEquals("cancelled", signIn(Activity.RESULT_CANCELED, null).getString("status"));
        // putExtra replaces the status code on the same Intent, so this result is a failure with
        // code 7, which the error reports in parentheses.
        code.putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7);
        assertEquals("Google sign-in failed / Google 登录失败 (7)",
                signIn(Activity.RESULT_OK, code).getString("error"));
        // An Intent with no status code yields an account whose ID token is null, which the app
        // reports as a failure with no code.
        assertEquals("Google sign-in failed / Google 登录失败",
                signIn(Activity.RESULT_OK, new Intent()).getString("error"));

        assertError("Invalid sign-in mode / 登录方式无效",
                post("{\"id\":\"g\",\"type\":\"google\",\"mode\":\"admin\"}"));
        // This link sign-in is never answered, so it stays in progress and the register request
        // after it is refused.
        post("{\"id\":\"g\",\"type\":\"google\",\"mode\":\"link\"}");
        assertError("Sign-in already in progress / 登录正在进行",
                post("{\"id\":\"h\",\"type\":\"google\",\"mode\":\"register\"}"));
    }

    /**
     * Posts a login request and answers the sign-in Activity it started with the given result.
     * Each call completes before the next begins, so no sign-in is left pending between calls.
     */
    private JSONObject signIn(int resultCode, Intent data) throws Exception {
        List<String> replies = post("{\"id\":\"g\",\"type\":\"google\",\"mode\":\"login\"}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                resultCode, data);
        return awaitReply(replies);
    }

    /**
     * Posts from the portal's main frame. The returned list fills as replies arrive, so it may
     * still be empty when this returns.
     */
    private List<String> post(String json) {
        return WebViewCompat.postFromPage(webView, "GiftHubNative", json,
                Uri.parse("https://portal.example"), true);
    }

    private List<String> save(String id, String name, String base64) throws Exception {
        return post(new JSONObject().put("id", id).put("type", "save-file").put("name", name)
                .put("base64", base64).toString());
    }

    private static void assertError(String error, List<String> replies) throws Exception {
        assertEquals(error, awaitReply(replies).getString("error"));
    }

    /**
     * The picker may only start after the app's background work, so this waits for it before
     * taking, and consuming, the started Intent.
     */
    private Intent awaitPicker() throws InterruptedException {
        awaitUi(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Fails if the reply never arrives or if more than one reply came for the message.
     */
    private static JSONObject awaitReply(List<String> replies) throws Exception {
        awaitUi(() -> !replies.isEmpty());
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    /** Lets the app's worker threads finish and runs what they post to the UI thread. */
    private static void awaitUi(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds. If done never turns true, the loop
        // simply ends and the caller's assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
