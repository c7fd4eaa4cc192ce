/*
 * Shows the ACS challenge page as HTML in a WebView. onCreateView inflates the layout, binds and
 * styles the inherited views, and picks a WebView client by API level. It then loads the decoded
 * HTML from the inherited challenge response. onStop replaces the page with the refresh HTML when
 * the response carries one.
 */
package com.privador.android.sdk;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ChallengeFragment extends BaseChallengeFragment {

    private static final String CANONICAL_NAME = ChallengeFragment.class.getCanonicalName();

    protected WebView webView;
    private final Logger logger = new Logger(ChallengeFragment.class);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_three_ds_html, container, false);

        bindViews(view);
        applyCustomizations();

        final String challengeHtml = challengeResponse.getDecodedAcsHtml();

        webView = view.findViewById(R.id.webview);

        // KITKAT_WATCH is API 20, so API 20 and lower get BaseWebViewClient, and API 21 and up get
        // ChallengeWebViewClient.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            logger.logDebug("Using BaseWebViewClient");
            webView.setWebViewClient(new BaseWebViewClient(this));
        } else {
            logger.logDebug("Using ChallengeWebViewClient");
            webView.setWebViewClient(new ChallengeWebViewClient(this));
        }

        // A null base URL makes the page load against about:blank.
        webView.loadDataWithBaseURL(null, challengeHtml, "text/html", "utf-8", null);

        // The parent's returned view is ignored; the inflated layout is what this method returns.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        String refreshHtml = challengeResponse.getDecodedAcsHtmlRefresh();
        if (refreshHtml != null) {
            webView.loadDataWithBaseURL(null, refreshHtml, "text/html", "utf-8", null);
        }
    }
}
