/*
 * Pins down the pure checks in BridgePolicy that the app's bridge, link routing and update check
 * rely on. These cover which URLs count as the portal, which download counts as an update, and
 * which request ids, sign-in modes and file names pass. They also cover when a pending reply still
 * belongs to the page.
 */
package com.sellavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BridgePolicyTest {
    @Test
    public void trustsOnlyTheHttpsPortalOnItsDefaultPort() {
        // Upper-case host letters and an explicit 443 are tolerated. Each later case changes
        // exactly one part: the scheme, a host suffix, user info, the port, an unescaped space, or
        // null.
        assertTrue(BridgePolicy.isTrusted("https://PORTAL.example:443/orders"));
        assertFalse(BridgePolicy.isTrusted("http://portal.example/"));
        assertFalse(BridgePolicy.isTrusted("https://portal.example.evil/"));
        assertFalse(BridgePolicy.isTrusted("https://user@portal.example/"));
        assertFalse(BridgePolicy.isTrusted("https://portal.example:8443/"));
        assertFalse(BridgePolicy.isTrusted("https://portal.example/a b"));
        assertFalse(BridgePolicy.isTrusted(null));
    }

    @Test
    public void updateApkMustBeAnApkUnderAppOnThePortal() {
        assertTrue(BridgePolicy.isUpdateApk("https://portal.example/app/sellavex-1.2.0.apk"));
        assertFalse(BridgePolicy.isUpdateApk("https://elsewhere.example/app/a.apk"));
        assertFalse(BridgePolicy.isUpdateApk("https://portal.example/files/a.apk"));
        assertFalse(BridgePolicy.isUpdateApk("https://portal.example/app/a.zip"));
        // Percent-encoded dot segments must be refused, even though the literal path still starts
        // under the app folder.
        assertFalse(BridgePolicy.isUpdateApk("https://portal.example/app/%2e%2e/a.apk"));
    }

    @Test
    public void idsAndGoogleModes() {
        assertTrue(BridgePolicy.validId("req_1-A"));
        assertFalse(BridgePolicy.validId(""));
        // An 81-character id is refused as too long. A quote is refused even though that id is
        // otherwise short.
        assertFalse(BridgePolicy.validId("a".repeat(81)));
        assertFalse(BridgePolicy.validId("a\"b"));
        assertFalse(BridgePolicy.validId(null));
        assertTrue(BridgePolicy.validGoogleMode("login"));
        assertTrue(BridgePolicy.validGoogleMode("register"));
        assertTrue(BridgePolicy.validGoogleMode("link"));
        assertFalse(BridgePolicy.validGoogleMode("admin"));
    }

    @Test
    public void fileMimeTakesTheExtensionsTypeWhenTheDeclaredOneAgrees() {
        // The extension match ignores case, and the declared type is compared without its case or
        // its parameters. An empty or generic declared type leaves the choice to the extension,
        // while a conflicting one, such as png against jpeg, yields null.
        assertEquals("text/csv", BridgePolicy.fileMime("Report.CSV", "Text/CSV; charset=utf-8"));
        assertEquals("image/jpeg", BridgePolicy.fileMime("photo.jpeg", ""));
        assertEquals("application/pdf", BridgePolicy.fileMime("a.pdf", "application/octet-stream"));
        assertNull(BridgePolicy.fileMime("a.png", "image/jpeg"));
        assertNull(BridgePolicy.fileMime("a.exe", ""));
        assertNull(BridgePolicy.fileMime("noextension", ""));
        // A name with nothing before the dot, a path separator, line breaks, or 121 characters is
        // refused even with a known extension.
        assertNull(BridgePolicy.fileMime(".png", ""));
        assertNull(BridgePolicy.fileMime("dir/a.png", ""));
        assertNull(BridgePolicy.fileMime("a\nb\nc.txt", ""));
        assertNull(BridgePolicy.fileMime("a\r\nb.txt", ""));
        assertNull(BridgePolicy.fileMime("a".repeat(117) + ".txt", ""));
        assertNull(BridgePolicy.fileMime(null, ""));
    }

    @Test
    public void requestIsCurrentOnlyForItsGenerationOnATrustedPage() {
        // The first two arguments must match, the flag must be true and the URL must be trusted.
        // Each later case breaks exactly one of these.
        assertTrue(BridgePolicy.currentRequest(3, 3, true, "https://portal.example/"));
        assertFalse(BridgePolicy.currentRequest(2, 3, true, "https://portal.example/"));
        assertFalse(BridgePolicy.currentRequest(3, 3, false, "https://portal.example/"));
        assertFalse(BridgePolicy.currentRequest(3, 3, true, "https://elsewhere.example/"));
    }
}
