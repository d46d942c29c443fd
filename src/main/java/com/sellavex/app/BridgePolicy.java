/*
 * Stateless checks that MainActivity uses to decide which URLs, bridge messages and files it will
 * act on. isTrusted is the base rule that the other URL checks build on, and the size limits cap
 * both the raw bridge message and the decoded file.
 */
package com.sellavex.app;

import java.net.URI;
import java.util.Locale;

public final class BridgePolicy {
    public static final String ORIGIN = "https://portal.example";
    public static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    /**
     * Base64 length of a full-size file with padding: (33554432 + 2) / 3 = 11184811 groups, times
     * 4 = 44739244 characters.
     */
    public static final int MAX_BASE64_CHARS = ((MAX_FILE_BYTES + 2) / 3) * 4;
    public static final int MAX_MESSAGE_CHARS = MAX_BASE64_CHARS + 4096;

    private BridgePolicy() {}

    public static boolean isTrusted(String value) {
        try {
            URI uri = new URI(value);
            int port = uri.getPort();
            // Port -1 means no port was given, and an explicit 443 also passes. Any other port,
            // such as 8443, or any user-info part fails.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "portal.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (port == -1 || port == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Accepts only .apk files under /app/ on the trusted HTTPS origin. */
    public static boolean isUpdateApk(String value) {
        if (!isTrusted(value)) return false;
        try {
            // getPath returns the decoded path, so an encoded %2e%2e segment also fails the '..'
            // test.
            String path = new URI(value).getPath();
            return path != null && path.startsWith("/app/")
                    && !path.contains("..")
                    && path.endsWith(".apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
    }

    public static boolean acceptsCaller(String sourceUrl, boolean mainFrame, String appUrl) {
        // Only top-frame senders count, and the page the WebView shows now must pass as well as
        // the sender.
        return mainFrame && isTrusted(sourceUrl) && isTrusted(appUrl);
    }

    /**
     * A request is current only while it belongs to the page generation that is still
     * loaded and the WebView still shows a trusted page.
     */
    public static boolean currentRequest(long requestGeneration, long currentGeneration,
                                  boolean contextCurrent, String appUrl) {
        return contextCurrent && requestGeneration == currentGeneration && isTrusted(appUrl);
    }

    public static boolean validGoogleMode(String value) {
        return "login".equals(value) || "register".equals(value) || "link".equals(value);
    }

    /** Resolve one supported file type from safe metadata; returns its canonical MIME type. */
    public static String fileMime(String rawName, String rawMime) {
        // Rejects names that are empty, over 120 characters or start with a dot, and any name
        // containing a separator, reserved punctuation or control character.
        if (rawName == null || rawName.isEmpty() || rawName.length() > 120
                || rawName.startsWith(".")
                || rawName.matches("(?s).*[\\\\/:*?\"<>|\\p{Cntrl}].*")) return null;
        int dot = rawName.lastIndexOf('.');
        if (dot <= 0) return null;
        // Only the last extension counts and case is ignored, so 'a.tar.gz' maps to gz and
        // 'Scan.JPEG' to image/jpeg.
        String extension = rawName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String canonical;
        switch (extension) {
            case "png": canonical = "image/png"; break;
            case "jpg": case "jpeg": canonical = "image/jpeg"; break;
            case "gif": canonical = "image/gif"; break;
            case "webp": canonical = "image/webp"; break;
            case "pdf": canonical = "application/pdf"; break;
            case "txt": canonical = "text/plain"; break;
            case "csv": canonical = "text/csv"; break;
            case "json": canonical = "application/json"; break;
            case "gz": canonical = "application/gzip"; break;
            default: return null;
        }
        String declared = rawMime == null ? "" : rawMime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        // An absent or octet-stream type defers to the extension. Any other declared type must
        // equal the canonical one, so 'image/jpg' for a .jpg is refused.
        if (!declared.isEmpty() && !"application/octet-stream".equals(declared)
                && !canonical.equals(declared)) return null;
        return canonical;
    }
}
