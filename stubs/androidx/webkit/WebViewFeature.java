/*
 * Stand-in for androidx.webkit's WebViewFeature. The real class asks the system WebView
 * (Chromium), which is not on this host; here the message listener of WebViewCompat is supported.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
