/*
 * Robolectric shadow for WebView that records every URL passed to loadUrl, in order, in one static
 * list. PageHost reads that list to print and watch what the page is sent. The list is never
 * cleared, so it grows for as long as the JVM runs.
 */
package com.torrovex.dsls;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Keeps every URL the app loads into its WebView: what the render page is sent
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    public static final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The parent call comes first, so the shadow's last-loaded URL stays current as well.
        super.loadUrl(url);
        loaded.add(url);
    }
}
