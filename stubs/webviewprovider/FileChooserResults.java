/*
 * Stand-in for the system WebView provider's parseFileChooserResult, to which
 * WebChromeClient.FileChooserParams.parseResult hands the file picker's result. Robolectric has
 * no system WebView provider; install() puts this one in its place, as the system would.
 */
package webviewprovider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class FileChooserResults {
    private FileChooserResults() {}

    /** Installs a provider whose only working part is parseFileChooserResult. */
    public static void install() throws ReflectiveOperationException {
        Object provider = Proxy.newProxyInstance(FileChooserResults.class.getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class, WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getStatics": return proxy;
                        case "parseFileChooserResult": return parse((int) args[0], (Intent) args[1]);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** The picked URI on RESULT_OK, none otherwise. */
    private static Uri[] parse(int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        return resultCode == Activity.RESULT_OK && uri != null ? new Uri[] {uri} : null;
    }
}
