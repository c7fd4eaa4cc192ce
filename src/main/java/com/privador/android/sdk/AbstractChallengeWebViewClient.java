/*
 * Base WebView client for challenge pages that holds the owning fragment and a logger, and gives
 * subclasses two helpers: one forwards a redirect URL's query to the fragment's listener, the
 * other answers a skipped URL with an empty HTML response.
 */
package com.privador.android.sdk;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

abstract class AbstractChallengeWebViewClient extends WebViewClient {

    private static final String logTag = AbstractChallengeWebViewClient.class.getSimpleName();

    protected final Logger logger;

    private ChallengeFragment fragment;


    AbstractChallengeWebViewClient(ChallengeFragment fragment, Logger logger) {
        this.fragment = fragment;
        this.logger = logger;
    }

    /**
     * The query is passed as is, so a URL without one submits null, and posting to the UI thread
     * makes the callback run there whichever thread calls this.
     */
    void handleRedirectUrl(String url) {
        final Uri uri = Uri.parse(url);
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.listener.onSubmit(uri.getQuery());
            }
        });
    }

    /**
     * The response has no body stream, so the page gets empty HTML instead of loading the URL.
     */
    WebResourceResponse interceptSkippedUrl(String url) {
        logger.logDebug("*************SKIPPED INTERCEPTED URL****************");
        logger.logDebug(url);
        return new WebResourceResponse("text/html", "utf-8", null);
    }
}
