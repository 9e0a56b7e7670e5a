/*
 * WebViewClient that overrides only URL loading; returning false hands every navigation back to
 * the WebView to load in place.
 */
package recursive.atlantusnetwork.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RenderWebViewClient extends WebViewClient {
    // The render page's own navigation stays inside the WebView
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
