/*
 * A WebView locked down at construction: JavaScript, content-provider access and caching are
 * turned off. JavaScript bridges are ignored, and getSettings hides the settings from callers.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class ThreeDsSdkWebView extends WebView {

    public ThreeDsSdkWebView(Context context) {
        this(context, null);
    }

    public ThreeDsSdkWebView(Context context, AttributeSet attrs) {
        // Settings are reached through super.getSettings because this class's own getSettings
        // returns null.
        super(context, attrs);
        // disable javascript
        super.getSettings().setJavaScriptEnabled(false);
        super.getSettings().setAllowContentAccess(false);
        super.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void addJavascriptInterface(Object object, String s) {
        // do nothing
    }

    @Override
    public WebSettings getSettings() {
        // settings are not exposed to callers
        return null;
    }
}
