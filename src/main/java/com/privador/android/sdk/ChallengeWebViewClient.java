/*
 * Routes navigation inside the challenge web view: a top-level navigation whose URL starts with
 * the challenge prefix goes to handleRedirectUrl, and any other is logged and dropped. Both paths
 * return true, so the web view itself loads neither. Resource requests with that prefix are also
 * passed to the handler, and interceptSkippedUrl from the base class supplies the response for
 * every request.
 */
package com.privador.android.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

final class ChallengeWebViewClient extends BaseWebViewClient {

    private static final String TAG = ChallengeWebViewClient.class.getSimpleName();

    ChallengeWebViewClient(ChallengeFragment fragment) {
        super(fragment);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith("https://emv3ds/challenge")) {
            handleRedirectUrl(url);
        } else {
            logger.logDebug("*************SKIPPED LOADING URL****************");
            logger.logDebug(url);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Subresource requests with the prefix are also passed to the handler before interceptSkippedUrl
        // supplies the response.
        if (url.startsWith("https://emv3ds/challenge")) {
            handleRedirectUrl(url);
        }

        return interceptSkippedUrl(request.getUrl().toString());
    }
}
