/*
 * Stand-in for androidx.webkit's WebViewCompat message listener. The real one hands the listener
 * to the system WebView (Chromium), which is not on this host. This one keeps each listener with
 * its WebView, JavaScript object name and allowed origin rules, and postFromPage plays the page:
 * it delivers a message only when an allowed origin rule matches, and collects the app's replies.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                           boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private static final class Registration {
        final WebView view;
        final String objectName;
        final Set<String> allowedOriginRules;
        final WebMessageListener listener;

        Registration(WebView view, String objectName, Set<String> allowedOriginRules,
                     WebMessageListener listener) {
            this.view = view;
            this.objectName = objectName;
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    private static final List<Registration> registrations = new ArrayList<>();

    private WebViewCompat() {}

    public static void addWebMessageListener(WebView webView, String jsObjectName,
                                             Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        registrations.add(new Registration(webView, jsObjectName, allowedOriginRules, listener));
    }

    /**
     * Posts data as the page in webView would through its object jsObjectName. Returns the list
     * that the app's replies to this message are added to, as they arrive.
     */
    public static List<String> postFromPage(WebView webView, String jsObjectName, String data,
                                            Uri sourceOrigin, boolean isMainFrame) {
        List<String> replies = new ArrayList<>();
        String origin = sourceOrigin.getScheme() + "://" + sourceOrigin.getAuthority();
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.view != webView || !r.objectName.equals(jsObjectName)
                    || !r.allowedOriginRules.contains(origin)) continue;
            r.listener.onPostMessage(webView, new WebMessageCompat(data), sourceOrigin, isMainFrame,
                    new JavaScriptReplyProxy() {
                        @Override public void postMessage(String message) {
                            replies.add(message);
                        }
                    });
        }
        return replies;
    }
}
