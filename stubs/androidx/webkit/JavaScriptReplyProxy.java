/* Stand-in for androidx.webkit's JavaScriptReplyProxy: the app's way back to the posting page. */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
