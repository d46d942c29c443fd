/*
 * Hosts the site in a WebView and adds two native actions that the page requests over a JSON
 * message channel: Google sign-in, which returns an ID token, and saving a base64 file through the
 * system create-document picker. Each message becomes a BridgeRequest stamped with pageGeneration.
 * Its result arrives later through onActivityResult or the fileWorker thread and is replied to
 * only if isCurrent still holds. invalidatePage runs on page starts, top-level departures and
 * destroy, and bumps the generation so older pending replies are dropped. At launch a separate
 * thread also checks for a newer APK.
 */
package com.sellavex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * WebView shell with a native bridge for the trusted site.
 *
 * Bridge: a WebMessageListener that only the trusted origin can reach, and only from
 * the current top-level document. Each message carries an id that is echoed back in
 * the reply.
 *
 * Also implements the attachment file picker (WebChromeClient, for <input type="file">) and
 * a "save file" action backed by the Storage Access Framework.
 */
public class MainActivity extends Activity {

    private static final String HOME = "https://portal.example/";
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;
    private static final int RC_GOOGLE_SIGN_IN = 1002;
    private static final int RC_SAVE_DOCUMENT = 1003;

    /** One bridge call, bound to the page generation it came from. */
    private static final class BridgeRequest {
        final String id;
        final String type;
        final String mode;
        final long generation;
        /**
         * Proxy for the frame that sent the message, so sendReply answers that sender only.
         */
        final JavaScriptReplyProxy reply;
        BridgeRequest(String id, String type, String mode, long generation,
                      JavaScriptReplyProxy reply) {
            this.id = id;
            this.type = type;
            this.mode = mode;
            this.generation = generation;
            this.reply = reply;
        }
    }

    /**
     * Holds the decoded bytes and the validated name and MIME from opening the save picker until
     * its result arrives.
     */
    private static final class SaveRequest {
        final BridgeRequest context;
        final String name;
        final String mime;
        final byte[] bytes;
        SaveRequest(BridgeRequest context, String name, String mime, byte[] bytes) {
            this.context = context;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    private WebView webView;
    private ValueCallback<Uri[]> filePathCallback;
    private GoogleSignInClient googleSignInClient;
    /**
     * A single thread, so base64 decodes and file writes run off the UI thread and one at a time.
     */
    private final ExecutorService fileWorker = Executors.newSingleThreadExecutor();
    /**
     * These two flags allow one sign-in and one save in flight. invalidatePage leaves them set;
     * onActivityResult or the decode step clears them.
     */
    private boolean googleResultPending;
    private boolean savePickerPending;
    /**
     * Bumped by invalidatePage. A request whose stored generation differs is treated as stale.
     */
    private volatile long pageGeneration;
    private BridgeRequest googleRequest;
    private SaveRequest saveRequest;
    private volatile boolean destroyed;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true); // required (web localStorage)
        // No local file access.
        settings.setAllowFileAccess(false);
        // Refuses http subresources on the https page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Appends an app marker to the user agent, e.g. " SellaVexApp/1.1.0".
        settings.setUserAgentString(settings.getUserAgentString() + " SellaVexApp/" + BuildConfig.VERSION_NAME);

        // Google Sign-In through the native sign-in client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(WEB_CLIENT_ID).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Registered before the first loadUrl, so the home page already gets the listener.
        installSecureBridge();

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true tells WebView not to load the URL. routeNavigation returns false
                // only for URLs that pass isTrusted.
                return routeNavigation(req.getUrl(), req.isForMainFrame(), req.hasGesture());
            }
            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // The legacy callback carries no frame or gesture information, so the URL is
                // handled as a tapped top-level link.
                return routeNavigation(Uri.parse(url), true, true);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, passing or not, ends the previous page's pending requests.
                invalidatePage();
                if (!BridgePolicy.isTrusted(url)) {
                    // Any page start whose URL fails isTrusted is replaced by the home page,
                    // whichever route the load took.
                    view.stopLoading();
                    view.loadUrl(HOME);
                }
            }
        });

        // <input type="file"> attachments -> native document picker.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Returning false tells WebView that no chooser was opened.
                if (!BridgePolicy.isTrusted(webView.getUrl())) return false;
                // A chooser that is still open is answered with null first, so the earlier input
                // is released before the new callback is kept.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                } catch (Exception e) {
                    // Cleared so that a later result is not fed to an abandoned callback.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        webView.loadUrl(HOME);
        checkForUpdate();
    }

    private boolean routeNavigation(Uri uri, boolean mainFrame, boolean gesture) {
        // URLs that pass isTrusted stay in the WebView. Every other URL is blocked here and at
        // most handed to another app.
        if (BridgePolicy.isTrusted(uri.toString())) return false;
        // A top-level departure ends the current page's requests even though the load itself is
        // blocked.
        if (mainFrame) invalidatePage();
        String scheme = uri.getScheme();
        // Only tapped top-level https, mailto, tel or sms links leave the app; for example, a
        // tapped tel: link opens the dialer. Untapped loads and subframe loads are dropped
        // silently.
        if (mainFrame && gesture && ("https".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)
                || "sms".equalsIgnoreCase(scheme))) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
                Toast.makeText(this, "Unable to open link / 无法打开链接", Toast.LENGTH_SHORT).show();
            }
        } else if (mainFrame && gesture) {
            // Tapped links with other schemes, such as http, get a notice instead.
            Toast.makeText(this, "Unsupported or insecure link / 不支持或不安全的链接", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void invalidatePage() {
        // Requests stamped with the old value now fail isCurrent.
        pageGeneration++;
        googleRequest = null;
        saveRequest = null;
        // The open file chooser is cancelled so the page's input is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    private boolean isCurrent(BridgeRequest request) {
        // contextCurrent is passed as true because activity liveness is checked here. The
        // WebView's current URL must still pass isTrusted.
        return request != null && !destroyed && !isFinishing()
                && BridgePolicy.currentRequest(request.generation, pageGeneration, true, webView.getUrl());
    }

    private void installSecureBridge() {
        // Without message listener support the bridge stays off.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // The allowed-origin set limits which pages get the GiftHubNative object. The lambda still
        // checks the sender's frame and the shown page through acceptsCaller.
        WebViewCompat.addWebMessageListener(
                webView, "GiftHubNative", Collections.singleton(BridgePolicy.ORIGIN),
                (view, message, sourceOrigin, mainFrame, reply) -> {
                    if (!BridgePolicy.acceptsCaller(sourceOrigin.toString(), mainFrame, view.getUrl())
                            || destroyed) return;
                    String raw = message.getData();
                    // The length is capped before parsing, so an oversized payload is never
                    // parsed.
                    if (raw == null || raw.length() > BridgePolicy.MAX_MESSAGE_CHARS) return;
                    // Malformed JSON and any other failure end in the empty catch, so the message
                    // gets no reply.
                    try {
                        JSONObject req = new JSONObject(raw);
                        String id = req.optString("id", "");
                        String type = req.optString("type", "");
                        // A message without a usable id is dropped unanswered, because its reply
                        // could not be matched.
                        if (!BridgePolicy.validId(id)) return;
                        // The generation is taken when the message arrives, so a reply produced
                        // after a navigation is discarded.
                        BridgeRequest context = new BridgeRequest(id, type, req.optString("mode", ""),
                                pageGeneration, reply);
                        if ("google".equals(type)) startGoogle(context);
                        else if ("save-file".equals(type)) prepareSave(context, req);
                        else sendReply(context, "error", null,
                                "Unsupported app action / 不支持的操作");
                    } catch (Exception ignored) {}
                });
    }

    /** Google Sign-In -> { credential: ID token } */
    private void startGoogle(BridgeRequest context) {
        if (!BridgePolicy.validGoogleMode(context.mode)) {
            sendReply(context, "error", null, "Invalid sign-in mode / 登录方式无效");
        } else if (googleResultPending) {
            sendReply(context, "error", null, "Sign-in already in progress / 登录正在进行");
        } else {
            // Stored before launching, so onActivityResult knows which message to answer.
            googleRequest = context;
            googleResultPending = true;
            try {
                startActivityForResult(googleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
            } catch (Exception e) {
                // Both are reset if the launch fails, so a later sign-in is not refused as already
                // in progress.
                googleResultPending = false;
                googleRequest = null;
                sendReply(context, "error", null, "Google sign-in unavailable / Google 登录不可用");
            }
        }
    }

    /** Decode and validate the file before opening the native save picker. */
    private void prepareSave(BridgeRequest context, JSONObject req) {
        // saveRequest covers the open picker, and savePickerPending also covers the decode that
        // comes before it.
        if (savePickerPending || saveRequest != null) {
            sendReply(context, "error", null, "Another save is in progress / 正在保存其他文件");
            return;
        }
        String name = req.optString("name", "");
        String mime = BridgePolicy.fileMime(name, req.optString("mime", ""));
        String base64 = req.optString("base64", "");
        // mime is null for an unsupported extension or a mismatched declared type. Only the
        // encoded length is checked here; the decoded size is checked on the worker.
        if (mime == null || base64.length() > BridgePolicy.MAX_BASE64_CHARS) {
            sendReply(context, "error", null, "Unsupported file type or size / 文件类型或大小不支持");
            return;
        }
        // Set before the hand-off, so a second save sent during decoding is refused.
        savePickerPending = true;
        fileWorker.execute(() -> {
            try {
                // Invalid base64 throws IllegalArgumentException and gets the invalid-file reply.
                byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
                // An empty file or one over MAX_FILE_BYTES is refused the same way.
                if (bytes.length == 0 || bytes.length > BridgePolicy.MAX_FILE_BYTES) {
                    throw new IllegalArgumentException();
                }
                runOnUiThread(() -> {
                    // The page may have changed during decoding. In that case the flag is cleared
                    // and nothing is shown or sent.
                    if (!isCurrent(context)) {
                        savePickerPending = false;
                        return;
                    }
                    saveRequest = new SaveRequest(context, name, mime, bytes);
                    try {
                        // The validated name is offered as the default title. The user may change
                        // it, and writeSelectedFile reports the final name.
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(mime)
                                .putExtra(Intent.EXTRA_TITLE, name);
                        startActivityForResult(intent, RC_SAVE_DOCUMENT);
                    } catch (Exception e) {
                        saveRequest = null;
                        savePickerPending = false;
                        sendReply(context, "error", null,
                                "Unable to open file picker / 无法打开保存位置选择器");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // The flag is cleared on the UI thread, where every other read and write of it
                    // happens.
                    savePickerPending = false;
                    sendReply(context, "error", null, "Invalid or empty file / 文件无效或为空");
                });
            }
        });
    }

    /** Send a correlated response back to the same Window that sent the request. */
    private void sendReply(BridgeRequest context, String status, JSONObject data, String error) {
        // Stale replies, and any reply after destroy, are dropped silently.
        if (!isCurrent(context)) return;
        try {
            // Fields are added into the given data object; a successful login, for example, yields
            // credential, id, type, status and mode.
            JSONObject resp = data != null ? data : new JSONObject();
            resp.put("id", context.id).put("type", context.type).put("status", status);
            // mode is echoed only when the request carried one, so save replies normally omit it.
            if (!context.mode.isEmpty()) resp.put("mode", context.mode);
            if (error != null) resp.put("error", error);
            context.reply.postMessage(resp.toString());
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback != null) {
                // parseResult turns the picker result into the Uri array, or null on cancel.
                filePathCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        } else if (requestCode == RC_GOOGLE_SIGN_IN) {
            // State is cleared before the currency check, so even a stale result frees the next
            // sign-in.
            BridgeRequest context = googleRequest;
            googleRequest = null;
            googleResultPending = false;
            if (!isCurrent(context)) return;
            // A cancel with no data is reported as cancelled without calling the sign-in parser.
            if (resultCode == Activity.RESULT_CANCELED && data == null) {
                sendReply(context, "cancelled", null, null);
                return;
            }
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Throws ApiException with a status code when sign-in failed.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String idToken = account.getIdToken();
                // A missing or empty token falls to the generic catch and becomes an error reply.
                if (idToken == null || idToken.isEmpty()) throw new IllegalStateException();
                sendReply(context, "success", new JSONObject().put("credential", idToken), null);
            } catch (ApiException e) {
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    sendReply(context, "cancelled", null, null);
                } else {
                    // For failures other than a user cancel, the numeric status code is appended
                    // to the message.
                    sendReply(context, "error", null,
                            "Google sign-in failed / Google 登录失败 ("
                            + e.getStatusCode() + ")");
                }
            } catch (Exception e) {
                sendReply(context, "error", null, "Google sign-in failed / Google 登录失败");
            }
        } else if (requestCode == RC_SAVE_DOCUMENT) {
            // Cleared first, as with sign-in, so a stale result still frees the next save.
            SaveRequest request = saveRequest;
            saveRequest = null;
            savePickerPending = false;
            // request is null when invalidatePage dropped it while the picker was open.
            if (request == null || !isCurrent(request.context)) return;
            Uri uri = data == null ? null : data.getData();
            if (resultCode != Activity.RESULT_OK || uri == null) {
                sendReply(request.context, "cancelled", null, null);
                return;
            }
            // Only content URIs are accepted, since the write goes through the ContentResolver.
            if (!"content".equalsIgnoreCase(uri.getScheme())) {
                sendReply(request.context, "error", null,
                        "Invalid save destination / 保存位置无效");
                return;
            }
            // The write runs on the worker so the UI thread stays free.
            fileWorker.execute(() -> writeSelectedFile(request, uri));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Write only the exact bytes validated for this request. */
    private void writeSelectedFile(SaveRequest request, Uri uri) {
        try {
            // Mode 'w' opens the chosen document for writing. A null stream is treated as a
            // failure.
            try (OutputStream output =
                    getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IOException();
                output.write(request.bytes);
                output.flush();
            }
            // Falls back to the requested name when the provider gives no display name. A failed
            // query does not fail the save.
            String savedName = request.name;
            try (Cursor cursor = getContentResolver().query(
                    uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    savedName = cursor.getString(0);
                }
            } catch (Exception ignored) {}
            String finalName = savedName;
            // Reply only after all bytes have reached the user-selected destination.
            runOnUiThread(() -> {
                try {
                    // The reply reports the provider's name and the number of bytes written, e.g.
                    // 2048 for a 2 KiB file.
                    sendReply(request.context, "success",
                            new JSONObject().put("name", finalName).put("bytes", request.bytes.length),
                            null);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {
            // Any write failure, including a null stream, becomes this single error reply.
            runOnUiThread(() -> sendReply(request.context, "error", null,
                    "File could not be saved / 文件保存失败"));
        }
    }

    /**
     * Checks the server for a newer APK on a background thread and offers it for download.
     */
    private void checkForUpdate() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://portal.example/app/latest.json").openConnection();
                // Redirects are not followed, so only a 200 from this exact URL counts.
                conn.setInstanceFollowRedirects(false);
                // Six-second connect and read limits keep an unresponsive server from holding the
                // thread.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setUseCaches(false);
                if (conn.getResponseCode() != 200) return;
                StringBuilder body = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        body.append(line);
                        // Once the body passes 65536 characters the check stops without offering
                        // anything. readLine drops newlines, which JSON parsing does not need.
                        if (body.length() > 64 * 1024) return;
                    }
                }
                JSONObject info = new JSONObject(body.toString());
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                String url = info.optString("url", "");
                // The update is offered only when the server's versionCode is above the installed
                // one (e.g. 6 against 5) and the URL passes isUpdateApk.
                if (info.optInt("versionCode", 0) > pi.versionCode
                        && BridgePolicy.isUpdateApk(url)) {
                    final String versionName = info.optString("versionName", "");
                    final String notes = info.optString("notes", "");
                    // The dialog is built on the UI thread.
                    runOnUiThread(() -> showUpdateDialog(versionName, notes, url));
                }
            } catch (Exception ignored) {
                // Offline or server unreachable -> silently skip; next launch re-checks.
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void showUpdateDialog(String versionName, String notes, String url) {
        // Rechecked on the UI thread, since the activity may have closed while the request was
        // running.
        if (destroyed || isFinishing() || !BridgePolicy.isUpdateApk(url)) return;
        StringBuilder msg = new StringBuilder();
        if (!versionName.isEmpty()) msg.append("Version ").append(versionName).append('\n');
        msg.append(notes);
        new AlertDialog.Builder(this)
                .setTitle("Update available / 发现新版本")
                .setMessage(msg.toString())
                .setPositiveButton("Download / 下载", (dialog, which) -> {
                    try {
                        // The APK URL is handed to another app through ACTION_VIEW; this activity
                        // does not download it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Later / 稍后", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history before leaving the activity.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Set before invalidatePage, so any callback still queued sees isCurrent fail.
        destroyed = true;
        invalidatePage();
        // shutdownNow drops queued decodes and writes and interrupts the running one.
        fileWorker.shutdownNow();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
