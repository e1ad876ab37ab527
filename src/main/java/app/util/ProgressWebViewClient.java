/*
 * Drives a WebView's progress bar and navigation. The bar is shown at construction if asked and
 * hidden whenever a page finishes. Links load in the same WebView, and a failed main page is
 * replaced by a small inline HTML error message.
 */
package app.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ProgressWebViewClient extends WebViewClient {
    private ProgressBar progressBar;

    private void showErrorPage(WebView view) {
        String data = "<html><body><h3 style='text-align: center; padding: 20px;'>Error loading page !</h3></body></html>";
        view.loadData(data, "text/html", "UTF-8");
    }

    public ProgressWebViewClient(ProgressBar progressBar, boolean shouldShow) {
        this.progressBar = progressBar;
        if (shouldShow) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true tells the WebView the load is already handled here, so the link is not
        // handed to another app.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Older, request-less callback; it replaces the page on every error it reports.
        showErrorPage(view);
    }

    /**
     * Newer error callback; it also fires for failing subresources, which are ignored here so
     * only a main-frame failure replaces the page.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;
        showErrorPage(view);
    }
}
