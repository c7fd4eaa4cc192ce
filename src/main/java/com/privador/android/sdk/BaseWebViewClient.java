/*
 * Routes WebView navigation on a challenge page. Only URLs starting with the emv3ds challenge
 * prefix reach handleRedirectUrl. Other page navigations are logged and never loaded, and resource
 * requests are answered by interceptSkippedUrl.
 */
package com.privador.android.sdk;

import android.support.annotation.NonNull;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

class BaseWebViewClient extends AbstractChallengeWebViewClient {

    private static final String TAG = BaseWebViewClient.class.getSimpleName();

    BaseWebViewClient(@NonNull final ChallengeFragment fragment) {
        this(fragment, new Logger(BaseWebViewClient.class));
    }

    BaseWebViewClient(@NonNull final ChallengeFragment fragment, @NonNull final Logger logger) {
        super(fragment, logger);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (url.startsWith("https://emv3ds/challenge")) {
            handleRedirectUrl(url);
        } else {
            logger.logDebug("*************SKIPPED LOADING URL****************");
            logger.logDebug(url);
        }
        // Returning true tells the WebView not to load the URL itself, including the challenge URL
        // once it has been handled.
        return true;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        if (url.startsWith("https://emv3ds/challenge")) {
            handleRedirectUrl(url);
        }
        // The challenge URL is still passed to interceptSkippedUrl after handleRedirectUrl, so
        // both paths see it.
        return interceptSkippedUrl(url);
    }

    /**
     * The empty body means loading a resource triggers nothing in this client.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
    }
}
